package com.briviza.services.portfolio.operation;

import com.briviza.services.portfolio.signal.Signal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

/**
 * Does Not check for whether files are being removed from the bucket
 * while they're being downloaded.  If back-to-back operations need to
 * be run, then they handle the logic of waiting for them to complete
 */
public abstract class OperationBucket extends Operation<OperationProgress> {
	/** Local operation list */
	private final ArrayList<Operation> _pendingOperations = new ArrayList<Operation>();
	
	/** Latch for waiting on contained operations to complete */
	private volatile CountDownLatch _pendingOperationLatch = null;
	
	/** Map of Children Classes listening to the status of the bucket contents */
	private final WeakHashMap<Object, OperationChildItemListener> _listeners = new WeakHashMap<Object, OperationChildItemListener>();

	/**
	 * Interface that contains methods for bucket dependencies
	 */
	public interface OperationBucketItem {
		/**
		 * @return true if the item needs to perform an operation
		 */
		public boolean needsToPerformOperation();
		/**
		 * Submits an operation for the associated object.
		 * @param listener - listener that receives marginal file progress
		 * @throws Exception 
		 */
		public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception;
	}
	
	/** 
	 * Handler that notifies the child item listeners whenever a contained
	 * operation changes state
	 */
	private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
		// Runs on whichever thread dispatches the child's state change and reports that child's
		// current state.
		@Override
		public void onDispatch(Operation<OperationProgress> operation) {
			OperationState state = operation.getState();
			// Listener map access is guarded by its own monitor. WeakHashMap drops entries whose
			// keys are no longer reachable.
			synchronized (_listeners) {
				// Update listeners
				for (OperationChildItemListener listener : _listeners.values()) {
					listener.onOperationChildItemStateChange(operation, state);
				}			
			}
			
		}
	};
	
	/** 
	 * Corresponding removed handler to the state change handler. 
	 * Once we know that we have literally removed the operation
	 * we can safely decrement the latch count
	 */
	private final Signal.Handler<Operation<OperationProgress>> _removedHandler = new Signal.Handler<Operation<OperationProgress>>() {
		@Override
		public void onDispatch(Operation<OperationProgress> operation) {
			// Only finished states count the latch down; other states, as in the direct call
			// during registration, are ignored.
			switch (operation.getState()) {
			case FAILED:
				// One failed child fails the whole bucket and cancels the rest.
				setState(OperationState.FAILED, operation.getThrowable());
				ArrayList<Operation> pendingOperations = null;
				synchronized (OperationBucket.this) {
					// A child finishing during registration reaches here twice; it counts once.
					if (_pendingOperations.remove(operation)) {
						_pendingOperationLatch.countDown();
					}
					operation.getRemovedSignal().remove(_removedHandler);
					// The list is copied under the lock and the children are cancelled outside it,
					// because their removal re-enters this handler.
					pendingOperations = (ArrayList<Operation>)_pendingOperations.clone();
				}
				// Cancel any pending operations
				for (Operation pendingOperation : pendingOperations) {
					pendingOperation.cancel();
				}
				break;
			case COMPLETED:
			case CANCELLED:
				synchronized (OperationBucket.this) {
					if (_pendingOperations.remove(operation)) {
						_pendingOperationLatch.countDown();
					}
					operation.getRemovedSignal().remove(_removedHandler);
				}
				break;
			}
		}
	};
	
	/** Listener used to update progress with the child operation */
	private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener = new FileListDownloadOperation.DownloadTaskProgressListener() {
		@Override
		public void onTaskProgressChanged(Operation<OperationProgress> task, File file, long fileBytesDownloaded) {
			// A null progress starts a new accumulator.
			OperationBucketProgress progress = (OperationBucketProgress) _progress;
			if (progress == null) {
				progress = new OperationBucketProgress();
			}
			progress.updateOperationProgress(task);
			updateProgress(progress);
		}
	};
	
	public OperationBucket() {
		super(false);
		// A bucket can always be paused and cancelled; the calls pass on to its children.
		_isPausable = true;
		_isCancelable = true;
	}
	
	@Override
	public void doWork() throws Throwable {
		try {
			// Check for interruption prior to working against the bucket
			checkForInterruption();
			
			// Get first list of items to use
			OperationBucketItem[] initialItems = getItems();

			// Report progress initially
			final FileListDownloadProgress initialProgress = getInitialDownloadProgress();
			updateProgress(initialProgress);
			
			// Create a list of operations that must be completed
			ArrayList<Operation> operations = new ArrayList<Operation>();
			for (OperationBucketItem item : initialItems) {
				if (item.needsToPerformOperation()) {
					Operation operation = item.submitOperation(_progressListener);
					if (operation != null) {
						operations.add(operation);
					}
				}
			}	
			
			if (operations.isEmpty()) {
				// Returning here skips onOperationSuccess.
				return;	
			}
			
			// To be certain that nothing else thinks this is complete, we synchronize on ourself
			synchronized (this) {
				try {
					// Holding this monitor means no cancel, pause or resume can slip in between
					// this check and child registration. Children that were already submitted are
					// cancelled on the way out.
					checkForInterruption();
				}
				catch (CancellationException e) {
					for (Operation operation : operations) {
						operation.cancel();
					}
					throw e;
				}
					
				// Initialize the latch
				_pendingOperationLatch = new CountDownLatch(operations.size());
				// Cache the operations in a local list
				_pendingOperations.clear();
				for (Operation operation : operations) {
					operation.getStateChangeSignal().add(_stateChangeHandler);
					// Reports each child's current state to listeners right away, without waiting
					// for the next change.
					_stateChangeHandler.onDispatch(operation);
					operation.getRemovedSignal().add(_removedHandler);
					_pendingOperations.add(operation);
					// Children already finished count down now and leave the pending list.
					_removedHandler.onDispatch(operation); // This call may change the latch count if operation should not be started
				}
					
				// Every operation was already finished while registering
				if (_pendingOperations.isEmpty()) {
					// Empty list, so force the latch to finish
					_pendingOperationLatch = new CountDownLatch(0);
				} 
			}
				
			// Dive into the waiter and await for all operations to complete
			try {
		    	// An interrupt returns silently, skipping both success and failure hooks.
		    	_pendingOperationLatch.await();
			}
			catch (InterruptedException e) {
				// Nothing to worry about, don't need to report this exception
				return;
			}
	    	} catch (Throwable e) {
	    		// Any throwable, including a cancel, runs the failure hook before it is rethrown.
	    		onOperationFailure();
	    		throw e;
	    	}
	    	// FAILED is set by the removed handler when a child fails. CANCELLED runs neither
	    	// hook.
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
	 * Method to handle a successful completion of the contained operations
	 */
	protected abstract void onOperationSuccess();

	/**
	 * Method to handle failure of the contained operations
	 */
	protected abstract void onOperationFailure();

	/**
	 * Get method to retrieve any item that is in the contents of subclasses
	 * @return array of items that has each operation bucket item
	 */
	protected abstract OperationBucketItem[] getItems();

	/**
	 * Add operation progress change listener to track the progress of each contained operation
	 * @param listener
	 */
	public void addOperationChildItemListener(Object key, OperationChildItemListener listener) {
		synchronized (_listeners) {
			_listeners.put(key, listener);
		}
		
		List<Operation> pendingOperations;
		
		synchronized (this) {
			// A new listener immediately receives the current state of every pending child.
			pendingOperations = (List<Operation>) _pendingOperations.clone();
		}
		
		for (Operation operation : pendingOperations) {
			listener.onOperationChildItemStateChange(operation, operation.getState());
		}
	}
	
	/**
	 * Remove operation progress change listener
	 * @param key
	 */
	public void removeOperationChildItemListener(Object key) {
		synchronized (_listeners) {
			_listeners.remove(key);
		}
	}
	
	@Override
	public boolean resume() {
		// Block other updates until we resume
		synchronized (this) {
			// Children are resumed while the bucket monitor is held, so registration or cancel
			// can't change the list during the loop.
			if (super.resume()) {
				// For all pending operations
				for (Operation operation : _pendingOperations) {
					operation.resume();
				}
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean cancel() {
		// Block other methods until we cancel
		ArrayList<Operation> pendingOperations = null;
		try {
			synchronized (this) {
				// Children are cancelled after the monitor is released, and over a copy of the
				// list, because each child's removed handler edits _pendingOperations.
				if (super.cancel()) {
					pendingOperations = (ArrayList<Operation>) _pendingOperations.clone();
					return true;
				}
			}
			return false;
		} finally {
			if (pendingOperations != null) {
				for (Operation operation : pendingOperations) {
					operation.cancel();
				}
			}
		}
	}
	
	@Override
	public boolean pause() {
		// Block other update until we pause
		ArrayList<Operation> pendingOperations = null;
		
		try {
			synchronized (this) {
				// Same pattern as cancel: children are paused from a copy once the monitor is
				// released.
				if (super.pause()) {
					pendingOperations = (ArrayList<Operation>) _pendingOperations.clone();
					return true;
				}
			}
			return false;
		} finally {
			if (pendingOperations != null) {
				for (Operation operation : pendingOperations) {
					operation.pause();
				}
			}
		}
	}
	
	/**
	 * Method that retrieves the Operation Bucket's initial progress
	 * @return FileListDownloadProgress object
	 */
	protected abstract FileListDownloadProgress getInitialDownloadProgress();
}
