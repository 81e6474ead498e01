/*
 * Shared helpers for pull-parser XML readers, plus the date parsing the JSON reader also uses.
 * createParser builds a parser without namespace processing; readXmlText, readXmlTextNoFail and
 * skipTag move the parser cursor in ways their callers depend on; parseDateString reads ISO-8601
 * style timestamps through one SimpleDateFormat guarded by synchronization.
 */
package com.briviza.services.portfolio.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseXmlParser
{
   // shared instance; callers synchronize on it
   private static final DateFormat _dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
   {
      // DateFormat.parse(String) calls this ParsePosition form, so rewriting the time zone suffix
      // here lets the 'Z' pattern accept it.
      @Override
      public Date parse(String dateStr, ParsePosition position)
      {
         Date d = null;
         if (dateStr.endsWith("Z"))
         {
            // A trailing UTC designator "Z" becomes "GMT", which the pattern accepts as a general
            // time zone; an offset such as "+05:30" instead goes to the else branch and becomes
            // "+0530".
            dateStr = dateStr.substring(0, dateStr.length() - 1) + "GMT";
            d = super.parse(dateStr, position);
         }
         else
         {
            // strip the colon from the timezone offset so "Z" can parse it
            d = super.parse(dateStr.replaceFirst(":(?=[0-9]{2}$)", ""), position);
         }
         return d;
      }
   };

   protected static XmlPullParser createParser(final InputStream in) throws XmlPullParserException
   {
      XmlPullParser parser = PullParserFactory.getInstance().buildParser();
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      // A null encoding lets the parser detect it from the stream.
      parser.setInput(in, null);
      return parser;
   }

   /**
    * If the next event is text, returns it and moves on to the following tag, normally the
    * element's END_TAG; otherwise returns null with the cursor on that next event, such as the
    * END_TAG of an empty element.
    */
   protected static String readXmlText(final XmlPullParser parser) throws XmlPullParserException, IOException
   {
      String s = null;
      if (parser.next() == XmlPullParser.TEXT)
      {
         s = parser.getText();
         parser.nextTag();
      }
      return s;
   }

   protected static String readXmlTextNoFail(final XmlPullParser parser) throws XmlPullParserException, IOException
   {
      String result = readXmlText(parser);
      if (result == null)
      {
         result = "";
      }
      return result;
   }

   /**
    * Call with the parser on a START_TAG; it stops on the matching END_TAG by counting depth, e.g.
    * for <a><b/></a> started at a, depth goes 1, 2, 1, 0.
    */
   protected static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException
   {
      int depth = 1;
      while (depth != 0)
      {
         switch (parser.next())
         {
            case XmlPullParser.END_TAG:
               depth--;
               break;
            case XmlPullParser.START_TAG:
               depth++;
               break;
         }
      }
   }

   public static Date parseDateString(String dateStr) throws ParseException
   {
      Date d = null;
      // Null or empty input returns null without parsing; other text that does not match the
      // pattern throws ParseException.
      if (dateStr != null && !dateStr.isEmpty())
      {
         // SimpleDateFormat keeps mutable state between calls, so only one thread may parse with
         // it at a time.
         synchronized (_dateParser)
         {
            d = _dateParser.parse(dateStr);
         }
      }
      return d;
   }
}
