/*
 * Stand-in for the Adobe Mobile analytics SDK, which no registry serves. A plain stand-in that
 * lets the project's code run: it keeps its settings in memory and logs hits through
 * android.util.Log instead of sending them.
 */
package com.adobe.mobile;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Media tracking: a media item is opened with its settings, played and stopped at offsets (in
 * seconds), then closed.
 */
public final class Media
{
    /**
     * Callback for media state; the stand-in keeps no media state to report, so it never calls it.
     */
    public interface MediaCallback
    {
        void call(Object item);
    }

    private static final Map<String, MediaSettings> _openMedia = new ConcurrentHashMap<>();

    private Media()
    {
    }

    public static MediaSettings settingsWith(final String name, final double length, final String playerName,
            final String playerID)
    {
        return new MediaSettings(name, length, playerName, playerID);
    }

    public static void open(final MediaSettings settings, final MediaCallback callback)
    {
        if (settings == null || settings.name == null)
        {
            Log.w(Config.TAG, "Media settings without a name: " + settings);
            return;
        }
        _openMedia.put(settings.name, settings);
        Config.hit("media open", settings);
    }

    public static void play(final String name, final double offset)
    {
        if (checkOpen(name))
        {
            Config.hit("media play " + name, offset);
        }
    }

    public static void stop(final String name, final double offset)
    {
        if (checkOpen(name))
        {
            Config.hit("media stop " + name, offset);
        }
    }

    public static void close(final String name)
    {
        if (name != null && _openMedia.remove(name) != null)
        {
            Config.hit("media close", name);
        }
    }

    private static boolean checkOpen(final String name)
    {
        if (name == null || !_openMedia.containsKey(name))
        {
            Log.w(Config.TAG, "Media " + name + " is not open.");
            return false;
        }
        return true;
    }
}
