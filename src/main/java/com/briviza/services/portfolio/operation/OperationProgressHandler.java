package com.briviza.services.portfolio.operation;

import com.briviza.services.portfolio.signal.Signal;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An abstract progress handling class.
 * 
 * Updates to the progress arrive asynchronously and will not necessarily be reported on the
 * specified platform thread. Instead, the abstract method can be overridden in order to trigger a
 * progress update using any necessary platform code.
 */
public abstract class OperationProgressHandler implements Signal.Handler<Operation<OperationProgress>>
{
    /**
     * A call to set progress. It will be given a value between 0 and 1. A value smaller than 0 means
     * that the progress is indeterminable.
     */
    protected abstract void setProgress(float progress);

    /**
     * Returns a boolean indicating if the progress is determinate or not.
     */
    protected boolean isDeterminate()
    {
        return true;
    }

    /**
     * A call used to retrieve the operation that this handler tracks.
     */
    protected abstract Operation<OperationProgress> getOperation();

    /**
     * Post a runnable to the main Thread.
     */
    protected abstract void postRunnable(final Runnable runnable);

    /**
     * Flag used to ensure that only a single runnable is ever enqueued with the main thread for
     * operation progress updates that arrive at a greater rate then the main thread can handle. It
     * just serves the purpose of avoiding over-filling the main thread queue.
     */
    private final AtomicBoolean _needsProgressUpdate = new AtomicBoolean(false);

    /** A runnable to handle progress update. Only posted to the UI thread. */
    private final Runnable _updateProgressRunnable = new Runnable()
    {
        @Override
        synchronized public void run()
        {
            // The flag is cleared before progress is read. An update arriving during this run
            // posts a new runnable instead of being lost.
            if (_needsProgressUpdate.getAndSet(false))
            {
                Operation<OperationProgress> operation = getOperation();

                if (operation != null)
                {
                    float progress;

                    // A completed determinate operation shows 1 even if its last reported progress
                    // was lower.
                    if ((operation.getState() == OperationState.COMPLETED) && (isDeterminate()))
                    {
                        progress = 1f;
                    }
                    else if (operation.isActive())
                    {
                        OperationProgress o = operation.getProgress();
                        if (o == null)
                        {
                            progress = -1f;
                        }
                        else
                        {
                            progress = (float) o.getProgressPercent();
                        }
                    }
                    else
                    {
                        progress = -1;
                    }

                    // Negative values never reach setProgress. An unknown or inactive state leaves
                    // the last shown progress as it is.
                    if (progress >= 0)
                    {
                        setProgress(progress);
                    }
                }
            }
        }

    };

    public void onDispatch(Operation<OperationProgress> dispatcher)
    {
        // Only enqueue the update runnable if one isn't already pending.
        if (!_needsProgressUpdate.getAndSet(true))
        {
            postRunnable(_updateProgressRunnable);
        }
    }

    public void setNeedsProgressUpdate()
    {
        // We enqueue it right away.
        _needsProgressUpdate.set(true);
        // Posts even if a runnable is already pending. The second run finds the flag cleared and
        // does nothing.
        postRunnable(_updateProgressRunnable);
    }
}
