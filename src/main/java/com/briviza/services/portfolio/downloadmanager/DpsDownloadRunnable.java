package com.briviza.services.portfolio.downloadmanager;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.ViewerExceptionCode;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.EntitlementHelper;
import com.briviza.services.portfolio.logging.LoggingService;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.Entity;
import com.briviza.services.portfolio.operation.exceptions.DistributionException;
import com.briviza.services.portfolio.utils.FileUtils;
import com.briviza.services.portfolio.utils.NameValuePair;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one file into its temp file, resuming a partial temp file with a Range request, checks
 * its MD5 when one is expected, then moves it to its destination. Several tasks may share it; each
 * started task hears once how its download ended (succeeded, failed, paused or cancelled). The
 * download manager runs it on its pool, and stops it once no attached task is downloading.
 */
public class DpsDownloadRunnable implements Runnable
{
    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * Progress goes to the tasks at most once per this many bytes, and once at the end.
     */
    private static final long PROGRESS_STEP_BYTES = 64 * 1024;

    @Inject EntitlementHelper _entitlementHelper;
    @Inject FileUtils _fileUtils;
    @Inject LoggingService _loggingService;

    private final DpsDownloadManager _downloadManager;
    private final URL _downloadFromURL;
    private final File _downloadToFile;
    private final File _downloadDestinationFile;
    private final String _expectedMD5CheckSum;
    private final List<NameValuePair> _requestProperties;
    private final Entity _entity;
    private final Collection _parentCollection;
    private final boolean _isThumbnailDownload;

    /**
     * The fields below are guarded by this object's monitor. Task callbacks are always made after
     * releasing it: tasks call in while holding their own locks.
     */
    private final Set<DpsDownloadTask> _attachedTasks = new LinkedHashSet<DpsDownloadTask>();
    /**
     * Started tasks that have not yet been told how the download ended.
     */
    private final Set<DpsDownloadTask> _activeTasks = new LinkedHashSet<DpsDownloadTask>();
    private boolean _isSubmitted = false;
    private boolean _hasRunStarted = false;
    private boolean _isSucceeded = false;

    /**
     * Raised whenever the runnable is stopped or cancelled, so a run that was stopped knows it and
     * stays silent, even when the interrupt was swallowed by the network layer.
     */
    private volatile int _generation = 0;

    /**
     * Held by a run for its whole transfer, so a run submitted again after a stop never writes the
     * temp file while the stopped one is still finishing.
     */
    private final Object _runLock = new Object();

    public DpsDownloadRunnable(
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
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _downloadManager = downloadManager;
        _downloadFromURL = downloadFromURL;
        _downloadToFile = downloadToFile;
        _downloadDestinationFile = downloadDestinationFile;
        _expectedMD5CheckSum = expectedMD5CheckSum;
        _requestProperties = requestProperties;
        _entity = entity;
        _parentCollection = parentCollection;
        _isThumbnailDownload = isThumbnailDownload;
    }

    /**
     * Returns the destination file, not the temp file: the download manager and its callers key
     * their maps by the destination.
     */
    public File getDownloadToFile()
    {
        return _downloadDestinationFile;
    }

    synchronized void attachTask(DpsDownloadTask task)
    {
        _attachedTasks.add(task);
    }

    /**
     * Once the last task is detached, the runnable is stopped and dropped by the manager.
     */
    void detachTask(DpsDownloadTask task)
    {
        synchronized (this)
        {
            _attachedTasks.remove(task);
            _activeTasks.remove(task);

            if (_attachedTasks.isEmpty())
            {
                stopLocked(true);
            }
            else if (_activeTasks.isEmpty() && _isSubmitted)
            {
                stopLocked(false);
            }
        }
    }

    void start(DpsDownloadTask task)
    {
        activate(task);
    }

    void resume(DpsDownloadTask task)
    {
        activate(task);
    }

    void pause(DpsDownloadTask task)
    {
        boolean wasActive;
        synchronized (this)
        {
            wasActive = _activeTasks.remove(task);

            // Nothing is left to download for, so the transfer stops. The temp file is kept, and a
            // later resume continues from where it ended.
            if (_activeTasks.isEmpty() && _isSubmitted)
            {
                stopLocked(false);
            }
        }

        if (wasActive)
        {
            task.onTaskRunnableDone(DpsDownloadTaskStatus.PAUSED, null);
        }
    }

    void cancel(DpsDownloadTask task)
    {
        boolean wasActive;
        synchronized (this)
        {
            wasActive = _activeTasks.remove(task);

            // Other tasks still downloading keep the transfer going
            if (_activeTasks.isEmpty())
            {
                stopLocked(true);
            }
        }

        if (wasActive)
        {
            task.onTaskRunnableDone(DpsDownloadTaskStatus.CANCELLED, null);
        }
    }

    /**
     * Starts the transfer for the task, unless the file was already downloaded, in which case the
     * task succeeds at once.
     */
    private void activate(DpsDownloadTask task)
    {
        boolean succeeded;
        boolean runStarted = false;
        synchronized (this)
        {
            // A destination deleted since (by a purge) is downloaded again
            _isSucceeded = _isSucceeded && _downloadDestinationFile.exists();
            succeeded = _isSucceeded;

            if (!succeeded)
            {
                _activeTasks.add(task);
                if (!_isSubmitted)
                {
                    _isSubmitted = true;
                    _hasRunStarted = false;
                    _downloadManager.resumeTaskRunnable(this);
                }
                runStarted = _hasRunStarted;
            }
        }

        if (succeeded)
        {
            task.onTaskRunnableDone(DpsDownloadTaskStatus.SUCCEEDED, null);
        }
        else if (runStarted)
        {
            task.onTaskRunnableStarted();
        }
    }

    /**
     * Must be called holding this object's monitor, so that a run ending at the same time sees
     * the new generation.
     */
    private void stopLocked(boolean cancel)
    {
        _generation++;
        _isSubmitted = false;
        _hasRunStarted = false;

        if (cancel)
        {
            _downloadManager.cancelTaskRunnable(this);
        }
        else
        {
            _downloadManager.stopTaskRunnable(this);
        }
    }

    @Override
    public void run()
    {
        final List<DpsDownloadTask> doneTasks;
        final Throwable failure;
        synchronized (_runLock)
        {
            final int generation;
            final List<DpsDownloadTask> startedTasks;
            synchronized (this)
            {
                generation = _generation;
                // A run whose future was cancelled while it waited for the lock does nothing
                if (Thread.currentThread().isInterrupted() || !_isSubmitted)
                {
                    return;
                }
                if (_activeTasks.isEmpty())
                {
                    _isSubmitted = false;
                    return;
                }
                _hasRunStarted = true;
                startedTasks = new ArrayList<DpsDownloadTask>(_activeTasks);
            }

            DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.run(%d) %s", hashCode(), _downloadFromURL);

            for (DpsDownloadTask task : startedTasks)
            {
                task.onTaskRunnableStarted();
            }

            Throwable error = null;
            try
            {
                download(generation);
            }
            catch (Throwable t)
            {
                error = t;
            }
            failure = error;

            synchronized (this)
            {
                // A stopped run reports nothing: its tasks were told when they were paused or
                // cancelled, and tasks resumed since belong to the next run.
                if (generation != _generation)
                {
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable(%d) stopped: %s", hashCode(), _downloadFromURL);
                    return;
                }

                _isSubmitted = false;
                _hasRunStarted = false;
                _isSucceeded = (failure == null);
                doneTasks = new ArrayList<DpsDownloadTask>(_activeTasks);
                _activeTasks.clear();
            }
        }

        if (failure != null)
        {
            onDownloadFailure(failure);
        }

        for (DpsDownloadTask task : doneTasks)
        {
            task.onTaskRunnableDone(failure == null ? DpsDownloadTaskStatus.SUCCEEDED : DpsDownloadTaskStatus.FAILED, failure);
        }
    }

    private void download(int generation) throws IOException, DistributionException
    {
        final String url = _downloadFromURL.toString();

        ensureDirectory(_downloadToFile.getParentFile());

        // A second pass only follows a refused range, and then starts from the beginning
        for (int attempt = 0; ; attempt++)
        {
            final long resumeFrom = _downloadToFile.exists() ? _downloadToFile.length() : 0;

            Map<String, String> headers = new HashMap<String, String>();
            if (_requestProperties != null)
            {
                for (NameValuePair property : _requestProperties)
                {
                    headers.put(property.name, property.value);
                }
            }
            if (resumeFrom > 0)
            {
                headers.put("Range", "bytes=" + resumeFrom + "-");
            }

            EntitlementHelper.TokenResponse tokenResponse = _isThumbnailDownload
                ? _entitlementHelper.performGlideHttpRequest(url, _entity, headers)
                : _entitlementHelper.performBasicHttpRequest(url, _entity, _parentCollection, headers);
            final Response response = tokenResponse.response;
            final ResponseBody body = response.body();

            try
            {
                final int code = response.code();

                // 416: the partial temp file does not fit the file on the server
                if (code == 416 && resumeFrom > 0 && attempt == 0)
                {
                    DpsLog.w(DpsLogCategory.DOWNLOAD, "Range refused, restarting download of %s", url);
                    _fileUtils.deleteFile(_downloadToFile);
                    continue;
                }

                if (!response.isSuccessful() || body == null)
                {
                    throw new DistributionException(
                        code == 404 ? ViewerExceptionCode.NOT_FOUND : ViewerExceptionCode.BAD_RESPONSE,
                        "File download failed. ", null, tokenResponse.requestUrl, code);
                }

                // Only a partial answer continues the temp file; a full one replaces it
                final boolean append = (code == 206 && resumeFrom > 0);
                long downloaded = append ? resumeFrom : 0;
                long total = body.contentLength();
                if (total >= 0)
                {
                    total += downloaded;
                }

                InputStream in = body.byteStream();
                OutputStream out = new BufferedOutputStream(new FileOutputStream(_downloadToFile, append));
                try
                {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    long reported = downloaded;
                    int read;
                    while ((read = in.read(buffer)) != -1)
                    {
                        if (Thread.currentThread().isInterrupted() || generation != _generation)
                        {
                            throw new InterruptedIOException("Download stopped: " + url);
                        }

                        out.write(buffer, 0, read);
                        downloaded += read;

                        if (downloaded - reported >= PROGRESS_STEP_BYTES)
                        {
                            reported = downloaded;
                            reportProgress(downloaded, total);
                        }
                    }
                }
                finally
                {
                    out.close();
                }
                reportProgress(downloaded, total);
            }
            finally
            {
                if (body != null)
                {
                    body.close();
                }
            }

            break;
        }

        if (_expectedMD5CheckSum != null && !isChecksumValid(_downloadToFile, _expectedMD5CheckSum))
        {
            // A corrupt file is not resumed: the next attempt starts over
            _fileUtils.deleteFile(_downloadToFile);
            throw new DistributionException(ViewerExceptionCode.DOWNLOAD_VERIFICATION_FAILED,
                "MD5 checksum mismatch. ", null, url, -1);
        }

        ensureDirectory(_downloadDestinationFile.getParentFile());
        _fileUtils.moveFile(_downloadToFile, _downloadDestinationFile);
    }

    private void reportProgress(long downloaded, long total)
    {
        List<DpsDownloadTask> tasks;
        synchronized (this)
        {
            tasks = new ArrayList<DpsDownloadTask>(_activeTasks);
        }

        for (DpsDownloadTask task : tasks)
        {
            task.onTaskRunnableProgress(downloaded, total);
        }
    }

    private static void ensureDirectory(File directory) throws IOException
    {
        if (directory != null && !directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory())
        {
            throw new IOException("Could not create directory " + directory);
        }
    }

    /**
     * The expected checksum is written as hex, as the delivery service sends it.
     */
    private static boolean isChecksumValid(File file, String expected) throws IOException
    {
        StringBuilder hex = new StringBuilder();
        for (byte b : computeMD5(file))
        {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString().equalsIgnoreCase(expected.trim());
    }

    private static byte[] computeMD5(File file) throws IOException
    {
        MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IOException("MD5 is not available", e);
        }

        InputStream in = new FileInputStream(file);
        try
        {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                digest.update(buffer, 0, read);
            }
        }
        finally
        {
            in.close();
        }
        return digest.digest();
    }

    private void onDownloadFailure(Throwable failure)
    {
        final String entityId = (_entity == null ? null : _entity.getId());
        final String message = "Failed download of " + _downloadFromURL + ": " + failure.getMessage();
        DpsLog.w(DpsLogCategory.DOWNLOAD, failure, "DpsDownloadRunnable(%d) %s", hashCode(), message);

        LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
        payload.requestUrl = _downloadFromURL.toString();

        LoggingService.ClientEventErrorType errorType = null;
        LoggingService.ClientEventUnderlyingReason reason = LoggingService.ClientEventUnderlyingReason.RequestFailed;
        if (failure instanceof DistributionException)
        {
            DistributionException distributionException = (DistributionException) failure;
            if (distributionException.getErrorCode() == ViewerExceptionCode.DOWNLOAD_VERIFICATION_FAILED)
            {
                reason = LoggingService.ClientEventUnderlyingReason.MD5Mismatch;
            }
            else if (distributionException.getResponseCode() > 0)
            {
                errorType = LoggingService.ClientEventErrorType.failureResponse;
                payload.httpStatusCode = Integer.toString(distributionException.getResponseCode());
            }
        }

        _loggingService.createLogBuilder()
            .setEntityId(entityId)
            .setClientEvent(LoggingService.ClientEvent.DownloadError)
            .setClientEventErrorType(errorType)
            .setClientEventUnderlyingReason(reason)
            .setMessage(message)
            .setPayload(payload)
            .send();
    }
}
