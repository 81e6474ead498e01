/*
 * Stand-in for the Adobe Reader PDF rendering library (native), which no registry serves. A plain
 * stand-in that lets the project's code run: it has no native renderer, so JNIInitializer
 * reports that it could not load and the app keeps to its other PDF path.
 */
package com.adobe.reader;

import android.content.Context;

import com.briviza.services.portfolio.pdf.TetraPdfLibrary;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The viewer: owns the worker thread that document work runs on.
 */
public class ARViewer
{
    private final ExecutorService _worker = Executors.newSingleThreadExecutor(new ThreadFactory()
    {
        @Override
        public Thread newThread(final Runnable runnable)
        {
            final Thread thread = new Thread(runnable, "ARViewerWorker");
            thread.setDaemon(true);
            return thread;
        }
    });

    public ARViewer(final Context context, final TetraPdfLibrary library)
    {
    }

    /**
     * Runs the task on the worker thread, after the tasks posted before it.
     */
    public void postToWorkerThread(final Runnable runnable)
    {
        _worker.execute(runnable);
    }

    /**
     * Frees cached pages of every document but the given one; the stand-in caches none.
     */
    public void trimCache(final ARDocViewManager docViewManagerExcluded)
    {
    }
}
