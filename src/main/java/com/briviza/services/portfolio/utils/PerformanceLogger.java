/*
 * Collects timings of named operations and raw network log lines in static, process-wide stores,
 * and writes them to the app's external files directory. A timing is begun with startTimeStamp and
 * closed by an endTimeStamp with the same action and description, or timeStamp captures it at one
 * instant. writePerformanceMetricToFile serialises every record to performance_log.xml and then
 * drops the records that had ended. writeNetworkLog writes the collected lines to network_log.txt
 * and drops the lines it wrote. init must come first, because the file methods read the stored
 * Context.
 */
package com.briviza.services.portfolio.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

public class PerformanceLogger
{
	private static PerformanceLogger instance = null;
	/**
	 * The outer key is the description and the inner key is the action. Each timeStamp or
	 * startTimeStamp puts a fresh one-entry inner table, so a second action under the same
	 * description replaces the first record.
	 */
	private static Hashtable<String, Hashtable<String, PerformanceLogMessage>> _hashTable = new Hashtable<String, Hashtable<String, PerformanceLogMessage>>();
	/**
	 * Lines can arrive from several threads, and compound operations such as subList still need an
	 * explicit lock on the list.
	 */
	private static List<String> networkLog = Collections.synchronizedList(new ArrayList<String>());
	private static Context context;
	/**
	 * Gates only the timing methods; addNetworkLog and the write methods ignore it.
	 */
	public static boolean isPerformanceLogEnabled = true;
	/**
	 * Markers on which writeXml splits a description, giving a url or entity_id element.
	 */
	public static String URL ="url=";
	public static String ENTITY_ID = "entityID=";

	private PerformanceLogger()
	{
	}

	public static void init(Context context)
	{
		PerformanceLogger.context = context;
	}

	/**
	 * Records one instant: start and end are taken back to back, so the total is about 0 ms and
	 * the record counts as ended at the next write.
	 */
	public static void timeStamp(String action, String desc)
	{
		if (isPerformanceLogEnabled)
		{
			PerformanceLogMessage plm = new PerformanceLogMessage(action, desc);
	
			plm.start();
			plm.end();
			Hashtable<String, PerformanceLogMessage> hashTable = new Hashtable<String, PerformanceLogMessage>();
			hashTable.put(action, plm);
			_hashTable.put(desc, hashTable);
			DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s timestamp %s", action, desc,plm.getEndTime());			
		}
	}

	/**
	 * The matching endTimeStamp must pass identical action and desc strings, or the record stays
	 * unfinished.
	 */
	public static void startTimeStamp(String action, String desc)
	{
		if (isPerformanceLogEnabled)
		{
			PerformanceLogMessage plm = new PerformanceLogMessage(action, desc);
			Hashtable<String, PerformanceLogMessage> hashTable = new Hashtable<String, PerformanceLogMessage>();
			hashTable.put(action, plm);
			_hashTable.put(desc, hashTable);
			plm.start();
	
			DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s start %s", action, desc, plm.getStartTime());
		}		
	}

	/**
	 * Stamps the end of a record begun by startTimeStamp. An unknown description or action is
	 * ignored silently, and a second call overwrites the earlier end time.
	 */
	public static void endTimeStamp(String action, String desc)
	{
		if (isPerformanceLogEnabled)
		{
			if (_hashTable.containsKey(desc))
			{	
				Hashtable<String, PerformanceLogMessage> hashTable = _hashTable.get(desc);
				
				if (hashTable.containsKey(action))
				{
					PerformanceLogMessage plm = hashTable.get(action);
					plm.end();
	
					DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s end %s", action, desc, plm.getEndTime());
					DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s total %s", action, desc, plm.getTotalTime());
				}	
			}	
		}
	}

	/**
	 * Also keeps the cache header value and the response code. writeXml writes both only when
	 * xCache is non-empty, so a null or empty xCache drops the code too.
	 */
	public static void endTimeStamp(String action, String desc, String xCache, int responseCode)
	{

		if (isPerformanceLogEnabled)
		{
			if (_hashTable.containsKey(desc))
			{	
				Hashtable<String, PerformanceLogMessage> hashTable = _hashTable.get(desc);
				
				if (hashTable.containsKey(action))
				{
					PerformanceLogMessage plm = hashTable.get(action);
					plm.end(xCache, responseCode);
	
					DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s end %s", action, desc, plm.getEndTime());
					DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s total %s", action, desc, plm.getTotalTime());
				}	
			}	
		}
	}

	public static void addNetworkLog(String data)
	{
		// The line is kept even when performance logging is disabled, and it stays in memory until
		// writeNetworkLog runs.
		networkLog.add(new String(data));
	}

	/**
	 * Clears all records, finished or not. If there is no Context, the exception is logged before
	 * the clear, so the table is left as it was.
	 */
	public static void deletePerformanceMetricFile()
	{
		try
		{
			File f = new File(context.getExternalFilesDir(null).getAbsolutePath(), "performance_log.xml");
			if (f.exists())
				f.delete();
			_hashTable.clear();
		}
		catch (Exception e)
		{
			Log.e("PerformanceLogger", "Exception:", e);
		}
	}

	/**
	 * Removal is by entry, matching both the key and the inner table, so a description that is
	 * restarted after the snapshot keeps its newer record.
	 */
	public static void writePerformanceMetricToFile()
	{
		File file;
		Hashtable<String, Hashtable<String, PerformanceLogMessage>> written;
		// Holding the table's monitor while copying blocks puts from other threads during the
		// iteration, because Hashtable methods lock the same object.
		synchronized (_hashTable)
		{
			written = new Hashtable<String, Hashtable<String, PerformanceLogMessage>>(_hashTable);
		}
		Hashtable<String, Hashtable<String, PerformanceLogMessage>> ended = new Hashtable<String, Hashtable<String, PerformanceLogMessage>>();
		for (Map.Entry<String, Hashtable<String, PerformanceLogMessage>> entry : written.entrySet())
		{
			// Only records whose every action has ended are marked for removal. Unfinished ones
			// are still written below and carried over to the next write.
			if (hasEnded(entry.getValue()))
				ended.put(entry.getKey(), entry.getValue());
		}

		try
		{
			file = new File(context.getExternalFilesDir(null).getAbsolutePath(), "performance_log.xml");
			file.createNewFile();

			byte[] data = new String(writeXml(written)).getBytes();
			FileOutputStream fos = new FileOutputStream(file);
			try
			{
				fos.write(data);
				fos.flush();
			}
			finally
			{
				fos.close();
			}
		}
		catch (FileNotFoundException e)
		{
			Log.e("PerformanceLogger", "Exception:", e);
		}
		catch (IOException e)
		{
			Log.e("PerformanceLogger", "Exception:", e);
		}
		catch (Exception e)
		{
			Log.e("PerformanceLogger", "Exception:", e);
		}

		// The copied records that had ended are cleared even when writing failed, so a failed write loses them.
		_hashTable.entrySet().removeAll(ended.entrySet());
	}

	/**
	 * Each line goes out through writeUTF as a two-byte length plus modified UTF-8, so the file
	 * must be read back with readUTF. A line over 65535 encoded bytes throws an IOException before
	 * the file is written.
	 */
	public static void writeNetworkLog()
	{
		File file;
		String[] elements = networkLog.toArray(new String[0]);

		try
		{
			file = new File(context.getExternalFilesDir(null).getAbsolutePath(), "network_log.txt");
			file.createNewFile();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream( baos );

			// A copy: requests on other threads add to the list while it is written.
			for( String element : elements )
			{
				out.writeUTF( element );
			}

			byte[] data = baos.toByteArray();

			FileOutputStream fos = new FileOutputStream(file);
			try
			{
				fos.write(data);
				fos.flush();
			}
			finally
			{
				fos.close();
			}
		}
		catch (FileNotFoundException e)
		{
			Log.e("PerformanceLogger", "Exception:", e);
		}
		catch (IOException e)
		{
			Log.e("PerformanceLogger", "Exception:", e);
		}
		catch (Exception e)
		{
			Log.e("PerformanceLogger", "Exception:", e);
		}
		// The copied entries are cleared even when writing failed.
		synchronized (networkLog)
		{
			// Removes only the first elements.length lines, which are the ones copied; lines added
			// in the meantime sit after them and survive. The min guards against a list that
			// shrank since the copy.
			networkLog.subList(0, Math.min(elements.length, networkLog.size())).clear();
		}
	}

	/**
	 * True when no action in the inner table still carries the Empty end marker. An empty inner
	 * table counts as ended.
	 */
	private static boolean hasEnded(Hashtable<String, PerformanceLogMessage> hashTable)
	{
		for (PerformanceLogMessage plm : hashTable.values())
		{
			if (plm.getEndTime().equals("Empty"))
				return false;
		}
		return true;
	}

	/**
	 * Builds the whole document in memory, with one logs element per action. Any serializer
	 * failure is rethrown as a RuntimeException, which the caller's catch-all logs.
	 */
	private static String writeXml(Hashtable<String, Hashtable<String, PerformanceLogMessage>> _hashTable)
	{
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try
		{
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "performance");
			
			// A copy: stamps on other threads add to the table while it is written.
			List<Map.Entry<String, Hashtable<String, PerformanceLogMessage>>> entries = new ArrayList<Map.Entry<String, Hashtable<String, PerformanceLogMessage>>>(_hashTable.entrySet());

			// Set your PLMesage into serializer
			for (Map.Entry<String, Hashtable<String, PerformanceLogMessage>> entry: entries)
			{
				Hashtable<String, PerformanceLogMessage> hashTable = entry.getValue();
				Set<Map.Entry<String, PerformanceLogMessage>> subEntries = hashTable.entrySet();
				for (Map.Entry<String, PerformanceLogMessage> subEntry: subEntries)
				{
					PerformanceLogMessage plm = subEntry.getValue();
					
					// we cannot have end time less than the start time
					if (plm.getEndTime().isEmpty())
						plm._endTime = plm._startTime;
	
					serializer.startTag("", "logs");
					serializer.startTag("", "action");
					serializer.text(plm.getAction());
					serializer.endTag("", "action");
					String description = plm.getDescription();
					// ENTITY_ID is checked before URL. Only the first two split pieces are
					// written. A description that ends with the marker gives an empty value.
					if (description.contains(ENTITY_ID))
					{
						serializer.startTag("", "description");
						serializer.text(description.split(ENTITY_ID, -1)[0]);
						serializer.endTag("", "description");
						serializer.startTag("", "entity_id");
						serializer.text(description.split(ENTITY_ID, -1)[1]);
						serializer.endTag("", "entity_id");
					}
					else
					{
						// Example: "fetch url=/a/b" gives the description "fetch " and the url
						// "/a/b".
						if (description.contains(URL))
						{
							serializer.startTag("", "description");
							serializer.text(description.split(URL, -1)[0]);
							serializer.endTag("", "description");
							serializer.startTag("", "url");
							serializer.text(description.split(URL, -1)[1]);
							serializer.endTag("", "url");
						}
						else
						{
							serializer.startTag("", "description");
							serializer.text(description);
							serializer.endTag("", "description");
						}
					}
					String xCache = plm.getXCache(); 
					if (xCache != null && !xCache.isEmpty())
					{
						serializer.startTag("", "x_cache");
						serializer.text(xCache);
						serializer.endTag("", "x_cache");
						String responseCode = Integer.toString(plm.getResponseCode()); 
						serializer.startTag("", "response_code");
						serializer.text(responseCode);
						serializer.endTag("", "response_code");
					}
					serializer.startTag("", "time_stamp_start");
					serializer.text(plm.getStartTime());
					serializer.endTag("", "time_stamp_start");
					// A record that has not ended writes the literal Empty here and 0 as
					// total_time.
					serializer.startTag("", "time_stamp_end");
					serializer.text(plm.getEndTime());
					serializer.endTag("", "time_stamp_end");
					serializer.startTag("", "total_time");
					serializer.text(plm.getTotalTime());
					serializer.endTag("", "total_time");
					serializer.endTag("", "logs");
				}
			}

			serializer.endTag("", "performance");
			serializer.endDocument();

			return writer.toString();
		}
		catch (Exception e)
		{
			Log.e("PerformanceLogger", "Exception:", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * One timed action. Durations come from the millis fields, and the strings are for output
	 * only. _endTime holds Empty until an end call, which is how hasEnded and getTotalTime spot an
	 * unfinished record.
	 */
	static class PerformanceLogMessage
	{
		String _action;
		String _startTime;
		String _xCache;
		String _endTime;
		String _description;
		int _responseCode;
		long _startMillis;
		long _endMillis;

		PerformanceLogMessage(String action, String description)
		{
			_action = action;
			_description = description;
			_endTime = "Empty";
		}

		void start()
		{
			// start, end and getTotalTime share this pattern because getTotalTime parses the start
			// string back. Change them together.
			_startMillis = System.currentTimeMillis();
			_startTime = new SimpleDateFormat("yyyy-MM-dd h:mm:ss.SSS").format(new Date(_startMillis));
		}

		void end()
		{
			_endMillis = System.currentTimeMillis();
			_endTime = new SimpleDateFormat("yyyy-MM-dd h:mm:ss.SSS").format(new Date(_endMillis));
		}

		void end(String xCache, int responseCode)
		{
			_endMillis = System.currentTimeMillis();
			_endTime = new SimpleDateFormat("yyyy-MM-dd h:mm:ss.SSS").format(new Date(_endMillis));
			_xCache = xCache;
			_responseCode = responseCode;
		}

		@SuppressLint("SimpleDateFormat") String getAction()
		{
			return _action;
		}

		@SuppressLint("SimpleDateFormat") String getStartTime()
		{
			return _startTime;
		}

		@SuppressLint("SimpleDateFormat") String getEndTime()
		{
			return _endTime;
		}

		/**
		 * Example: start millis 1000 and end millis 1250 give "250 ms", and a record that has not
		 * ended gives "0". Math.abs keeps the figure positive if the clock stepped back. The parse
		 * only checks that _startTime fits the pattern, and on ParseException the result is an
		 * empty string.
		 */
		@SuppressLint("SimpleDateFormat") String getTotalTime()
		{
			String strTime = "";
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd h:mm:ss.SSS");
			Date d1 = null;
			try
			{
				d1 = formatter.parse(_startTime);
				if (_endTime.equals("Empty"))
				{
					strTime = "0";
				}
				else
				{
					long diff = Math.abs(_startMillis - _endMillis);
					strTime = (diff + " ms");
				}
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
			return strTime;
		}

		String getDescription()
		{
			return _description;
		}

		String getXCache()
		{
			return _xCache;
		}

		int getResponseCode()
		{
			return _responseCode;
		}
	}
}
