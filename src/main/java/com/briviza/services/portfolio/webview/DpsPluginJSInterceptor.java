/*
 * Maps JavaScript file requests from a web view to asset paths under www/, using a list of known
 * Cordova script names. The list is kept in static fields and filled lazily, once, on the first
 * lookup. It starts with cordova.js and cordova_plugins.js, then adds each path found on a "file":
 * line of the bundled www/cordova_plugins.js asset.
 */
package com.briviza.services.portfolio.webview;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Provides methods to interact with cordova JS files
 */
@Singleton
public class DpsPluginJSInterceptor {

    private static List<String> _pluginJSList = new ArrayList<String>();
    private static final Pattern _p = Pattern.compile("\"file\": ");
    /**
     * A single shared matcher, reset for each line; it is used only inside the synchronized
     * initialize.
     */
    private static final Matcher _m = _p.matcher("");
    private static final AtomicBoolean _initialized = new AtomicBoolean(false);

    @Inject
    public DpsPluginJSInterceptor() {
    }

    /**
     * Retrieves the assets path of the given JS file request
     * @param requestFile the JS requesed by the webview
     * @return the JS file location in the assets folder
     */
    public String getPluginJSAssetPath(String requestFile) {
        // Each lookup calls this, but only the first call fills the list.
        initialize();
        for (String file : _pluginJSList) {
            // Suffix match in list order, first hit wins: a request ending in /cordova.js gives
            // "www/cordova.js".
            if (requestFile.endsWith(file)) {
                return "www/" + file;
            }
        }
        // Returns null when no known script name is a suffix of the request.
        return null;
    }

    private synchronized void initialize() {
        // getAndSet flips the flag before loading. If reading the asset throws IOException, no
        // later call retries, and the list keeps only the two names already added.
        if (!_initialized.getAndSet(true)) {
            InputStream in = null;
            try {
                _pluginJSList.add("cordova.js");
                _pluginJSList.add("cordova_plugins.js");
                in = MainApplication.getAppContext().getAssets().open("www/cordova_plugins.js");
                if (in != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    String str;
                    while ((str = br.readLine()) != null) {
                        _m.reset(str);
                        if (_m.find()) {
                            // Skips the opening quote after the match and drops the last two
                            // characters. For the line "file": "plugins/a.js", the result is
                            // plugins/a.js. This assumes each matching line ends with the closing
                            // quote and a comma.
                            String fileName = str.substring(_m.end() + 1, str.length() - 2);
                            _pluginJSList.add(fileName);
                        }
                    }
                }
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.PLUGIN, "cordova_plugins.js could not be read");
            } finally {
                // Close your input stream
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.PLUGIN, e, "InputStream for cordova_pluins.js could not be closed");
                    }
                }
            }
        }
    }

}
