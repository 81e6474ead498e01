package com.briviza.services.portfolio.operation.purge;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Purgeable;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

/**
 * Deletes the downloaded files of one purgeable: its folder named by the local storage id under the
 * external cache directory and under the external files directory, the two folders PurgeManager
 * sizes. The purgeable is first marked as purge in progress and persisted, so a purge that a
 * restart cuts short is finished at the next start; once the files are gone the subclass resets
 * what the purgeable knows about its download. A sideloaded root lives elsewhere and is never
 * touched.
 */
public abstract class AbstractPurgeOperation extends Operation<Void> {

    @Inject
    FileUtils _fileUtils;

    private final Purgeable _purgeable;
    private final String _purgeableId;

    /**
     * Bytes deleted so far. Also kept when the purge is cancelled or fails, since PurgeManager
     * subtracts them whatever the final state.
     */
    private volatile long _bytesPurged = 0;

    /**
     * True once the purge-in-progress mark is set and until the purgeable has been reset.
     */
    private boolean _isMarked = false;

    /**
     * State-changing, so the owner hands over its modification key, and cancelable, since
     * PurgeManager cancels a purge whose purgeable gets a blocker.
     */
    protected AbstractPurgeOperation(Purgeable purgeable) {
        super(true);
        _isCancelable = true;
        _purgeable = purgeable;
        _purgeableId = purgeable.getId();
    }

    public Purgeable getPurgeable() {
        return _purgeable;
    }

    /**
     * @return the number of bytes deleted by this operation so far
     */
    public long getBytesPurged() {
        return _bytesPurged;
    }

    @Override
    protected void doWork() throws Throwable {
        checkForInterruption();

        DpsLog.v(DpsLogCategory.FILE_PURGE, "Purging %s %s localStorageId=%s", _purgeable.getClass().getSimpleName(), _purgeableId, _purgeable.getLocalStorageId());

        markPurgeInProgress();
        _isMarked = true;

        String localStorageId = _purgeable.getLocalStorageId();
        File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
        File filesDir = MainApplication.getAppContext().getExternalFilesDir(null);

        // Both folders are derived from the local storage id. Without one there is nothing of this
        // purgeable to delete, and deleting the parent directory itself must never happen.
        if (localStorageId != null && !localStorageId.isEmpty()) {
            checkForInterruption();
            if (cacheDir != null) {
                _bytesPurged += _fileUtils.recursiveDelete(new File(cacheDir, localStorageId), null);
            }

            checkForInterruption();
            if (filesDir != null) {
                _bytesPurged += _fileUtils.recursiveDelete(new File(filesDir, localStorageId), null);
            }
        }

        checkForInterruption();

        onPurged();
        _isMarked = false;

        DpsLog.d(DpsLogCategory.FILE_PURGE, "Purged %s, %d bytes", _purgeableId, _bytesPurged);
    }

    /**
     * A purge stopped after the mark leaves the purgeable's files partly deleted, so it is reset as
     * a completed purge would be; the content is downloaded again when next needed.
     */
    @Override
    protected void cleanUp() {
        if (_isMarked) {
            _isMarked = false;
            try {
                onPurged();
            } catch (Exception e) {
                DpsLog.e(DpsLogCategory.FILE_PURGE, e, "Could not reset %s after an interrupted purge", _purgeableId);
            }
        }
    }

    @Override
    protected String getThreadDescription() {
        return _purgeableId;
    }

    /**
     * Marks the purgeable as purge in progress, with the operation's key, and persists it.
     */
    protected abstract void markPurgeInProgress() throws Exception;

    /**
     * Resets the purgeable to its not-downloaded state, with the operation's key, and persists it.
     */
    protected abstract void onPurged() throws Exception;
}
