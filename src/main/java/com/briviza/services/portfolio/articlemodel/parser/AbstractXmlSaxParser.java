/*
 * Supplies the shared machinery for the SAX-based XML readers in this package. BaseHandler
 * receives the SAX callbacks, gathers element text in a reusable CharBuffer, and passes each
 * element to subclasses through onBeginElement and onEndElement. A subclass can call skipTag from
 * onBeginElement to hide a whole subtree; a depth counter that both the start and end callbacks
 * check keeps track of it. Static helpers turn attribute or text values into booleans, ints,
 * floats, versions, rectangles, colors and resolved URIs, and close ends an input stream while
 * ignoring failures.
 */
package com.briviza.services.portfolio.articlemodel.parser;

import android.graphics.Rect;
import android.net.Uri;

import com.briviza.services.portfolio.utils.UriUtils;
import com.briviza.services.portfolio.utils.Version;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class for SAX parsing.
 */
abstract class AbstractXmlSaxParser {
    /**
     * Subclasses see only elements that are not inside a skipped subtree, and the text passed to
     * onEndElement holds only what arrived since the most recent start tag that was not skipped.
     */
    protected abstract static class BaseHandler extends DefaultHandler {
        /**
         * Created in startDocument and set to null in endDocument, so the handler must receive
         * startDocument before any element callback.
         */
        protected CharBuffer _charData;		
        /**
         * Zero means no skipping is in progress; each nested start tag inside a skipped element
         * raises it by one and each end tag lowers it, so the skipped element's own end tag brings
         * it back to zero.
         */
        protected int _skippedTagDepth = 0;
        
        @Override
        public void startDocument() {
            _charData = new CharBuffer();
        }
        
        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
            if (_skippedTagDepth > 0) {
                ++_skippedTagDepth;
            } else {
                // Cleared before each element so that text from earlier siblings or the parent
                // does not leak into this element's contents.
                _charData.clear();
                onBeginElement(localName, atts);
            }
        }

        @Override
        public void characters(char ch[], int start, int length) {
            // A chunk made only of space, tab, newline or carriage return is dropped; otherwise
            // the whole chunk, including its whitespace, is appended. For example "  \n" is
            // ignored but " 42 " is kept as is.
            if (length > 0 && _skippedTagDepth == 0) {
                boolean flWhitespace = true;		
                for (int i = start, end = start + length; i < end; ++i) {
                    switch (ch[i]) {
                    case ' ':
                    case '\t':
                    case '\n':
                    case '\r':
                        break;
                    default:
                        flWhitespace = false;
                        break;
                    };
                    if (!flWhitespace) {
                        _charData.append(ch, start, length);
                        break;
                    }
                }
            }
        }
        
        @Override
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {			
            if (_skippedTagDepth > 0) {
                // The skipped element's own end tag also lands here, so onEndElement is never
                // called for a tag passed to skipTag.
                --_skippedTagDepth;
            } else {
                onEndElement(localName, _charData.toString());	
            }
        }
        
        @Override
        public void endDocument() {
            _charData.clear();
            // Releases the buffer; reusing the handler needs a fresh startDocument.
            _charData = null;
        }
    
        protected abstract void onBeginElement(final String localName, final Attributes atts) throws SAXException;
        protected abstract void onEndElement(final String localName, final CharSequence contents) throws SAXException;
        protected void skipTag(final String localName) {		
            // Takes effect when called from onBeginElement: the depth becomes one, and the
            // matching endElement returns it to zero.
            ++_skippedTagDepth;
        }
        protected static Version safeParseVersion(String value, Version defaultValue) {
            Version version = defaultValue;
            // A null value keeps the default; non-null text goes to Version.fromString without a
            // fallback.
            if (value != null) {
                version = Version.fromString(value);
            }
            return version;
        }
        protected static boolean convertToBoolean(CharSequence value) {
            return convertToBoolean(value, false);			
        }
        protected static boolean convertToBoolean(CharSequence value, final boolean defaultValue) {
            boolean result = defaultValue;
            if (value != null) {
                // Case-sensitive exact match, so "True" or "1" give false; only a null value
                // yields the default.
                result = "true".contentEquals(value);
            }
            return result;
        }
        protected static int convertToInt(CharSequence value) {
            return convertToInt(value, 0);
        }
        protected static float convertToFloat(CharSequence value, final float defaultValue) {
            // Unlike convertToInt, malformed non-null text is not tolerated: Float.parseFloat
            // throws NumberFormatException.
            return value != null ? Float.parseFloat(value.toString()) : defaultValue;
        }
        protected static float convertToFloat(CharSequence value) {
            return convertToFloat(value, 0f);
        }
        /**
         * Null gives the default, empty text throws NumberFormatException, and parsing stops at
         * the first non-digit without error. For example "12px" gives 12, "-37" gives -37, and
         * "abc" or "-" give 0. Digits beyond the int range wrap around, because the multiply-add
         * uses plain int arithmetic.
         */
        protected static int convertToInt(CharSequence value, final int defaultValue) {
            int result = defaultValue;
            if (value != null) {
                final int length = value.length();
                if (length > 0) {
                    boolean flNegative = false;
                    final char firstChar = value.charAt(0);
                    if (firstChar == '-') {
                        flNegative = true;
                    }
                    result = 0;
                    int i = (flNegative ? 1 : 0);
                    for (; i < length; ++i) {
                        final char theChar = value.charAt(i);
                        if (theChar >= '0' && theChar <= '9') {
                            result *= 10;
                            result += theChar - '0';
                        } else {
                            break;
                        }
                    }
                    if (flNegative) {
                        result = -result;
                    }
                } else {
                    throw new NumberFormatException("Bad integer");
                }
            }
            return result;
        }

        // Given a file URI or relative path in string form, resolves the URI to a real file
        protected static Uri resolveAssetUri(final Uri rootUri, final String fileUri) {
            return UriUtils.resolveUri(rootUri, fileUri);
        }

        // Parses attributes x, y, height, width into a Rectangle instance.
        // If any attribute is missing, zero is assumed for the missing value(s).
        // Note that the rectangle spans x to x+width and y to y+height.
        protected static Rect parseRectangleAttributes(final Attributes attributes) {
            // An attribute that is present but empty makes convertToInt throw
            // NumberFormatException. For example x="10", width="30" gives left 10 and right 40.
            final int l = convertToInt(attributes.getValue("x"));
            final int t = convertToInt(attributes.getValue("y"));
            final int w = convertToInt(attributes.getValue("width"));
            final int h = convertToInt(attributes.getValue("height"));
            return new Rect(l, t, l + w, t + h);
        }

        // Parses a hex string color value, with or without "0x" or "0X" prefix.
        // Parsing stops at the first non-hex character, with no error reported.
        // Returns defaultColor if str is null.
        // Alpha bits in the default color are retained.
        static int convertColor(CharSequence str, final int defaultColor) {
            int result = defaultColor;
            if (str != null) {
                int start = 0;
                final int length = str.length();
                // The length test means "0x" on its own is not treated as a prefix: it parses '0',
                // stops at 'x', and yields a color of 0.
                if (length > 2 && str.charAt(0) == '0') {
                    char c = str.charAt(1);
                    if (c == 'x' || c == 'X') {
                        // Format begins with 0x
                        start += 2;
                    }
                }
                // Only the red, green and blue bytes of the parsed value are used. For example
                // "0xFF8800" with default 0xFF000000 gives alpha 255, red 0xFF, green 0x88, blue
                // 0x00, and an eight-digit input has its top byte replaced by the default alpha.
                final int defaultAlpha = android.graphics.Color.alpha(defaultColor);
                int color = 0;
                int i = start;
                for (; i < length; ++i) {
                    char c = str.charAt(i);
                    if (c >= '0' && c <= '9') {
                        color *= 16;
                        color += c - '0';
                    } else if (c >= 'a' && c <= 'f') {
                        color *= 16;
                        color += c - 'a' + 10;
                    } else if (c >= 'A' && c <= 'F') {
                        color *= 16;
                        color += c - 'A' + 10;
                    } else {
                        break;
                    }
                }
                result = android.graphics.Color.argb(
                    defaultAlpha,
                    android.graphics.Color.red(color),
                    android.graphics.Color.green(color),
                    android.graphics.Color.blue(color)
                );
            }
            return result;
        }

        // Applies string-form alpha value to the given color, replacing any existing alpha
        // bits in the given color.
        static int applyAlphaToColor(CharSequence str, int color) {
            if (str != null) {
                try {
                    // The text is a fraction of full opacity. For example "0.5" gives 127.5, which
                    // truncates to 127; "2" gives 510, which is clamped to 255.
                    final float alpha = Float.parseFloat(str.toString()) * 255.0f;
                    final int fixedAlpha = Math.min(Math.max((int)alpha, 0), 255);
                    color = android.graphics.Color.argb(
                        fixedAlpha,
                        android.graphics.Color.red(color),
                        android.graphics.Color.green(color),
                        android.graphics.Color.blue(color)
                    );
                } catch (NumberFormatException e) {
                    // Ignore error
                }
            }
            return color;
        }
    }
    
    /**
     * A growable character buffer that is reused across elements; clear keeps the allocated array,
     * so later appends only reallocate when the text outgrows it.
     */
    protected final static class CharBuffer implements CharSequence {
        void clear() {
            _size = 0;
        }
        void append(char[] ch, int start, int length) {
          if (length > 0) {			  
              final int wantedSize = _size + length;
              // Grows to twice the size needed, so a run of appends copies the data a logarithmic
              // number of times. For example 10 buffered chars plus 6 new ones allocate 32, and
              // only the first _size chars are copied.
              if (_data == null || _data.length < wantedSize) {					
                  final char[] old = _data;
                  _data = new char[wantedSize*2];
                  if (old != null && _size > 0) {
                      System.arraycopy(old, 0, _data, 0, _size);
                  }
              }
              System.arraycopy(ch, start, _data, _size, length);
              _size += length;
          }
        }
        
        @Override
        public String toString() {
            return _size == 0 ? "" : new String(_data, 0, _size);
        }
 
        // CharSequence
        @Override
        public int length() {
            return _size;
        }

        @Override
        public char charAt(int index) {
            // Bounds come from _size rather than the array length, since the array may hold stale
            // characters past _size after clear.
            if (index < 0 || index >= _size) {
                throw new IndexOutOfBoundsException();
            }
            return _data[index]; 
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            if (start < 0 || end < 0 || start > end || start > _size || end > _size) {
                throw new IndexOutOfBoundsException();
            }
            // _data can only be null while _size is 0, so the only range that passes the check
            // then is 0 to 0, which yields an empty string.
            return _data != null ? new String(_data, start, end - start) : "";
        }
        
        private char[] _data;
        private int _size = 0;
    }
	
    // Helper
    static void close(final InputStream inputStream) {
        // Any exception from close is swallowed, so a caller cannot tell whether the stream closed
        // cleanly.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                // Ignore error
            };
        }
    }
}
