package com.briviza.services.portfolio.utils;

/**
 * A name and its value, used for query parameters and request headers. Both fields are read
 * directly; the value may be null.
 */
public class NameValuePair {

    public final String name;
    public final String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
