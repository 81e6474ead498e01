/*
 * A progress wheel that tracks an Operation through an OperationProgressHandler, which gets the
 * current operation, a UI-thread poster and the wheel's setters from this class. setOperation
 * moves the signal subscriptions to the new operation and forces a refresh. The first progress
 * value after that goes through setImmediateProgress, and later values go through setProgress.
 * setCustomStyle maps a chrome style's colors and opacity onto the wheel.
 */
package com.briviza.services.portfolio.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.chrome.ChromeStyleDescriptor;
import com.briviza.services.portfolio.chrome.ChromeView;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.operation.OperationProgressHandler;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.FontUtils;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class OperationProgressWheel extends ProgressWheel implements ChromeView {

    @Inject
    ThreadUtils _threadUtils;

    private Operation<OperationProgress> _operation;
    /**
     * Set by setOperation and consumed by the next setProgress call, so only that one value is
     * applied immediately.
     */
    private AtomicBoolean _needsImmediateProgressUpdate = new AtomicBoolean(false);

    public OperationProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);

        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public synchronized void setOperation(Operation<OperationProgress> operation) {

        if(_operation != null){
            
            _operation.getProgressSignal().remove(_progressChangeHandler);
            _operation.getStateChangeSignal().remove(_stateChangeHandler);
        }

        _operation = operation;

        // When the operation is null, nothing here refreshes the wheel.
        if(_operation != null){
            
            _operation.getProgressSignal().add(_progressChangeHandler);
            _operation.getStateChangeSignal().add(_stateChangeHandler);
    
            // make UI update reflect this change even though progress may be the
            // same
            _needsImmediateProgressUpdate.set(true);
            _progressChangeHandler.setNeedsProgressUpdate();
        }
    }

    private final OperationProgressHandler _progressChangeHandler = new OperationProgressHandler() {

        @Override
        protected Operation<OperationProgress> getOperation() {

            // This is read on each update, so the handler sees whichever operation is set at that
            // moment.
            return _operation;
        }

        @Override
        protected void setProgress(float progressPercent) {

            // getAndSet clears the flag, so only one value takes the immediate path.
            // OperationProgressWheel.this is needed because this handler has its own setProgress.
            if( _needsImmediateProgressUpdate.getAndSet(false) )
                setImmediateProgress(progressPercent);
            else
                OperationProgressWheel.this.setProgress(progressPercent);
        }

        @Override
        protected void postRunnable(Runnable runnable) {

            _threadUtils.postOnUiThread(runnable, 0, false);
        }

        @Override
        protected boolean isDeterminate() {

            return OperationProgressWheel.this.isDeterminate();
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {

        @Override
        public void onDispatch(Operation<OperationProgress> t) {

            // Only completion requests a refresh; other state changes do nothing.
            if(t.isDone()){

                _progressChangeHandler.setNeedsProgressUpdate();
            }
        }
    };

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        // A null descriptor, or a null field within it, leaves the matching wheel setting
        // unchanged.
        if ( ccsd!=null ) {
            if ( ccsd.primaryColor!=null ) {
                super.setBarColor(ccsd.primaryColor);
            }
            if ( ccsd.secondaryColor!=null ) {
                super.setRimColor(ccsd.secondaryColor);
            }
            if ( ccsd.primaryOpacity!=null ) {
                super.setAlpha(ccsd.primaryOpacity);
            }
        }
    }
}
