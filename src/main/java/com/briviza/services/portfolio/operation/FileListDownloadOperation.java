/*
 * Abstract operation that downloads a set of files through DpsDownloadManager and blocks its
 * worker thread until they finish. doWork holds the operation's monitor while the subclass's
 * startDownloads queues files through prepareAndStartDownload. It then sizes a CountDownLatch to
 * the started downloads and waits on it outside the lock. The shared _response callback moves
 * files between the prepared, pending and completed collections and feeds progress. On a failed
 * download it also sets FAILED, pauses the other tasks and interrupts the worker. After the wait,
 * purge bookkeeping runs, and the final state picks the subclass's success or failure hook.
 */
package com.briviza.services.portfolio.operation;

import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.downloadmanager.DpsDownloadManager;
import com.briviza.services.portfolio.downloadmanager.DpsDownloadTask;
import com.briviza.services.portfolio.downloadmanager.DpsDownloadTaskStatus;
import com.briviza.services.portfolio.downloadmanager.IDpsDownloadTaskResponse;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.Entity;
import com.briviza.services.portfolio.model.Purgeable;
import com.briviza.services.portfolio.operation.purge.PurgeManager;
import com.briviza.services.portfolio.utils.FileUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

public abstract class FileListDownloadOperation extends Operation<OperationProgress> {
	
	/**
	 * Tasks created but not yet started, keyed by destination file; a later request for the same
	 * file with start set moves the task to _pendingDownloads.
	 */
	protected final HashMap<File, DpsDownloadTask> _preparedDownloads = new HashMap<File, DpsDownloadTask>();
	/**
	 * Started tasks; the size of this map when doWork builds the latch is the number of successes
	 * the worker waits for.
	 */
	protected final HashMap<File, DpsDownloadTask> _pendingDownloads = new HashMap<File, DpsDownloadTask>();
	/**
	 * Maps each task to the relative link it was created from; the entry is dropped when the task
	 * succeeds.
	 */
	protected final HashMap<DpsDownloadTask, String> _taskToSourceMap = new HashMap<DpsDownloadTask, String>();
    /**
     * Destination files finished during this operation, so a later request for the same file is
     * not queued again.
     */
    private final HashSet<File> _completedDownloads = new HashSet<File>();	
	
	@Inject
	FileUtils _fileUtils;	

	@Inject
	PurgeManager _purgeManager;	

	/**
	 * Read by download callback threads, hence volatile; it is null until doWork creates it.
	 */
	private volatile CountDownLatch _downloadLatch = null;
	/**
	 * Cleared after the first interrupt so that a cancel and a failure do not both interrupt the
	 * same thread.
	 */
	private volatile Thread _workerThread = null;
	
	/**
	 * Set by any progress callback; doWork's finally block uses it to decide whether the purgeable
	 * size needs recomputing.
	 */
	protected boolean _receivedDownloadProgress = false;
	
	/**
	 * Receives the latest byte count per file, both for live downloads and for files found already
	 * on disk.
	 */
	public interface DownloadTaskProgressListener {
		public void onTaskProgressChanged(Operation<OperationProgress> operation, File file, long downloaded);
	}
	
	private final File _rootTempDir;
	private final File _rootDestinationDir;
	private final DpsDownloadManager _downloadManager;

	protected final ThreadUtils _threadUtils;
	protected final BackgroundExecutor _executor;
	protected final SettingsService _settingsService;

	
	private final DownloadTaskProgressListener _progressListener;
	
	public FileListDownloadOperation (boolean isStateChanging, 
										File rootTempDir, File rootDestinationDir, DownloadTaskProgressListener listener, DpsDownloadManager downloadManager,
										ThreadUtils threadUtils, BackgroundExecutor executor, SettingsService settingsService) {
		super(isStateChanging);
		
		_isPausable = true;
		_isCancelable = true;
		
		_rootTempDir = rootTempDir;
		_rootDestinationDir = rootDestinationDir;

		_downloadManager = downloadManager;
		_threadUtils = threadUtils;
		_executor = executor;
		_settingsService = settingsService;
		
		_progressListener = listener;
	}


	@Override
	public void doWork() throws Throwable {
		try {
			// Callbacks that touch the download maps synchronize on this operation, so they wait
			// here until the latch exists and the pending set is final.
			synchronized (this) {
				checkForInterruption();
				
				// Recorded so that cancel or a failed download can interrupt the await below.
				_workerThread = Thread.currentThread();
				
				//-- start the downloads
				startDownloads();

				//-- setup a latch and wait on the latch
				_downloadLatch = new CountDownLatch(_pendingDownloads.size());
				
				// onTaskProgress and prepareAndStartDownload cast _progress to
				// FileListDownloadProgress, so subclasses are expected to build that type here.
				updateProgress(getOperationProgress(_pendingDownloads));
			}

			try {
				// The wait happens outside the lock so that callbacks can enter the monitor. It
				// ends when every file pending at latch creation has succeeded, or when the thread
				// is interrupted.
				_downloadLatch.await();
			} catch (InterruptedException e) {
				//-- interrupted by a cancel or a failed download: the state switch below tells them apart
			}			
			
		} catch (Throwable th) {
			// The failure hook runs and the throwable is rethrown, so the state switch below is
			// skipped on this path.
			onOperationFailure();
			throw th;
		} finally {
			//-- consider only if we downloaded some files, otherwise the purgeable size did not change
			if (_receivedDownloadProgress) {
				_purgeManager.updatePurgeableSize(getPurgeable());
				//-- update the last accessed time only for state changing operations
				if (isStateChanging()) {
					_purgeManager.updateLastAccessedTime(getPurgeable(), _key);
				}
			}
			
			// An IOException failure while available space is below 30000000 is reported to the
			// purge manager as a disk-full condition.
			if (getThrowable() instanceof IOException && _fileUtils.getAvailableSpaceOnSdCard() < 30000000L) {
				_purgeManager.onDiskFullFailure();
			}
		}

		// COMPLETED and ACTIVE both count as success, FAILED runs the failure hook, and any other
		// state, such as a cancellation, calls neither hook.
		switch (getState()) {
			case COMPLETED:
			case ACTIVE:
				onOperationSuccess();
				break;
				
			case FAILED:
				onOperationFailure();
				break;

			default:
				break;
		}
	}

	/**
	 * Supplies the item whose purgeable size and last-accessed time doWork updates.
	 */
	protected abstract Purgeable getPurgeable();
	
	@Override
	public boolean cancel() {
		synchronized (this) {
			if (super.cancel()) {
				// Both prepared and pending tasks are paused rather than released.
				for(DpsDownloadTask task : _preparedDownloads.values()) {
					task.pause();
				}

				for(DpsDownloadTask task : _pendingDownloads.values()) {
					task.pause();
				}
				
				//-- interrupt the worker thread if there is one, otherwise it will continue blocking forever on the internal latch
				if (_workerThread != null) {
					// Without this interrupt the worker would keep waiting on a latch that no
					// paused task will count down.
					_workerThread.interrupt();
					_workerThread = null;
				}
	
				return true;
			}
	
			return false;
		}
	}
	
	@Override
	public boolean pause() {
		synchronized (this) {
			if (super.pause()) {
				// Only pending tasks are paused, since prepared tasks were never started.
				for(DpsDownloadTask task : _pendingDownloads.values()) {
					DpsLog.v(DpsLogCategory.DOWNLOAD, "Pausing download task. file:%s", task.getDownloadToFile());
					task.pause();
				}
				
				return true;
			}
	
			return false;
		}
	}
	
	@Override
	public boolean resume() {
		synchronized (this) {
			if (super.resume()) {
				// Only pending tasks are resumed; prepared tasks wait for a start request through
				// prepareAndStartDownload.
				for(DpsDownloadTask task : _pendingDownloads.values()) {
					DpsLog.v(DpsLogCategory.DOWNLOAD, "Resuming download task. file:%s", task.getDownloadToFile());
					task.resume();
				}
				
				return true;
			}
	
			return false;
		}
	}	
	
	/**
	 * Subclass hook, called after each successful task outside the operation's lock.
	 */
	protected void onDownloadTaskSuccess(DpsDownloadTask task) {
		
	}
	
	/**
	 * The single callback passed to every task this operation creates, so it must handle both
	 * prepared and pending tasks.
	 */
	private final IDpsDownloadTaskResponse _response = new IDpsDownloadTaskResponse() {
		
		@Override
		public void onTaskStarted(DpsDownloadTask task) {
			DpsLog.v(DpsLogCategory.DOWNLOAD, "Started download of file. file:%s", task.getDownloadToFile());
		}
		
		@Override
		public void onTaskProgress(DpsDownloadTask task, long bytesDownloaded, long total) {
			_receivedDownloadProgress = true;
			
			// Skipped until a progress object exists.
			if (_progress != null) {
				((FileListDownloadProgress) _progress).setBytesDownloaded(task.getDownloadToFile(), bytesDownloaded);
				
				updateProgress(_progress);
			}
			
			if (_progressListener != null) {
				_progressListener.onTaskProgressChanged(FileListDownloadOperation.this, task.getDownloadToFile(), bytesDownloaded);
			}
		}
		
		@Override
		public void onTaskDone(DpsDownloadTask task, final DpsDownloadTaskStatus status, Throwable exception) {
			// Set only when a pending task succeeds, so each such task counts the latch down
			// exactly once.
			boolean allDownloadsCompleted = false;
			
			switch (status) {
				case SUCCEEDED:
					DpsLog.v(DpsLogCategory.DOWNLOAD, "Completed download of file: %s", task.getDownloadToFile());

					synchronized (FileListDownloadOperation.this) {
						//-- forget the source of the task
						_taskToSourceMap.remove(task);
						
						final File file = task.getDownloadToFile();

						// Prepared tasks were never counted in the latch, so their success is
						// recorded without counting down.
						if (_preparedDownloads.remove(file) != null) {
							
							//-- add this to completed downloads so we prevent adding it back to downloads later
                            _completedDownloads.add(file);
							
						} else if (_pendingDownloads.remove(file) != null) {
							
							//-- add this to completed downloads so we prevent adding it back to downloads later
							_completedDownloads.add(file);
							
							allDownloadsCompleted = true;
						}
					}
					
					//-- report success
					onDownloadTaskSuccess(task);
					
					break;

				case PAUSED:
					DpsLog.v(DpsLogCategory.DOWNLOAD, "Paused download of file: %s", task.getDownloadToFile());
					break;
					
				case CANCELLED:
					DpsLog.v(DpsLogCategory.DOWNLOAD, "Cancelled download of file: %s", task.getDownloadToFile());
					break;
					
				// The state is set before the lock is taken, so once the worker is interrupted the
				// state switch in doWork sees FAILED.
				case FAILED:
					DpsLog.w(DpsLogCategory.DOWNLOAD, "Failed download of file: %s", task.getDownloadToFile());

					//-- set the state of the operation as failed
					setState(OperationState.FAILED, exception);
					
					//-- remove the failed task and pause all other tasks
					synchronized (FileListDownloadOperation.this) {
						final File file = task.getDownloadToFile();					
					
						// The failed file is dropped from whichever map holds it, so the pause
						// loops below skip it.
						if (_preparedDownloads.remove(file) == null) {
							_pendingDownloads.remove(file);
						}

						for(DpsDownloadTask otherTask : _preparedDownloads.values()) {
							otherTask.pause();
						}

						for(DpsDownloadTask otherTask : _pendingDownloads.values()) {
							otherTask.pause();
						}						
						
						//-- need to interrupt the worker thread to exit the download phase
						if (_workerThread != null) {
							// Ends the await in doWork so the operation can finish as failed.
							_workerThread.interrupt();
							_workerThread = null;
						}
					}
					
					break;
					
				default:
					break;
			}

			// Only terminal statuses release the task; a PAUSED task keeps its resources so it can
			// resume.
			switch (status) {
				case SUCCEEDED:
				case CANCELLED:
				case FAILED:
					
					//-- the task is now inactive
					task.release();
					
					break;

				default:
					break;
			}
			
			if (allDownloadsCompleted &&
					_downloadLatch != null) {
				_downloadLatch.countDown();
			}
		}
	};

	protected abstract OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> downloads);
	
	protected abstract void startDownloads() throws Exception;
	
	protected abstract boolean shouldDownload(String downloadLink);

	protected abstract void onOperationSuccess() throws Throwable;

	protected abstract void onOperationFailure();	
	
	/**
	 * Filters links through shouldDownload and builds the full URL from the manifest URL with
	 * SettingsService. It then delegates using the operation's own temp and destination roots, and
	 * returns null when the link is skipped.
	 */
	protected final DpsDownloadTask prepareAndStartDownload(String manifestDownloadUrl, String downloadLink, String fileMd5, final boolean start, Entity entity, Collection parentCollection, boolean isThumbnail) throws IOException {
		if (shouldDownload(downloadLink)) {
			final String fullDownloadUrl = _settingsService.createDeliveryUrl(manifestDownloadUrl, downloadLink);
			return prepareAndStartDownload(fullDownloadUrl, _rootTempDir, _rootDestinationDir, downloadLink, fileMd5, start, entity, parentCollection, isThumbnail);
		}
		
		return null;
	}

	/**
	 * Returns the new or moved task. It returns null when the link is null, escapes either root,
	 * already exists on disk, or is already pending or completed. It also returns null when an
	 * already prepared task is requested again without start. Example: a first call with
	 * start=false prepares the task; a second call with start=true moves it to pending, starts it
	 * and returns it.
	 */
	protected final DpsDownloadTask prepareAndStartDownload(String fullDownloadUrl, File rootDirectory, File destinationRootDirectory, String linkRelativePath, String fileMd5, final boolean start, Entity entity, Collection parentCollection, boolean isThumbnail) throws MalformedURLException {
		
		if (linkRelativePath == null) {
			return null;
		}
		
		//-- where should we copy this file to
		final File destinationFile = new File(destinationRootDirectory, linkRelativePath);
		
		//-- the link must resolve to a location within both the temp and the destination directories
		if (!isInsideDirectory(destinationRootDirectory, destinationFile) ||
				!isInsideDirectory(rootDirectory, new File(rootDirectory, linkRelativePath))) {
			// A link such as "../x" canonicalizes outside the root and is rejected here.
			DpsLog.w(DpsLogCategory.DOWNLOAD, "Not downloading file. Path is outside of the download directory: %s", linkRelativePath);
			return null;
		}
		
        //-- if the file already exists, don't download it again
        if (destinationFile.exists()) {
            DpsLog.v(DpsLogCategory.DOWNLOAD, "Not downloading file. File exists: %s", linkRelativePath);
            
            // The whole existing file size is reported as downloaded.
            long fileSize = destinationFile.length();
            
            //-- set as complete so that progress is properly aggregated
            if (_progress != null) {
				((FileListDownloadProgress) _progress).setBytesDownloaded(destinationFile, fileSize);
				
				updateProgress(_progress);
			}
			
			if (_progressListener != null) {
				_progressListener.onTaskProgressChanged(FileListDownloadOperation.this, destinationFile, fileSize);
			}            

			return null;
        }			
		
		synchronized (this) {
			// An already prepared file is reused rather than creating a second task for it.
			if (_preparedDownloads.containsKey(destinationFile)) {
				DpsDownloadTask task = null;
				
				if (start) {
					task = _preparedDownloads.get(destinationFile);
					
					_pendingDownloads.put(destinationFile, task);
					_preparedDownloads.remove(destinationFile);
					
					task.start();
				}
				
				return task;
			} else if (!_pendingDownloads.containsKey(destinationFile) &&
					!_completedDownloads.contains(destinationFile)) {			
	
				//-- prepare the download file url
				final URL downloadFileUrl = new URL(fullDownloadUrl);
				
				//-- form the temp directory file
				final File rootTempDirectoryFile = new File(rootDirectory, linkRelativePath);
				
				
				DpsLog.v(DpsLogCategory.DOWNLOAD, "Requesting download of file: %s", linkRelativePath);

				// The task downloads into the temp root and targets the destination file. It
				// reports through _response, which drives the map updates and the latch.
				final DpsDownloadTask downloadTask = _downloadManager.createDownload(downloadFileUrl, rootTempDirectoryFile, destinationFile, fileMd5, null, entity, parentCollection, isThumbnail, _response);
				_taskToSourceMap.put(downloadTask, linkRelativePath);
				
				if (start) {
					_pendingDownloads.put(destinationFile, downloadTask);
					downloadTask.start();
				} else {
					_preparedDownloads.put(destinationFile, downloadTask);
				}
				
				return downloadTask;
			} else {
				// Covers files already pending or already completed in this operation.
				DpsLog.v(DpsLogCategory.DOWNLOAD, "Not downloading file. File was already added to download queue or downloaded: %s", linkRelativePath);
			}
			
			return null;
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, and a null directory means the current
	 * working directory. The appended separator keeps "/a/dl" from matching "/a/dl2/f". The
	 * directory itself, or any IOException, yields false.
	 */
	private static boolean isInsideDirectory(File directory, File file) {
		try {
			final String directoryPath = (directory == null ? new File("") : directory).getCanonicalPath();
			final String filePath = file.getCanonicalPath();
			final String prefix = directoryPath.endsWith(File.separator) ? directoryPath : directoryPath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
}
