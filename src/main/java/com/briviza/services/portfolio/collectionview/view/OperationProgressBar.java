/*
 * A progress bar that follows an Operation: it subscribes to the operation's progress and state
 * signals and redraws itself on the UI thread. The signal handlers only set an atomic flag, and
 * they post one runnable only while none is pending. A burst of signals therefore becomes a single
 * redraw that reads the latest progress. setOperation moves the subscriptions from the old
 * operation to the new one.
 */
package com.briviza.services.portfolio.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class OperationProgressBar extends ProgressBar {

    @Inject
    ThreadUtils _threadUtils;

    private Operation<OperationProgress> _operation;
    /**
     * True while an update runnable is posted but not yet started, which stops duplicate posts.
     */
    private AtomicBoolean _needsProgressUpdate = new AtomicBoolean(false);

    public OperationProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public synchronized void setOperation(Operation<OperationProgress> operation) {
        
        if(_operation != null){
            
            _operation.getProgressSignal().remove(_progressChangeHandler);
            _operation.getStateChangeSignal().remove(_stateChangeHandler);
        }
        
        _operation = operation;
        
        if (_operation != null) {

            _operation.getProgressSignal().add(_progressChangeHandler);
            _operation.getStateChangeSignal().add(_stateChangeHandler);
        }
            
        // This is dispatched even when the operation is null, so the bar redraws and hides itself
        // when no operation is set; the handler ignores its argument.
        _progressChangeHandler.onDispatch(_operation);
    }

    private final Runnable _updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared before the operation is read, so a change that arrives during
            // this run posts a fresh update.
            if ( _needsProgressUpdate.getAndSet(false) ) {
                Operation<OperationProgress> operation = _operation;
                if ( operation==null || operation.isDone() ) {
                    setVisibility( View.INVISIBLE );
                } else {
                    OperationProgress downloadProgress = operation.getProgress();

                    // The progress value is multiplied by 100 and rounded, so 0.456 becomes 46; a
                    // missing progress counts as 0.
                    int progress = downloadProgress==null
                            ? 0
                            : (int) Math.round(downloadProgress.getProgressPercent()*100.0);
                    
                    // A value of zero shows an indeterminate bar, and 100 or more hides the bar
                    // even though the operation is not done.
                    setIndeterminate(progress == 0);
                    setVisibility( 
                            progress >= 100
                            ? View.INVISIBLE
                            : View.VISIBLE );
                    setProgress(progress);
                }
            }
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {

        @Override
        public void onDispatch(Operation<OperationProgress> t) {

            if (! _needsProgressUpdate.getAndSet(true)) {

                _threadUtils.postOnUiThread(_updateProgressRunnable, 0, false);
            }
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {

        @Override
        public void onDispatch(Operation<OperationProgress> t) {

            // Only completion posts an update here, so the runnable can hide the bar; other state
            // changes post nothing.
            if(t.isDone() && !_needsProgressUpdate.getAndSet(true)){

                _threadUtils.postOnUiThread(_updateProgressRunnable, 0, false);
            }
        }
    };
}
