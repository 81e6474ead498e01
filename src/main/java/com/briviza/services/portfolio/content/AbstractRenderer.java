package com.briviza.services.portfolio.content;

import android.graphics.Rect;

import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.articlemodel.HorizontalJustification;
import com.briviza.services.portfolio.articlemodel.ScalingBehavior;
import com.briviza.services.portfolio.articlemodel.VerticalJustification;
import com.briviza.services.portfolio.image.RefCountedBitmap;
import com.briviza.services.portfolio.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * AbstractRenderer contains the shared logic to use with the TaskScheduler. It also contains
 * renderAsync, which needs to be invoked to render the document. This in turn invokes render,
 * which must be overridden to render the document.
 */
public abstract class AbstractRenderer {

    private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _taskScheduler;
    private LoadPriority _loadPriority = null;
    private ListenableFutureTask<RefCountedBitmap> _renderTask = null;

    /**
     * Create a new AbstractRenderer.
     *
     * @param taskScheduler   The task scheduler used to perform the rendering job
     */
    public AbstractRenderer(PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> taskScheduler) {
        _taskScheduler = taskScheduler;
    }

    public synchronized ListenableFuture<RefCountedBitmap> renderAsync(FutureCallback<RefCountedBitmap> callback) {
        // setLoadPriority must be called before the first render request, since scheduling needs a
        // priority.
        if (_loadPriority == null) {
            throw new IllegalStateException("A LoadPriority was never set for this Renderer!");
        }

        ListenableFutureTask<RefCountedBitmap> future;
        // While a render is pending, callers share the same future. The callback passed on such a
        // call is attached to that future.
        if (_renderTask != null) {
            future = _renderTask;
            if (callback != null) {
                Futures.addCallback(future, callback);
            }
        } else {
            future = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
                @Override
                public RefCountedBitmap call() throws Exception {
                    return AbstractRenderer.this.render();
                }
            });

            // This listener clears _renderTask on success, failure or cancellation, so the next
            // call starts a fresh render instead of reusing a finished one.
            Futures.addCallback(future, new FutureCallback<RefCountedBitmap>() {
                @Override
                public void onFailure(Throwable throwable) {
                    AbstractRenderer.this.clearRenderTask();
                }

                @Override
                public void onSuccess(RefCountedBitmap bitmap) {
                    AbstractRenderer.this.clearRenderTask();
                }
            });

            if (callback != null) {
                Futures.addCallback(future, callback);
            }

            // Both steps run under the lock. If the task completes at once, clearRenderTask waits
            // for this lock and still runs after the assignment, so a finished task is not left
            // recorded.
            _taskScheduler.schedule(future, _loadPriority);
            _renderTask = future;
        }

        return future;
    }

    /**
     * Sets the load priority for _renderTask. Updates _renderTask's priority if _renderTask is
     * non-null  -- otherwise it sets the priority for the next _renderTask scheduled.
     * @param loadPriority the new load priority for the _renderTask
     */
    public synchronized void setLoadPriority(LoadPriority loadPriority) {
        // Reference comparison: setting the same priority again does not reschedule.
        if (loadPriority != _loadPriority) {
            if (_renderTask != null) {
                // The pending task is handed to the scheduler again with the new priority.
                _taskScheduler.schedule(_renderTask, loadPriority);
            }

            _loadPriority = loadPriority;
        }
    }

    /**
     * Cancels Renderer._renderTask and sets _renderTask to null.
     */
    public synchronized void cancel() {
        if (_renderTask != null) {
            // cancel(true) may interrupt a running render; the cancelled future also triggers the
            // clearing listener.
            _renderTask.cancel(true);
        }

        _renderTask = null;
    }

    /**
     * Implement this method to render the content. It is run by the Task Scheduler.
     */
    public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError;

    /**
     * Assigns _renderTask to null so that the subsequent call to #renderAsync() will be forced to
     * re-render the content.
     */
    private synchronized void clearRenderTask() {
        _renderTask = null;
    }

    /**
     * The methods below are no-op defaults for subclasses to override.
     */
    public void unload() {}

    public void setWindowSize(Dimension windowSize) {}

    public void setScalingBehavior(ScalingBehavior scalingBehavior) {}

    public void setHorizontalJustification(HorizontalJustification justification) {}
    public void setVerticalJustification(VerticalJustification justification) {}

    /**
     * By default content does not scale with the viewport, and getViewport returns null.
     */
    public boolean isViewportScalable() {
        return false;
    }
    public void setViewport(Rect viewport) {}
    public Rect getViewport() { return null; }

    public void setContentDeclaredSize(Dimension contentDeclaredSize) {}

    public void setScalingFactor(float anchorScalingFactor, float averageScalingFactor) {}
}
