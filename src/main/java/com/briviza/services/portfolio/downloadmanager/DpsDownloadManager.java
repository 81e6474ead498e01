/*
 * Runs file downloads on a shared thread pool and makes sure each destination file has only one
 * DpsDownloadRunnable at a time. createDownload checks its arguments, then looks up or creates the
 * runnable for the destination path under the instance lock, and wraps it in a new DpsDownloadTask
 * tied to the caller's response. The package-private methods submit a runnable to the pool, cancel
 * its Future, or drop it from the path map; _submittedRunnableMap remembers each runnable's Future
 * so it can be cancelled later. The pool size depends on the network type, both when the manager
 * is built and whenever the network-changed signal reports a new connected network.
 */
package com.briviza.services.portfolio.downloadmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.logging.LoggingService;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.Entity;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.NameValuePair;
import com.briviza.services.portfolio.utils.NetworkUtils;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsDownloadManager
{
    private final static TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.MILLISECONDS;

    /**
     * These sizes are static, so adjustThreadPoolSize can set them before the pool exists and the
     * constructor then reads them; the default is 16 threads.
     */
    private static int _corePoolSize = 16;
    private static int _maxPoolSize = 16;

    @Inject LoggingService _loggingService;
    @Inject DpsDownloadRunnableFactory _downloadRunnableFactory;
    @Inject NetworkUtils _networkUtils;

    /**
     * Null when the application has no context, in which case the starting pool size stays at the
     * default.
     */
    private final ConnectivityManager _connectivityMgr;

    /**
     * The queue is an unbounded LinkedBlockingDeque, so ThreadPoolExecutor never grows past the
     * core size; the core size alone sets how many downloads run at once.
     */
    private final BlockingQueue<Runnable> _downloadWorkQueue;
    private final ThreadPoolExecutor _downloadThreadPool;
    /**
     * Keyed by the destination file's toString(), so two requests for the same destination share
     * one runnable.
     */
    private final Map<String, DpsDownloadRunnable> _currentRunnableMap;
    private final ConcurrentMap<DpsDownloadRunnable, Future<?>> _submittedRunnableMap;

    @Inject
    public DpsDownloadManager()
    {
        // The fields must be injected here, before the code below reads _networkUtils and before
        // createDownload uses _loggingService.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        Context context = MainApplication.getApplication().getApplicationContext();

        _connectivityMgr = (context == null ? null : (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE));

        NetworkInfo currentNetworkInfo = (_connectivityMgr == null ? null : _connectivityMgr.getActiveNetworkInfo());
        if (currentNetworkInfo != null)
        {
            // _downloadThreadPool is not assigned yet, so this call only updates the static sizes
            // that the pool below is built with.
            adjustThreadPoolSize(currentNetworkInfo.getType(), currentNetworkInfo.getSubtype());
        }

        _downloadWorkQueue = (BlockingQueue<Runnable>)new LinkedBlockingDeque<Runnable>();

        // Keep-alive is 0 ms; because the queue is unbounded, threads above the core size are
        // never created.
        _downloadThreadPool = new ThreadPoolExecutor(
            _corePoolSize,
            _maxPoolSize,
            0,
            KEEP_ALIVE_TIME_UNIT,
            _downloadWorkQueue);

        // _networkChangedHandler is a field initializer, so it is already set when the constructor
        // body reaches this line.
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

        _currentRunnableMap = new ConcurrentHashMap<String, DpsDownloadRunnable>();
        _submittedRunnableMap = new ConcurrentHashMap<DpsDownloadRunnable, Future<?>>();
    }

    /**
     * Returns null after logging and sending a DownloadError/missingData client event when the
     * URL, temp file, destination file or response is null; the first null in that order decides
     * the message. Otherwise it returns a new task. For example, two calls with the same
     * destination get two tasks that share one runnable, and the second call's URL, checksum and
     * other arguments are ignored.
     */
    public DpsDownloadTask createDownload(
        URL downloadFromURL,
        File downloadToFile,
        File downloadDestinationFile,
        String expectedMD5CheckSum,
        List<NameValuePair> requestProperties,
        Entity entity,
        Collection parentCollection,
        boolean isThumbnailDownload,
        IDpsDownloadTaskResponse response)
    {
        DpsDownloadTask task = null;

        String errorMessage = null;
        if (downloadFromURL == null)
        {
            errorMessage = "url parameter passed to DpsDownloadManager.createDownload is null";
        }
        else if (downloadToFile == null)
        {
            errorMessage  = "temp parameter passed to DpsDownloadManager.createDownload is null";
        }
        else if (downloadDestinationFile == null)
        {
            errorMessage = "destination parameter passed to DpsDownloadManager.createDownload is null";
        }
        else if (response == null)
        {
            errorMessage = "response parameter passed to DpsDownloadManager.createDownload is null";
        }

        if (errorMessage != null)
        {
            DpsLog.e(DpsLogCategory.DOWNLOAD, errorMessage);

            _loggingService.createLogBuilder().setClientEvent(LoggingService.ClientEvent.DownloadError)
            .setClientEventErrorType(LoggingService.ClientEventErrorType.missingData)
            .setMessage(errorMessage)
            .send();
        }
        else
        {
            DpsDownloadRunnable taskRunnable;
            // The lookup and the put must happen together under the lock; ConcurrentHashMap alone
            // would let two threads both miss and create two runnables for one destination.
            synchronized (this)
            {
                String key = downloadDestinationFile.toString();

                taskRunnable = _currentRunnableMap.get(key);
                if (taskRunnable == null)
                {
                    taskRunnable = _downloadRunnableFactory.createRunnable(
                        this,
                        downloadFromURL,
                        downloadToFile,
                        downloadDestinationFile,
                        expectedMD5CheckSum,
                        requestProperties,
                        entity,
                        parentCollection,
                        isThumbnailDownload);

                    DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.createRunnable(%d)", taskRunnable.hashCode());

                    _currentRunnableMap.put(key, taskRunnable);
                }
            }

            // The task constructor attaches itself to the runnable, so one runnable can report to
            // several tasks.
            task = new DpsDownloadTask(taskRunnable, response);

            DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.createDownload(task=%d, runnable=%d)",
                task.hashCode(), taskRunnable.hashCode());
        }

        return task;
    }

    /**
     * Submitting the same runnable again replaces the Future stored for it.
     */
    void resumeTaskRunnable(DpsDownloadRunnable taskRunnable)
    {
        synchronized(this)
        {
            Future<?> task = _downloadThreadPool.submit(taskRunnable);
            _submittedRunnableMap.put(taskRunnable, task);
        }
    }

    /**
     * Does nothing if the runnable has no stored Future, for example because it was never
     * submitted or was already stopped.
     */
    void stopTaskRunnable(DpsDownloadRunnable taskRunnable)
    {
        synchronized(this)
        {
            Future<?> task = _submittedRunnableMap.get(taskRunnable);
            if (task != null)
            {
                //Get rid of the current task.
                _submittedRunnableMap.remove(taskRunnable);

                //Only a task that is still pending or running needs to be cancelled.
                if (!task.isDone() && !task.isCancelled())
                {
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.stopTaskRunnable(%d)", taskRunnable.hashCode());

                    // cancel(true) interrupts the worker thread if the download is already
                    // running.
                    task.cancel(true);
                    _downloadThreadPool.remove(taskRunnable);
                }
            }
        }
    }

    /**
     * The nested call into stopTaskRunnable takes the same lock again, which is allowed because
     * Java monitors are reentrant; the map key here comes from getDownloadToFile().
     */
    void cancelTaskRunnable(DpsDownloadRunnable taskRunnable)
    {
        synchronized(this)
        {
            String key = taskRunnable.getDownloadToFile().toString();

            _currentRunnableMap.remove(key);

            stopTaskRunnable(taskRunnable);
        }
    }

    //Slower mobile networks get fewer download threads.
    void adjustThreadPoolSize(int connectivityType, int connectivitySubType)
    {
        // On a mobile connection, older subtypes such as EDGE or CDMA set 4 threads, and
        // HSPA-family or LTE set 16. Any other mobile subtype keeps the current sizes, and every
        // non-mobile type sets 16. For example, TYPE_MOBILE with NETWORK_TYPE_EDGE gives 4.
        switch (connectivityType)
        {
            case ConnectivityManager.TYPE_MOBILE:
                switch (connectivitySubType)
                {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        _corePoolSize = 4;
                        _maxPoolSize = 4;
                        break;
    
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        _corePoolSize = 16;
                        _maxPoolSize = 16;
                        break;

                    default:
                        break;
                }
                break;
            default:
                _corePoolSize = 16;
                _maxPoolSize = 16;
                break;
        }

        // ThreadPoolExecutor rejects a core size above the maximum or a maximum below the core.
        // When growing from 4 to 16, the maximum is raised first because 16 > 4. When shrinking
        // from 16 to 4, the core is lowered first.
        if (_downloadThreadPool != null && _downloadThreadPool.getCorePoolSize() != _corePoolSize)
        {
            if (_corePoolSize > _downloadThreadPool.getMaximumPoolSize())
            {
                _downloadThreadPool.setMaximumPoolSize(_maxPoolSize);
                _downloadThreadPool.setCorePoolSize(_corePoolSize);
            }
            else
            {
                _downloadThreadPool.setCorePoolSize(_corePoolSize);
                _downloadThreadPool.setMaximumPoolSize(_maxPoolSize);
            }
        }
    }

    /**
     * Only resizes when the NetworkInfo object has changed and the new network is connected; a
     * disconnect leaves the pool as it is.
     */
    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler =
        new Signal.Handler<PropertyChange<NetworkUtils>>()
        {
            @Override
            public void onDispatch(PropertyChange<NetworkUtils> networkInfoPropertyChange)
            {
                // The property change carries NetworkInfo values, so they are cast here; comparing
                // with != checks whether they are the same object.
                NetworkInfo oldNetworkInfo = (NetworkInfo)networkInfoPropertyChange.getOldValue();
                NetworkInfo newNetworkInfo = (NetworkInfo)networkInfoPropertyChange.getNewValue();
                if (newNetworkInfo != oldNetworkInfo)
                {
                    if (newNetworkInfo != null && newNetworkInfo.isConnected())
                    {
                        adjustThreadPoolSize(newNetworkInfo.getType(), newNetworkInfo.getSubtype());
                    }
                }
            }
        };
}
