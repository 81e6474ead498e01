/*
 * Reads a JSON array of article objects into ArticleDescriptor values using the injected Jackson
 * JsonFactory. parse walks the top-level array and hands each element to parseArticle, which
 * copies known top-level fields and the keys of a nested "metadata" object into one descriptor.
 * Dates go through _parseDate, which uses BaseXmlParser's shared date format, and "keywords" goes
 * through _parseStringArray. All methods share one JsonParser cursor, so each helper must leave it
 * on the last token it consumed. One failed article makes the whole parse throw, while input that
 * does not start with an array yields null.
 */
package com.briviza.services.portfolio.utils;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.vo.ArticleDescriptor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ArticlesJsonParser
{
   /**
    * Filled in by the Dagger adapter after the constructor runs, so it is still null during
    * construction and parse needs an injected instance.
    */
   @Inject
   JsonFactory _jsonFactory;

   @Inject
   public ArticlesJsonParser()
   {
   }

   /**
    * Returns one descriptor per array element in input order: "[]" gives an empty list, input
    * whose first token is not '[' gives null, and any article that fails aborts with IOException.
    */
   public ArrayList<ArticleDescriptor> parse(final InputStream in) throws IOException
   {
      ArrayList<ArticleDescriptor> articleDescriptors = new ArrayList<ArticleDescriptor>();
      JsonParser jp = _jsonFactory.createParser(in);
      if (JsonToken.START_ARRAY != jp.nextToken())
      {
         articleDescriptors = null;
      }
      else
      {
         // Each nextToken here lands on an element's START_OBJECT; parseArticle consumes through
         // that object's END_OBJECT, so the next call sees the following element or the closing
         // ']'.
         while (jp.nextToken() != JsonToken.END_ARRAY)
         {
            ArticleDescriptor articleDescriptor = this.parseArticle(jp);
            // parseArticle reports a parser IOException by returning null; rethrowing here drops
            // the partly built list.
            if (articleDescriptor == null)
            {
               throw new IOException("Unable to parse article");
            }
            articleDescriptors.add(articleDescriptor) ;
         }
      }
      return articleDescriptors;
   }

   /**
    * Expects jp on the article's START_OBJECT and leaves it on the matching END_OBJECT; on an
    * IOException it logs and returns null instead of throwing.
    */
   private ArticleDescriptor parseArticle(JsonParser jp)
   {
      ArticleDescriptor articleDescriptor = new ArticleDescriptor();
      try
      {
         // Each pass starts on a FIELD_NAME; the name is read before nextToken because afterwards
         // the cursor sits on the value.
         while (JsonToken.END_OBJECT != jp.nextToken())
         {
            {
               String fieldName = jp.getCurrentName();
               jp.nextToken();
               if ("id".equals(fieldName))
               {
                  articleDescriptor.entityId = jp.getText();
               }
               else if ("type".equals(fieldName))
               {
                  // ignored
               }
               else if ("rootPath".equals(fieldName))
               {
                  // The rootPath text is used as a file path as it stands.
                  articleDescriptor.root = new File(jp.getText());
               }
               else if ("metadata".equals(fieldName))
               {
                  // The metadata object is read key by key until its own END_OBJECT; scalar values
                  // and the keywords array are handled, other nested values only when skipped as
                  // unknown keys.
                  while (jp.nextToken() != JsonToken.END_OBJECT)
                  {
                     fieldName = jp.getCurrentName();
                     jp.nextToken();
                     String value = jp.getText();

                     // A JSON null reads as the text "null", so both a real null and the string
                     // "null" leave the field at its default.
                     if (value != null && !"null".equalsIgnoreCase(value))
                     {
                        if ("entityName".equals(fieldName))
                        {
                           articleDescriptor.name = value;
                        }
                        else if ("title".equals(fieldName))
                        {
                           articleDescriptor.title = value;
                        }
                        else if ("socialShareUrl".equals(fieldName))
                        {
                           articleDescriptor.socialShareUrl = value;
                        }
                        else if ("modified".equals(fieldName))
                        {
                           // _parseDate gives null for an unreadable date rather than failing the
                           // article.
                           articleDescriptor.modified = _parseDate(value);
                        }
                        else if ("accessState".equals(fieldName))
                        {
                           articleDescriptor.accessState = value;
                        }
                        else if ("abstract".equals(fieldName))
                        {
                           articleDescriptor.longAbstract = value;
                        }
                        else if ("hideFromBrowsePage".equals(fieldName))
                        {
                           // Boolean.valueOf is true only for "true" in any letter case, so JSON
                           // true (text "true") gives true and a value such as "1" gives false.
                           articleDescriptor.hideFromBrowsePage = Boolean.valueOf(value);
                        }
                        else if ("availabilityDate".equals(fieldName))
                        {
                           articleDescriptor.availabilityDate = _parseDate(value);
                        }
                        else if ("isAd".equals(fieldName))
                        {
                           articleDescriptor.isAd = Boolean.valueOf(value);
                        }
                        else if ("adType".equals(fieldName))
                        {
                           articleDescriptor.adType = value;
                        }
                        else if ("shortTitle".equals(fieldName))
                        {
                           articleDescriptor.shortTitle = value;
                        }
                        else if ("adCategory".equals(fieldName))
                        {
                           articleDescriptor.adCategory = value;
                        }
                        else if ("category".equals(fieldName))
                        {
                           articleDescriptor.category = value;
                        }
                        else if ("version".equals(fieldName))
                        {
                           articleDescriptor.version = value;
                        }
                        else if ("shortAbstract".equals(fieldName))
                        {
                           articleDescriptor.shortAbstract = value;
                        }
                        else if ("authorUrl".equals(fieldName))
                        {
                           articleDescriptor.authorUrl = value;
                        }
                        else if ("department".equals(fieldName))
                        {
                           articleDescriptor.department = value;
                        }
                        else if ("advertiser".equals(fieldName))
                        {
                           articleDescriptor.advertiser = value;
                        }
                        else if ("articleText".equals(fieldName))
                        {
                           articleDescriptor.articleText = value;
                        }
                        else if ("importance".equals(fieldName))
                        {
                           articleDescriptor.importance = value;
                        }
                        else if ("published".equals(fieldName))
                        {
                           articleDescriptor.published = _parseDate(value);
                        }
                        else if ("author".equals(fieldName))
                        {
                           articleDescriptor.author = value;
                        }
                        else if ("created".equals(fieldName))
                        {
                           articleDescriptor.created = _parseDate(value);
                        }
                        else if ("keywords".equals(fieldName))
                        {
                           // The current token is START_ARRAY, whose text "[" passed the null
                           // check; the helper reads up to the matching ']'.
                           articleDescriptor.keywords = _parseStringArray(jp);
                        }
                        else
                        {
                           DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '%s'!",  fieldName);
                           // skipChildren moves past a nested object or array value so the loop
                           // resumes at the next key; on a scalar it does nothing.
                           jp.skipChildren();
                        }
                     }

                  }
               }
               else
               {
                  // Unknown fields are skipped whole, objects and arrays included
                  jp.skipChildren();
               }
            }
         }
      }
      catch (IOException e)
      {
        // The null returned here makes parse throw for the whole document.
        DpsLog.e(DpsLogCategory.PARSING, e, "ArticleJsonParser.parseArticle failed");
        return null;
      }
      return articleDescriptor;
   }

   /**
    * ISO-8601, as the other parsers read dates. An unreadable date is logged and left unset.
    */
   private static Date _parseDate(String value)
   {
      try
      {
         return BaseXmlParser.parseDateString(value);
      }
      catch (ParseException e)
      {
         DpsLog.w(DpsLogCategory.PARSING, "Unreadable date '%s'", value);
         return null;
      }
   }

   /**
    * Called with jp on START_ARRAY; collects the text of each element until END_ARRAY, so
    * ["a","b"] gives [a, b].
    */
   private static ArrayList<String> _parseStringArray(JsonParser jp) throws IOException
   {
      ArrayList<String> stringList = new ArrayList<String>();

      while (jp.nextToken() != JsonToken.END_ARRAY)
      {
         stringList.add(jp.getText());
      }
      return stringList;
   }
}
