package com.briviza.services.portfolio.operation;

import com.briviza.services.portfolio.ViewerExceptionCode;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.operation.exceptions.OperationException;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.ModificationKey;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.CalledFromWrongThreadException;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Base class that represents a thread of work that is outside the context of the
 * normal flow of code execution. Eases the implementation of features that are
 * more complex and often asynchronous. Features include Thread Pool
 * Registration, Summarized Logging, Exception Handling, Cancellation,
 * Interruption, Status Reporting, Signal Reporting, Progress Reporting
 * 
 */
public abstract class Operation<T> implements Runnable {
	/**
	 * Injected after construction, so these stay null until injection runs; postConstruct needs
	 * the signal factory and operation manager already set.
	 */
	@Inject protected OperationManager _operationManager = null;
	@Inject SignalFactory _signalFactory = null;
    @Inject BackgroundExecutor _executor = null;
    @Inject ThreadUtils _threadUtils = null;
	
	/** Private Members */
    private CountDownLatch _operationLatch = new CountDownLatch(1);
    /**
     * Signals stay null until postConstruct runs.
     */
    private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;
    private SignalFactory.SignalImpl<Operation<T>> _removedSignal;
    private SignalFactory.SignalImpl<Operation<T>> _progressSignal;
    private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;
    
    /** Protected Members */
    protected OperationOwner _owner;
    /**
     * Set by start and cleared by triggerCompletion, so true means submitted and not yet
     * completed; resume uses false to decide whether to start a new run.
     */
    protected AtomicBoolean _started = new AtomicBoolean(false);
    
    /** ID Members */
    private String _id = null; // User Provided ID String for Identification of this operation 
    /**
     * Each group of fields has its own lock, so reading the id, throwable or progress never waits
     * on a state change.
     */
    protected final Object _idLock = new Object();
    
    /** State Members */
    private Object _stateLock = new Object();
    /**
     * run moves this from INITIALIZED to ACTIVE; pause or cancel before run makes that move fail.
     */
    private OperationState _state = OperationState.INITIALIZED;
    
    /** Throwable Members */
    private Throwable _throwable = null;
    protected final Object _throwableLock = new Object();
    
    /** Progress Members */
    protected T _progress = null;
    protected final Object _progressLock = new Object();
    
    /** Capability Members */
	protected boolean _isCancelable = false;
	/**
	 * pause returns false unless a subclass sets _isPausable, and cancel does nothing unless it
	 * sets _isCancelable.
	 */
	protected boolean _isPausable = false;
	protected boolean _isDeterminate = false;
    
    protected ModificationKey _key = null;
	
    /** Is the Operation a state-changing one */
    private final boolean _isStateChanging;

    /**
     * Constructor
     */
    protected Operation(boolean isStateChanging) {
        // Flag to tell if this operation modifies the db in some state-changing way
        _isStateChanging = isStateChanging;
    }

    /**
     * This needs to be called post construction. In it, the operation registers with
     * the operation manager.
     */
    public void postConstruct() {
    	// Construct signals with dispatch barebones
		_workDoneSignal = _signalFactory.createSignal();
		// All four signals are created before registration, so once the manager knows this
		// operation its signal getters return non-null values.
		_removedSignal=  _signalFactory.createSignal();
    	_progressSignal = _signalFactory.createSignal();
    	_stateChangeSignal = _signalFactory.createSignal();
    	
    	// Now that we can be identified via get, we register ourself
        _operationManager.registerOperation(this);
    }
    
    /**
     * Sets the owner for the operation
     * @param owner
     * @param waitForPreviousOwnerRemoval - Only use this parameter if you are setting the owner from a background thread.<br>
     * If you do, and there's an outstanding state-changing operation, you'll block until it's done<br>
     * If there isn't one, then you'll block until we have successfully set the operation owner.<br>
     * ONLY SET THIS from non-main threads, because it is a blocking call. 
     */
	public void setOwner(OperationOwner owner, boolean waitForPreviousOwnerRemoval) {
		// A null owner is ignored and the previous owner is kept.
		if (owner != null) {
			_owner = owner;
			if (waitForPreviousOwnerRemoval) {
				// Make certain we aren't called by the main thread when we want to block
				// Calling this with true from the main thread greatly endangers application stability.  Need to prevent.
				if (_threadUtils.isMainThread()) {
					// The wait below blocks for as long as another state-changing operation runs.
					throw new CalledFromWrongThreadException("Do not call setOwner from the main thread. It is a blocking call.");
				}
				
				// Lock the resource
				// Pause while this is running....
				while(true) {
					// The lookup and the registration happen under the owner's monitor, so two
					// callers synchronizing on the same owner can't both register while one is
					// pending.
					Operation<?> stateChangingOperation = null;
					synchronized (_owner) {
						stateChangingOperation = _owner.getCurrentStateChangingOperation(); 
						if (stateChangingOperation == null) {
							_owner.registerOperation(this);
						}									
					}
					
					// Outside of the synchronized block.  We don't change the stateChangingOperation variable, 
					// even though we wait for completion, we don't change the ref to it.  The blocking 
					// thread that modified the intermediate variable, upon completion of the loop, will
					// have it null when we exit the method.  If it isn't null, we'll keep looping
					if (stateChangingOperation != null) {
						try {							
							DpsLog.d(DpsLogCategory.OPERATIONS, "%s waiting for completion of operation %s", this, stateChangingOperation);
							// Exceptions here are swallowed and the loop checks again. An
							// interrupt therefore doesn't end the wait; it only causes one more
							// pass.
							stateChangingOperation.waitForCompletion();
						} catch (OperationException oe) {
							// No need to bother the app
						} catch (InterruptedException ie) {
							// Nothing to do
						}
					} else {
						// Exit the loop
						break;
					}
				}
			} else { // If we aren't waiting for old owner, we just set it
				// Registers at once, even while a state-changing operation is running.
				_owner.registerOperation(this);
			}
		}
	}
	
	/**
	 * @see setOwner
	 * Assumes that we shouldn't block
	 * @param owner
	 */
	public void setOwner(OperationOwner owner) {
		setOwner(owner, false);
	}
	
	/**
	 * Spawn a thread
	 * @throws DoubleStartException 
	 */
	public void start(Executor executor) throws DoubleStartException{	
		// Make sure we don't start this operation twice
		if (!_started.getAndSet(true)){ 
			// getAndSet checks and marks in one atomic step, so two concurrent start calls can't
			// both submit this operation.
			executor.execute(this);
		}
		else {
			// Also thrown while a previous run is still going, because _started is cleared only in
			// triggerCompletion.
			throw new DoubleStartException("An Operation can't be started more than once");
		}
	}
	
	/**
	 * Default start call to start the operation with the default executor
	 * @throws DoubleStartException 
	 */
	public void start() throws DoubleStartException {
		start(_executor);
	}
	
	/**
	 * Called from within the Executor, this performs the base pre/post work
	 */
	@Override
	public void run(){
    	// The pool thread's name is saved so it can be restored after the work ends.
    	Thread currentThread = Thread.currentThread();
    	String threadPoolName = currentThread.getName();
		
        // Change thread name to what we want it to be so that it will help
        // with debugging
        String description = getThreadDescription();
        
        if (description == null) {
            // For example, a class DownloadOp with hash code 1a2b3c gives the name
            // "DownloadOp@1a2b3c".
            currentThread.setName(this.getClass().getSimpleName() + "@" + Integer.toHexString(this.hashCode()));
        }
        else {
            currentThread.setName(this.getClass().getSimpleName() + "@" + description);
        }

		// We've kicked off the operation, so this flag should now be true
		_started.set(true);
	
		// resume sets ACTIVE before it starts a run, so the move below then fails and
		// checkForInterruption finds nothing to do.
		try {				
			// Set the state from initialized to active (if some other state exists, then
			// we'll check for interruption, knowing that the state must change back
			// to Active before we call it again.
			if (!compareAndSetState(OperationState.INITIALIZED, OperationState.ACTIVE)) {
				// Blocks here if paused before running. If cancelled before running, this throws,
				// so doWork never runs.
				checkForInterruption();
			}
			
			// Do the work which is defined by derived classes
			doWork();
			
			// Set to complete. (A user may have set canceled before now, so we have to respect that)				
            if(!compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED)) {
                // The operation failed to move from Active to Completed - we have to check why
                // Calling this will throw any exception that may have occurred, because a user
                // has either paused or canceled us
                checkForInterruption();
                
                // now see if we do in fact need to change our status from active to completed
                compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED);
            }
		}
		catch (CancellationException e) {
			// On Cancel, set the state (cleanup is called already in the interruption check)
			// A pause stays PAUSED so that resume can start the operation again
			if (!(e instanceof PausedException)) {
				setState(OperationState.CANCELLED);
			}
		} catch (Throwable e) {
			// On Standard Exception, report, some cleanup, then set as failed
			DpsLog.e(DpsLogCategory.OPERATIONS, e);
			// The throwable is stored before the state becomes FAILED, so code that sees FAILED
			// can also read it.
			synchronized (_throwableLock) {
				_throwable = e;
			}
			setState(OperationState.FAILED);
			// Cancellation already ran cleanUp inside checkForInterruption. Failure runs it here,
			// after the state is set.
			cleanUp();
		}

		// Reached on success, cancel and failure alike, so waiters on the latch are always
		// released once run returns.
		try {
			// Trigger that the completion has happened
			triggerCompletion();
		}
		catch (OperationException e) {
			// Log the problem, but it shouldn't affect the user
			DpsLog.e(DpsLogCategory.OPERATIONS, e);
		}

        // Reset thread name so that the thread pool facilities will work properly
        currentThread.setName(threadPoolName);
	}
	
	/**
	 * Singals that we've completed into the framework and cleans up everything
	 * @throws OperationException 
	 */
	protected void triggerCompletion() throws OperationException {
		// Clear the started flag
		if (_started.getAndSet(false)) {
			// Let clients know that the work is finished
			_workDoneSignal.dispatch(this);
		}
		
		// Check the latch count so we don't double release
		if (_operationLatch.getCount() == 0) {
			// Only this method counts the latch down, so a zero count means completion already
			// ran. resume installs a fresh latch before a restart.
			throw new OperationException(ViewerExceptionCode.DOUBLE_COMPLETION, "triggerCompletion has already been called!");
		}
		
		// Remove the completed operation from the owner and manager
		_owner.operationComplete(this);
		// _owner is dereferenced, so setOwner must have been called with a non-null owner first.
		// The latch opens only after owner and manager have both been told.
		_operationManager.operationComplete(this);
			
				// Dispatch that removed has occurred
		_removedSignal.dispatch(this);
			
			// Release the semaphore so that the original thread can continue
		_operationLatch.countDown();
	}
   
	/**
	 * Defines what the Thread name should be 
	 */
	protected String getThreadDescription() {
	    // Null makes run name the thread with the class name and hash code.
	    return null;
	}
	
	/**
	 * Checks if the thread was paused or cancelled and does the expected thing in either case
     * If an exception occurs, then the implementing class should do some cleanup based on the exception type
     * @param throwOnPause
     * @throws CancellationException
 	 * @throws InterruptedException 
     */
protected synchronized void checkForInterruption(boolean throwOnPause)
    throws InterruptedException {
    // The method is synchronized on this because waitForResume calls wait(), which needs this
    // monitor; resume and cancel call notifyAll under it.
    if(wasInterrupted()) {
        // If it is paused, we wait...
        if (isPaused()) { // We don't want to use wasInterrupted because we don't want to wait if the op is just cancelled
        	try {
        	    // Delegate throw if throwOnPause == true
        		if(throwOnPause) {
        			// PausedException extends CancellationException, so run catches it as a cancel
        			// but leaves the state PAUSED for resume.
        			throw new PausedException();
        		}
        		else {
        			// Returns once resumed. Throws InterruptedException if cancelled while
        			// waiting.
        			waitForResume();
        		}
        	}
        	catch (InterruptedException e) {
        		// This happens if cancel happens while we're waiting after a pause
        		if (isCancelled()) {
        			// Cancel during a pause ends the work the same way as a cancel seen directly.
        			cleanUp();
        			throw new CancellationException();
        		}
        		else{
        			// throw the exception if it's not PAUSED or CANCELLED
            		throw e;
            	}
        	}
        }
        else if (isCancelled()) { // If it is cancelled, we just throw the exception
        	cleanUp();
       		throw new CancellationException();
        }
    }
}/**
     * Checks for interruptions and does the expected thing
     */
    protected void checkForInterruption()
    throws InterruptedException {
        // The default waits out a pause instead of throwing.
        checkForInterruption(false);
    }

	/**
	 * Convenience function to handle multi-state logic.<br>
	 * 
	 * @return true if the state is PAUSED or CANCELLED
	 */
	protected boolean wasInterrupted() {
	    synchronized (_stateLock) {
		    return (_state == OperationState.PAUSED ||
	                _state == OperationState.CANCELLED);
	    }
	}
	
	/**
	 * If the thread is Paused, it will wait until being resumed.<br>
	 * If during this time, the thread is cancelled, it will throw an exception.<br>
	 * This method is typically called on cancelable operations with large amounts of
	 * implied work that can happen in the overridden run method.  If the amount of
	 * work can be quantified, then the overridden doWork method makes more sense
	 * @throws InterruptedException 
	 */
	protected void waitForResume() throws InterruptedException {
	    // When paused, we will wait until it is no longer paused
		while(getState() == OperationState.PAUSED) {
			// The caller must hold this monitor; the only call here is from the synchronized
			// checkForInterruption. The loop waits again after a wakeup that leaves the state
			// PAUSED.
			wait();
			
			// Because we break out of the wait state in PAUSED (or cancel), we need to 
			// Check for cancellation
			synchronized (_stateLock) {
				// cancel wakes this thread with notifyAll, so the state is checked after every
				// wakeup.
				if (_state == OperationState.CANCELLED) {
					throw new InterruptedException("Operation was halted via cancel");
				}
			}
		}
	}

	/**
	 * Code to be performed as a part of the operation
	 * Must be overridden to perform the desired operation
	 * Can throw interruption exceptions if a cancel occurs
	 * @throws Throwable 
	 */
	protected abstract void doWork() throws Throwable;	
	
	/**
	 * Method to perform any necessary cleanup upon failure/cancel
	 * Can be overridden.
	 */
	protected void cleanUp() {
		// Default Empty
	}
    
	/**
	 * Common Operation function that performs a compare and set operation on the state of this operation
	 * @param compareTo - the state we expect to be in
	 * @param newState - the state to transition to
	 * @return true if the state matched and was changed, false otherwise
	 */
    public boolean compareAndSetState(OperationState compareTo, OperationState newState) {
    	boolean ret = false;
        // The check and the set share one hold of _stateLock; setState takes the same lock again,
        // which Java allows for the same thread.
        synchronized (_stateLock) {
            if (_state.equals(compareTo)) {
            	// Update _state and fire events
                setState(newState);
                ret = true;
            } 
        }
        return ret;
    }
  
	/**
	 *  Common Operation function that performs a pause operation.
	 *  If the operation is Not PAUSABLE - this function has no effect
	 *  If the operation is PAUSED - this function has no effect
	 * @return true if the operation was instructed to pause, false if no operation was taken
	 */
	public boolean pause() {
		boolean ret = true;
		synchronized (_stateLock) {
			// Pausing twice returns true without firing another state change.
			if (_state.equals(OperationState.PAUSED)) {
				return true;
			}
			
			// update the state to Paused in order to report progress
			if (_isPausable && (_state.equals(OperationState.ACTIVE) || _state.equals(OperationState.INITIALIZED))) {
				setState(OperationState.PAUSED);
			}
			else {
				// We couldn't pause
				ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * Common Operation function that performs a resume operation.
	 * If the operation is ACTIVE - this function has no effect
	 * If the operation is COMPLETE - this function should not work (that is, it will assume that it should not proceed)
	 * If the operation is CANCELLED - this function should not work (and report it accordingly)
	 * @return true if the operation was instructed to resume, false if no operation was taken
	 */
	public boolean resume() {
		boolean ret = false;
		// Synchronized to avoid race conditions with wasInterrupted()
		synchronized (this) {
			synchronized (_stateLock) {
				if (_state.equals(OperationState.ACTIVE)) {
					return true;
				} else if (_state.equals(OperationState.PAUSED)) {
					// Set state to running and wake up the thread
					setState(OperationState.ACTIVE);
					// Wakes the worker blocked in waitForResume.
					this.notifyAll();
					ret = true;
				} else if (isDone()){
					DpsLog.w(DpsLogCategory.OPERATIONS, "Attempting to resume an Operation that is %s: %s", _state.toString(), toString());
					return ret;
				}  
			}
		}
		// We restart the thread outside of the synchronized block that wraps the run state logic 
		// so that the thread won't pause through the interruption check as soon as it restarts
		// IF THEY HAVEN'T STARTED - we need to start them (doing this outside of the above
		// if/else preserves the logic for the set methods
		if (!_started.get()) {
			// Reached when no run is in progress and the state was neither ACTIVE nor done, such
			// as an operation paused before it was ever started.
			try {
				setState(OperationState.ACTIVE);
				_throwable = null;
				// A released latch is replaced so waitForCompletion blocks again for the new run.
				if (_operationLatch.getCount() == 0) {
					_operationLatch = new CountDownLatch(1);
				}
				start(_executor);
				ret = true;
			} catch (DoubleStartException e) {
				// Another thread can start the operation between the check above and this call.
				DpsLog.w(DpsLogCategory.OPERATIONS, e, "Tried to start this operation [%s], but it was already started.",this);
			}
		}
		return ret;
	}	
	
	/**
	 * Common Operation function that performs a cancel operation.
	 * If the operation is Not CANCELABLE - this function has no effect
	 * If the operation is COMPLETE - this function has no effect
	 * If the operation is INITIALIZED and CANCELABLE - this function cancels and sets this as Completed to the manager and pool
	 * If the operation ACTIVE or PAUSED and CANCELABLE - this function cancels
	 * @return true if the operation was instructed to cancel, false if no operation was taken
	 */
	public boolean cancel() {
		boolean ret = false;
		// Non-cancelable operations return false and keep their state.
		if (_isCancelable) { 
			synchronized(_stateLock) { 
				// Don't set the completed operation to a canceled state
				if (isDone()) {
					return ret;
				}
				// Update the state to cancelled
				setState(OperationState.CANCELLED);
				ret = true;
			}
			// Clean up for operations that haven't started
			if (!_started.get()) {
				cleanUp();
				// Trigger completion from a cancelled operation
				if (_operationLatch.getCount() > 0) {
					try {
						triggerCompletion();
					} catch (OperationException e) {
						// Log the problem, but it shouldn't affect the user
						DpsLog.e(DpsLogCategory.OPERATIONS, e);
					}
				}
			}
			else { // If we are running, we have to notify the thread in case we are paused (waiting())
				// Synchronized to avoid race conditions with wasInterrupted()
				synchronized (this) {
					// A running worker sees CANCELLED at its next interruption check; this wakes
					// it if it is waiting in a pause.
					this.notifyAll();
				}
			}
		}
        return ret;
	}

	/**
	 * Get method that returns the user-defined Id of the operation
	 * @return id of the operation
	 */
	public String getId() {
		synchronized (_idLock) {
			return _id;
		}
	}

	/**
	 * Set method that can be used to assign a string as an identifier
	 * (does not have to be unique, or even assigned)
	 * @param value
	 */
	public void setId(String value) {
		synchronized (_idLock) {
			_id = value;
		}
	}

	/**
	 * Get method for returning the state of the thread
	 * @return thread-safe method 
	 */
	public OperationState getState() {
        synchronized(_stateLock) {
            return _state;
        }
	}

    /**
     * Thread-safe way to Set method for changing the state of the thread<br>
     * OperationState:COMPLETED must be set via this method in order to insure<br>
     * all waiters that an thread has completed that they expect without 
     * an InterruptedException being thrown.<br>
     * If there was an exception with this state, then use the method that accepts a throwable.<br>
     * Will only dispatch if it Is Changing the state.
     * @param newState
     * @return the old state
     */
      protected OperationState setState(OperationState newState) {
    	synchronized (_stateLock) {
    		OperationState oldState = _state;
        
	    	// Only a real change fires the signal. Dispatch runs on the executor, so a listener
	    	// may read a newer state than the one that triggered it.
	    	if (!_state.equals(newState)) {
	            _state = newState;
	            // Dispatch thread safe
	            _executor.execute(new Runnable() {
					@Override
					public void run() {
						// Covers state changes made before postConstruct has created the signal.
						if(_stateChangeSignal != null) {
							_stateChangeSignal.dispatch(Operation.this);
						}
					}
				}); 
	        }
	    	
	    	return oldState;
        }
      }

    /**
     * Sets the state of the operation, along with a throwable exception which is set to err<br>
     * If no exception is required, please use the setState method that does not take a throwable
     * @param newState
     * @param err
     * @return old state
     */
    protected OperationState setState(OperationState newState, Throwable err) {
    	// The throwable is written before the state so listeners of the new state can read it.
    	synchronized(_throwableLock) {
    		_throwable = err;
		}
    	return setState(newState);
	}

	/**
	 * Convenience method to allow quick and convenient checking of the state
	 * @return true if the current state of the operation is active
	 */
	public boolean isActive() {
		return (getState() == OperationState.ACTIVE);
	}

	/**
	 * Convenience method to allow quick and convenient checking of the state
	 * @return true if the current state of the operation is cancelled
	 */
	public boolean isCancelled() {
		return (getState() == OperationState.CANCELLED);
	}

	/**
	 * Convenience method to allow quick and convenient checking of the state
	 * @return true if the current state of the operation is paused
	 */
	public boolean isPaused() {
		return (getState() == OperationState.PAUSED);
	}
    
    /**
     * @return true if the current state of the operation is COMPLETED or a later state
     */
    public boolean isDone() {
        // Relies on enum declaration order: COMPLETED and every constant declared after it count
        // as done.
        return (getState().compareTo(OperationState.COMPLETED) >= 0);
    }

    /**
     * Progress Getter for this operation
     * @return progress (may be null if no progress has been assigned/updated)
     */
    public T getProgress() {
        synchronized (_progressLock) {
            return _progress;
        }
    }

    /**
     * Throwable Getter where the throwable could be null if the state is not failed<br>
     * If the state is failed, then a throwable can be found in this method.
     * @return throwable 
     */
	public Throwable getThrowable() {
		synchronized (_throwableLock) {
			return _throwable;
		}
	}

    /**
     * @return true if the operation is meant to change state - false if it is not (could be pattern-destructive)
     */
	public boolean isStateChanging() {
		return _isStateChanging;
	}
	
	/**
	 * Thread blocking method to force waiting for the operation to finish.
	 * @throws InterruptedException 
	 */
	public void waitForCompletion() throws OperationException, InterruptedException {
        // Returns at once if completion already ran and no restart has replaced the latch.
        _operationLatch.await();
	}

	/**
	 * Signal indicating that the work has been complete but some cleanup may be occurring
	 * @return _workDoneSignal
	 */
	public Signal<Operation<T>> getWorkDoneSignal() {
		return _workDoneSignal;
	}

	/**
	 * Signal for state changes in case of listeners that need to be notified
	 * @return the _stateChangeSignal
	 */
	public Signal<Operation<T>> getStateChangeSignal() {
		return _stateChangeSignal;
	}    
    
	/**
	 * Signal for when the operation is about to be removed.
	 * @return _removedSignal
	 */
	public Signal<Operation<T>> getRemovedSignal() {
		return _removedSignal;
	}

	/**
	 * Signal for the progress in case of listeners that need to be notified
	 * @return the _progressSignal
	 */
	public Signal<Operation<T>> getProgressSignal() {
		return _progressSignal;
	}
    
	/**
	 * Progress Setter for this operation
	 * This setter should be used before dispatch so that listeners can see all information
	 * @param progress
	 */
	protected void setProgress(T progress) {
		synchronized (_progressLock) {
			_progress = progress;
		}
	}
	
	/**
	 * Sets the progress and dispatches the progressSignal through the executor
	 * @param progress
	 */
	protected void updateProgress(T progress) {
		// The progress value and the dispatch request are made under one lock hold; the listener
		// reads getProgress later and may see a newer value.
		synchronized (_progressLock) {
			setProgress(progress);
			// Update all the listeners by dispatching through the executor
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					// Covers progress updates made before postConstruct.
					if(_progressSignal != null) {
						_progressSignal.dispatch(Operation.this);
					}
				}
			}); 
		}
	}

    /**
     * Provide a key for the Operation to use during its completion
     */
    public void provideKey(ModificationKey key) {
    	_key = key;
    }
	
	
	/**
     * Exception class that allows client classes to be notified when 
     * a thread was attempted to be started a second time.
     */
    public static class DoubleStartException extends Exception {
        private static final long serialVersionUID = 8758051277016709586L;
        
        public DoubleStartException (String detailMessage) {
        	super(detailMessage);
        }
    }
    	
    
	/**
	 * Special CancellationException that signals the operation was paused
	 *
	 */
	public static class PausedException extends CancellationException {
		private static final long serialVersionUID = 1L;
		
		public PausedException() {
			super();
		}
	}
    
}
