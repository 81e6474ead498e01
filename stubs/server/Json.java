/*
 * Parses JSON text into LinkedHashMap, ArrayList, String, Long, Double, Boolean and null by
 * recursive descent over one cursor, and writes such values back as compact JSON. Map keys are
 * written through String.valueOf, and any other object is written as the string of its toString.
 */
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small JSON reader and writer for the services replacement (the JDK has none). Objects read as
 * LinkedHashMap (key order kept), arrays as ArrayList, numbers as Long or Double, plus String,
 * Boolean and null.
 */
final class Json
{
	private final String _text;
	private int _pos;

	private Json(String text)
	{
		_text = text;
	}

	static Object parse(String text)
	{
		final Json json = new Json(text);
		final Object value = json.readValue();
		json.skipSpace();
		if (json._pos != text.length())
		{
			throw json.error("Unexpected text after the value");
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> parseObject(String text)
	{
		final Object value = parse(text);
		if (!(value instanceof Map))
		{
			throw new IllegalArgumentException("Not a JSON object");
		}
		return (Map<String, Object>) value;
	}

	static String write(Object value)
	{
		final StringBuilder out = new StringBuilder();
		write(value, out);
		return out.toString();
	}

	// ************************************************************************
	// Reading
	// ************************************************************************

	private Object readValue()
	{
		skipSpace();
		if (_pos >= _text.length())
		{
			throw error("Unexpected end");
		}
		final char c = _text.charAt(_pos);
		switch (c)
		{
			case '{':
				return readObject();
			case '[':
				return readArray();
			case '"':
				return readString();
			case 't':
				return readWord("true", Boolean.TRUE);
			case 'f':
				return readWord("false", Boolean.FALSE);
			case 'n':
				return readWord("null", null);
			default:
				return readNumber();
		}
	}

	private Map<String, Object> readObject()
	{
		final Map<String, Object> map = new LinkedHashMap<String, Object>();
		_pos++;
		skipSpace();
		if (peek() == '}')
		{
			_pos++;
			return map;
		}
		while (true)
		{
			skipSpace();
			if (peek() != '"')
			{
				throw error("Expected a key");
			}
			final String key = readString();
			skipSpace();
			expect(':');
			map.put(key, readValue());
			skipSpace();
			if (peek() == ',')
			{
				_pos++;
			}
			else
			{
				expect('}');
				return map;
			}
		}
	}

	private List<Object> readArray()
	{
		final List<Object> list = new ArrayList<Object>();
		_pos++;
		skipSpace();
		if (peek() == ']')
		{
			_pos++;
			return list;
		}
		while (true)
		{
			list.add(readValue());
			skipSpace();
			if (peek() == ',')
			{
				_pos++;
			}
			else
			{
				expect(']');
				return list;
			}
		}
	}

	private String readString()
	{
		final StringBuilder out = new StringBuilder();
		_pos++;
		while (true)
		{
			if (_pos >= _text.length())
			{
				throw error("Unterminated string");
			}
			final char c = _text.charAt(_pos++);
			if (c == '"')
			{
				return out.toString();
			}
			if (c != '\\')
			{
				out.append(c);
				continue;
			}
			final char e = _text.charAt(_pos++);
			switch (e)
			{
				case 'b':
					out.append('\b');
					break;
				case 'f':
					out.append('\f');
					break;
				case 'n':
					out.append('\n');
					break;
				case 'r':
					out.append('\r');
					break;
				case 't':
					out.append('\t');
					break;
				case 'u':
					out.append((char) Integer.parseInt(_text.substring(_pos, _pos + 4), 16));
					_pos += 4;
					break;
				default:
					out.append(e);
			}
		}
	}

	private Object readWord(String word, Object value)
	{
		if (!_text.startsWith(word, _pos))
		{
			throw error("Unexpected word");
		}
		_pos += word.length();
		return value;
	}

	private Object readNumber()
	{
		final int start = _pos;
		while (_pos < _text.length() && "+-0123456789.eE".indexOf(_text.charAt(_pos)) >= 0)
		{
			_pos++;
		}
		final String number = _text.substring(start, _pos);
		if (number.isEmpty())
		{
			throw error("Unexpected character");
		}
		// A number with no '.', 'e' or 'E' becomes a Long, so "12" gives 12L while "12.0" and
		// "1e2" give Doubles. An integer outside the long range makes Long.valueOf throw
		// NumberFormatException.
		if (number.indexOf('.') < 0 && number.indexOf('e') < 0 && number.indexOf('E') < 0)
		{
			return Long.valueOf(number);
		}
		return Double.valueOf(number);
	}

	private void skipSpace()
	{
		while (_pos < _text.length() && Character.isWhitespace(_text.charAt(_pos)))
		{
			_pos++;
		}
	}

	private char peek()
	{
		return (_pos < _text.length()) ? _text.charAt(_pos) : '\0';
	}

	private void expect(char c)
	{
		if (peek() != c)
		{
			throw error("Expected '" + c + "'");
		}
		_pos++;
	}

	private IllegalArgumentException error(String message)
	{
		return new IllegalArgumentException(message + " at offset " + _pos);
	}

	// ************************************************************************
	// Writing
	// ************************************************************************

	private static void write(Object value, StringBuilder out)
	{
		if (value == null)
		{
			out.append("null");
		}
		else if (value instanceof Map)
		{
			out.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
			{
				if (!first)
				{
					out.append(',');
				}
				first = false;
				writeString(String.valueOf(entry.getKey()), out);
				out.append(':');
				write(entry.getValue(), out);
			}
			out.append('}');
		}
		else if (value instanceof List)
		{
			out.append('[');
			boolean first = true;
			for (Object item : (List<?>) value)
			{
				if (!first)
				{
					out.append(',');
				}
				first = false;
				write(item, out);
			}
			out.append(']');
		}
		else if (value instanceof Number || value instanceof Boolean)
		{
			out.append(value);
		}
		else
		{
			writeString(value.toString(), out);
		}
	}

	private static void writeString(String s, StringBuilder out)
	{
		out.append('"');
		for (int i = 0; i < s.length(); i++)
		{
			final char c = s.charAt(i);
			switch (c)
			{
				case '"':
					out.append("\\\"");
					break;
				case '\\':
					out.append("\\\\");
					break;
				case '\n':
					out.append("\\n");
					break;
				case '\r':
					out.append("\\r");
					break;
				case '\t':
					out.append("\\t");
					break;
				default:
					if (c < 0x20)
					{
						out.append(String.format("\\u%04x", (int) c));
					}
					else
					{
						out.append(c);
					}
			}
		}
		out.append('"');
	}
}
