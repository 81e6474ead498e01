/*
 * The states a DpsDownloadTask moves through; toString returns a display word such as "Paused",
 * which is what log messages show.
 */
package com.briviza.services.portfolio.downloadmanager;

public enum DpsDownloadTaskStatus
{
    UNKNOWN("Unknown"),
    DOWNLOADING("Downloading"),
    PAUSED("Paused"),
    SUCCEEDED("Succeeded"),
    FAILED("Failed"),
    CANCELLED("Cancelled");

    private final String _text;

    private DpsDownloadTaskStatus(String text)
    {
        _text = text;
    }

    @Override
    public String toString()
    {
        return _text;
    }
}
