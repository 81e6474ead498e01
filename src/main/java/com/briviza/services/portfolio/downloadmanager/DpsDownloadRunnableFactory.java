/*
 * A singleton factory that DpsDownloadManager.createDownload calls to build a DpsDownloadRunnable
 * when no runnable exists yet for the destination path. It passes the manager and every download
 * parameter to the runnable constructor unchanged and in the same order. It does no checks of its
 * own; createDownload has already rejected a null URL, temp file or destination before calling it.
 */
package com.briviza.services.portfolio.downloadmanager;

import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.Entity;
import com.briviza.services.portfolio.utils.NameValuePair;

import java.io.File;
import java.net.URL;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsDownloadRunnableFactory
{
    @Inject
    public DpsDownloadRunnableFactory()
    {
    }

    /**
     * Each call returns a new runnable; sharing by destination path is handled by the manager's
     * map, not here.
     */
    public DpsDownloadRunnable createRunnable(
        DpsDownloadManager downloadManager,
        URL downloadFromURL,
        File downloadToFile,
        File downloadDestinationFile,
        String expectedMD5CheckSum,
        List<NameValuePair> requestProperties,
        Entity entity,
        Collection parentCollection,
        boolean isThumbnailDownload)
    {
        return new DpsDownloadRunnable(
            downloadManager,
            downloadFromURL,
            downloadToFile,
            downloadDestinationFile,
            expectedMD5CheckSum,
            requestProperties,
            entity,
            parentCollection,
            isThumbnailDownload);
    }
}
