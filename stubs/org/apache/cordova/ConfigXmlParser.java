/*
 * Stand-in for the Cordova framework (web-view plugin host), written from this app's callers. The
 * registry serves org.apache.cordova:framework only from 10.0.0, which needs androidx and lacks the
 * permissionResultCallback field the app uses; the app is written for the older 5/6 API.
 */
package org.apache.cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads res/xml/config.xml:
 * <pre>
 * &lt;widget&gt;
 *     &lt;feature name="Service"&gt;&lt;param name="android-package" value="com.example.Plugin"/&gt;&lt;/feature&gt;
 *     &lt;preference name="Name" value="value"/&gt;
 * &lt;/widget&gt;
 * </pre>
 */
public class ConfigXmlParser {

    private static final String TAG = "ConfigXmlParser";

    private final CordovaPreferences _preferences = new CordovaPreferences();
    private final ArrayList<PluginEntry> _pluginEntries = new ArrayList<PluginEntry>();

    public CordovaPreferences getPreferences() {
        return _preferences;
    }

    public ArrayList<PluginEntry> getPluginEntries() {
        return _pluginEntries;
    }

    /**
     * Reads the app's config.xml. Without one there are no plugins and no preferences.
     */
    public void parse(Context context) {
        int id = context.getResources().getIdentifier("config", "xml", context.getPackageName());
        if (id == 0) {
            Log.e(TAG, "res/xml/config.xml is missing");
            return;
        }
        XmlResourceParser xml = context.getResources().getXml(id);
        try {
            parse(xml);
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "res/xml/config.xml could not be read", e);
        } finally {
            xml.close();
        }
    }

    private void parse(XmlPullParser xml) throws XmlPullParserException, IOException {
        String service = null;
        String pluginClass = null;
        for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            if (event == XmlPullParser.START_TAG) {
                String tag = xml.getName();
                if ("feature".equals(tag)) {
                    service = xml.getAttributeValue(null, "name");
                    pluginClass = null;
                } else if ("param".equals(tag) && service != null
                        && "android-package".equals(xml.getAttributeValue(null, "name"))) {
                    pluginClass = xml.getAttributeValue(null, "value");
                } else if ("preference".equals(tag)) {
                    String name = xml.getAttributeValue(null, "name");
                    String value = xml.getAttributeValue(null, "value");
                    if (name != null && value != null) {
                        _preferences.set(name, value);
                    }
                }
            } else if (event == XmlPullParser.END_TAG && "feature".equals(xml.getName())) {
                if (pluginClass != null) {
                    _pluginEntries.add(new PluginEntry(service, pluginClass));
                } else {
                    Log.w(TAG, "Feature " + service + " names no android-package");
                }
                service = null;
                pluginClass = null;
            }
        }
    }
}
