/*
 * Lazily creates one shared XmlPullParserFactory and hands out a new XmlPullParser on each
 * buildParser call, preferring the platform parser from Xml.
 */
package com.briviza.services.portfolio.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PullParserFactory
{
	private static PullParserFactory _instance = null;
	private XmlPullParserFactory  _factory = null;

	/**
	 * A failing factory becomes a RuntimeException thrown out of getInstance, which leaves
	 * _instance null so the next call tries again.
	 */
	private PullParserFactory()
	{
		try
		{
			_factory = XmlPullParserFactory.newInstance();
		}
		catch (XmlPullParserException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static synchronized PullParserFactory getInstance()
	{
		if (_instance == null)
			_instance = new PullParserFactory();

		return _instance;
	}

	public XmlPullParser buildParser()
	{
		XmlPullParser parser = null;

		try
		{
			// Fall back to the factory parser if the platform parser is unavailable
			try
			{
				parser = Xml.newPullParser();
			}
			catch(java.lang.AssertionError error)
			{

			}
			
			// This is reached with null when Xml.newPullParser threw an AssertionError.
			if (parser == null)
				parser = _factory.newPullParser();
			return parser;
		}
		catch (XmlPullParserException e)
		{
			throw new RuntimeException(e);
		}
	}
}
