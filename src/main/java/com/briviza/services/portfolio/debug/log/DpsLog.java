package com.briviza.services.portfolio.debug.log;

import android.util.Log;
import android.widget.Toast;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.chrome.ChromeToast;
import com.briviza.services.portfolio.model.Entity;

import java.net.UnknownHostException;
import java.util.Locale;

/**
 * A utility class to enable 'basic' categorized logging.
 * 
 */
public final class DpsLog
{
    /**
     * Debug, currently no-op.
     * 
     * @param category
     * @param e
     * @param format
     * @param formatArgs
     */
    public static void d(final DpsLogCategory category, final Throwable e, final String format,
        final Object... formatArgs)
    {
        // A null category throws a NullPointerException here even though nothing is logged. Only
        // toast accepts a null category.
        if (category.isEnabled())
        {
        }
    }

    /**
     * Debug, currently no-op.
     * 
     * @param category
     * @param format
     * @param formatArgs
     */
    public static void d(final DpsLogCategory category, final String format, final Object... formatArgs)
    {
        if (category.isEnabled())
        {
        }
    }

    /**
     * Debug, currently no-op.
     * 
     * @param category
     * @param e
     */
    public static void d(final DpsLogCategory category, final Throwable e)
    {
        if (category.isEnabled())
        {
        }
    }

    /**
     * Error.
     * 
     * @param category
     * @param e
     * @param format
     * @param formatArgs
     */
    public static void e(final DpsLogCategory category, final Throwable e, final String format,
        final Object... formatArgs)
    {
        if (category.isEnabled())
        {
            // Android's Log prints no stack trace when an UnknownHostException is in the cause
            // chain. The wrapper is not of that type and reports no cause, so its trace gets
            // written. A null throwable fails instanceof and is passed through as it is.
            if (e instanceof UnknownHostException)
            {
                Log.e(category.getTag(), createFormattedString(format, formatArgs), new DpsUnknownHostException(
                    (UnknownHostException) e));
            }
            else
            {
                Log.e(category.getTag(), createFormattedString(format, formatArgs), e);
            }
        }
    }

    /**
     * Error.
     * 
     * @param category
     * @param format
     * @param formatArgs
     */
    public static void e(final DpsLogCategory category, final String format, final Object... formatArgs)
    {
        if (category.isEnabled())
        {
            Log.e(category.getTag(), createFormattedString(format, formatArgs));
        }
    }

    /**
     * Error.
     * 
     * @param category
     * @param e
     */
    public static void e(final DpsLogCategory category, final Throwable e)
    {
        if (category.isEnabled())
        {
            if (e instanceof UnknownHostException)
            {
                // Log.e has no (tag, Throwable) overload, so an empty message is passed.
                Log.e(category.getTag(), "", new DpsUnknownHostException((UnknownHostException) e));
            }
            else
            {
                Log.e(category.getTag(), "", e);
            }
        }
    }

    /**
     * Info.
     * 
     * @param category
     * @param format
     * @param formatArgs
     */
    public static void i(final DpsLogCategory category, final String format, final Object... formatArgs)
    {
        if (category.isEnabled())
        {
            Log.i(category.getTag(), createFormattedString(format, formatArgs));
        }
    }

    /**
     * Verbose, currently no-op.
     * 
     * @param category
     * @param format
     * @param formatArgs
     */
    public static void v(final DpsLogCategory category, final String format, final Object... formatArgs)
    {
        if (category.isEnabled())
        {
        }
    }

    /**
     * Warning.
     * 
     * @param category
     * @param e
     * @param format
     * @param formatArgs
     */
    public static void w(final DpsLogCategory category, final Throwable e, final String format,
        final Object... formatArgs)
    {
        if (category.isEnabled())
        {
            if (e instanceof UnknownHostException)
            {
                Log.w(category.getTag(), createFormattedString(format, formatArgs), new DpsUnknownHostException(
                    (UnknownHostException) e));
            }
            else
            {
                Log.w(category.getTag(), createFormattedString(format, formatArgs), e);
            }
        }
    }

    /**
     * Warning.
     * 
     * @param category
     * @param format
     * @param formatArgs
     */
    public static void w(final DpsLogCategory category, final String format, final Object... formatArgs)
    {
        if (category.isEnabled())
        {
            Log.w(category.getTag(), createFormattedString(format, formatArgs));
        }
    }

    /**
     * Warning.
     * 
     * @param category
     * @param e
     */
    public static void w(final DpsLogCategory category, final Throwable e)
    {
        if (category.isEnabled())
        {
            if (e instanceof UnknownHostException)
            {
                // Unlike Log.e, Log.w has a (tag, Throwable) overload, so no message is needed.
                Log.w(category.getTag(), new DpsUnknownHostException((UnknownHostException) e));
            }
            else
            {
                Log.w(category.getTag(), e);
            }
        }
    }

    /**
     * Failure that should never happen.
     * 
     * @param category
     * @param e
     * @param format
     * @param formatArgs
     */
    public static void wtf(final DpsLogCategory category, final Throwable e, final String format,
        final Object... formatArgs)
    {
        if (category.isEnabled())
        {
            if (e instanceof UnknownHostException)
            {
                Log.wtf(category.getTag(), createFormattedString(format, formatArgs), new DpsUnknownHostException(
                    (UnknownHostException) e));
            }
            else
            {
                Log.wtf(category.getTag(), createFormattedString(format, formatArgs), e);
            }
        }
    }

    /**
     * Failure that should never happen.
     * 
     * @param category
     * @param format
     * @param formatArgs
     */
    public static void wtf(final DpsLogCategory category, final String format, final Object... formatArgs)
    {
        if (category.isEnabled())
        {
            // Depending on system configuration, Log.wtf may also terminate the process.
            Log.wtf(category.getTag(), createFormattedString(format, formatArgs));
        }
    }

    /**
     * Failure that should never happen.
     * 
     * @param category
     * @param e
     */
    public static void wtf(final DpsLogCategory category, final Throwable e)
    {
        if (category.isEnabled())
        {
            if (e instanceof UnknownHostException)
            {
                Log.wtf(category.getTag(), new DpsUnknownHostException((UnknownHostException) e));
            }
            else
            {
                Log.wtf(category.getTag(), e);
            }
        }
    }

    /**
     * Logs a warning and shows this warning in a toast
     * 
     * @param category
     * @param customization
     * @param format
     * @param formatArgs
     */
    public static void toast(final DpsLogCategory category, final ChromeCustomization customization,
        final String format, final Object... formatArgs)
    {
        // This is the only method here that accepts a null category, in which case it does
        // nothing.
        if (category != null && category.isEnabled())
        {
            String stringToLog = null;
            // With a null format, no toast is shown.
            if (format != null)
            {
                stringToLog = createFormattedString(format, formatArgs);
            }

            Log.w(category.getTag(), stringToLog);

            if (stringToLog != null)
            {
                ChromeToast.show(
                    MainApplication.getAppContext(),
                    stringToLog,
                    Toast.LENGTH_LONG,
                    customization);
            }
        }
    }

    private static String createFormattedString(final String format, final Object... formatArgs)
    {
        String formattedString = null;
        try
        {
            // Locale.US keeps numbers independent of the device locale. For example, %.1f of 1.5
            // gives "1.5" rather than "1,5" under a German locale.
            formattedString = String.format(Locale.US, format, formatArgs);
        }
        catch (Exception e)
        {
            // A bad format, mismatched arguments or a null format turn the exception text into the
            // message, so a logging call never fails on formatting.
            formattedString = e.toString();
        }

        return formattedString;
    }

    /**
     * Only static members are used, and no instances are created.
     */
    private DpsLog()
    {
    }
    
    
    
    /**
     * This is a convenience for the UI to use while outputting info; It returns the name if available, else,
     * it returns the ID.
     * @param entity
     * @return the name if available, else, it returns the ID.
     */
    public static String getName (Entity<?> entity)
    {
        // The name is preferred over the ID. A null entity throws a NullPointerException.
        return entity.getName() != null ? entity.getName() : entity.getEntityId();
    }
    
    
}
