/*
 * A handle that a caller uses to control one download. Several handles can share one
 * DpsDownloadRunnable, and each keeps its own status. start, pause, resume and cancel change the
 * status under _statusLock and then pass the call on to the runnable together with this handle.
 * The runnable reports back through the package-private callbacks: started and progress reach the
 * caller's response only while this handle's status is DOWNLOADING, so a paused handle gets no
 * progress. Done always reaches the response and overwrites the status. release detaches the
 * handle from the runnable.
 */
package com.briviza.services.portfolio.downloadmanager;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;

import java.io.File;

public class DpsDownloadTask
{
    private final DpsDownloadRunnable _taskRunnable;
    private final IDpsDownloadTaskResponse _response;

    /**
     * Stays UNKNOWN until start is called.
     */
    private DpsDownloadTaskStatus _status = DpsDownloadTaskStatus.UNKNOWN;
    private final Object _statusLock = new Object();

    public DpsDownloadTask(DpsDownloadRunnable downloadRunnable, IDpsDownloadTaskResponse response)
    {
        _taskRunnable = downloadRunnable;
        // Registers with the runnable while constructing, so runnable callbacks can reach this
        // handle.
        _taskRunnable.attachTask(this);

        _response = response;
    }

    public File getDownloadToFile()
    {
        return _taskRunnable.getDownloadToFile();
    }

    public DpsDownloadTaskStatus getStatus()
    {
        return _status;
    }

    /**
     * Unlike pause and resume, start does not check for CANCELLED and always sets DOWNLOADING.
     */
    public void start()
    {
        synchronized(_statusLock)
        {
            _status = DpsDownloadTaskStatus.DOWNLOADING;

            _taskRunnable.start(this);
        }
    }

    public void pause()
    {
        synchronized(_statusLock)
        {
            if (DpsDownloadTaskStatus.CANCELLED == _status)
            {
                //No point trying to do anything with a "cancelled" download.
                DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadTask.pause failed(_status=%s)", _status.toString());
            }
            else
            {
                _status = DpsDownloadTaskStatus.PAUSED;

                _taskRunnable.pause(this);
            }
        }
    }

    public void resume()
    {
        synchronized(_statusLock)
        {
            if (DpsDownloadTaskStatus.CANCELLED == _status)
            {
                //No point trying to do anything with a "cancelled" download.
                DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadTask.resume failed(_status=%s)", _status.toString());
            }
            else
            {
                _status = DpsDownloadTaskStatus.DOWNLOADING;

                _taskRunnable.resume(this);
            }
        }
    }

    /**
     * Calling this more than once does nothing after the first call, because the status is already
     * CANCELLED.
     */
    public void cancel()
    {
        synchronized(_statusLock)
        {
            if (_status != DpsDownloadTaskStatus.CANCELLED)
            {
                _status = DpsDownloadTaskStatus.CANCELLED;
    
                _taskRunnable.cancel(this);
            }
        }
    }

    public void release()
    {
        _taskRunnable.detachTask(this);
    }

    void onTaskRunnableStarted()
    {
        if (_status == DpsDownloadTaskStatus.DOWNLOADING)
        {
            _response.onTaskStarted(this);
        }
    }

    void onTaskRunnableProgress(long currently, long total)
    {
        if (_status == DpsDownloadTaskStatus.DOWNLOADING)
        {
            _response.onTaskProgress(this, currently, total);
        }
    }

    /**
     * Whatever status the runnable reports replaces the current one, even CANCELLED; for example,
     * a SUCCEEDED report after cancel leaves the status at SUCCEEDED.
     */
    void onTaskRunnableDone(DpsDownloadTaskStatus status, Throwable exception)
    {
        _status = status;

        _response.onTaskDone(this, _status, exception);
    }
}
