/*
 * Data holder for a theme, with its name, visibility settings, per-view string maps and named
 * style descriptors.
 */
package com.briviza.services.portfolio.chrome;

import java.util.Map;

public class ChromeThemeDescriptor {
    public String name;
    public Map<String, String> hudVisiblity;
    public String menuVisibility;
    public String signInVisibility;
    public Map<String, Map<String, String>> views;
    public Map<String, ChromeStyleDescriptor> styles;
    public Object pinchZoom;
}
