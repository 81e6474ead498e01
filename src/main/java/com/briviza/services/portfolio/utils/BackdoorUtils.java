/*
 * Loads key=value settings from a text file at the root of external storage into an in-memory map,
 * once per instance. loadBackdoorFile reads the file line by line, splits each line at its first
 * '=' through the two helpers, and stores trimmed values under trimmed, lowercased keys; lines
 * without '=' are skipped. A read error is printed and ends the load, keeping the entries read
 * before it.
 */
package com.briviza.services.portfolio.utils;

import android.os.Environment;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BackdoorUtils
{
   private static final String BACKDOOR_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar +  "jupiterBackdoor.txt";
   private Map<String, String> _settings = new HashMap<String, String>();
   /**
    * Becomes true on the first call whether or not the file exists, so a file created later is not
    * read by this instance.
    */
   private AtomicBoolean _isLoaded = new AtomicBoolean(false);

   @Inject
   public BackdoorUtils()
   {
   }

   /**
    * Synchronized so a caller arriving during a load waits until that load has finished.
    */
   public synchronized void loadBackdoorFile()
   {
      if (_isLoaded.compareAndSet(false, true))
      {
         try
         {
            File backdoorFile = new File(BACKDOOR_FILE_PATH);

            if ( backdoorFile.exists() )
            {
               FileReader filereader = new FileReader(backdoorFile);
               BufferedReader br = new BufferedReader( filereader );

               try
               {
                  String line = br.readLine();
                  while( line != null )
                  {
                     String key = getKeyFromLineEntry( line );
                     String value = getValueFromLineEntry( line );
                     if( key != null && value != null )
                     {
                        // Keys are lowercased, so "Foo" and "foo" share one entry and the later
                        // line wins.
                        _settings.put( key.toLowerCase(), value );
                        DpsLog.d(DpsLogCategory.BACKDOOR, key + " : " + value);
                     }
                     line = br.readLine();
                  }
               }
               catch (IOException e)
               {
                  e.printStackTrace();
               }
               finally
               {
                  br.close();
               }
            }
         }
         catch (FileNotFoundException e)
         {
            e.printStackTrace();
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
   }


   // Private Methods
   private String getKeyFromLineEntry(String input )
   {
      String key = null;
      // Uses the first '=', so "a = b = c" gives key "a" and, in the value helper, value "b = c".
      int delimeterIndex = input.indexOf( "=" );

      // Make sure we found a delimiter
      if( delimeterIndex > -1 )
      {
         key = input.substring( 0, delimeterIndex );
         // get rid of any whitespace or extra padding
         key = key.trim();
      }
      return key;
   }


   private String getValueFromLineEntry(String input )
   {
      String value = null;
      int delimeterIndex = input.indexOf( "=" );

      if( delimeterIndex > -1 && delimeterIndex < input.length() )
      {
         value = input.substring( delimeterIndex + 1 );
         // get rid of any whitespace or extra padding
         value = value.trim();
      }
      return value;
   }

}
