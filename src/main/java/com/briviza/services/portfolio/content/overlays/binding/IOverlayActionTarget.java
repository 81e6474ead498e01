package com.briviza.services.portfolio.content.overlays.binding;

import com.briviza.services.portfolio.articlemodel.OnEventOverlayBinding;
import com.briviza.services.portfolio.articlemodel.OverlayAction;

/**
 * Handles the execution of an {@link OverlayAction}
 */
public interface IOverlayActionTarget {

    /**
     * Executes the given overlay action.
     *
     * @param overlayAction The overlay action
     * @param delegate      Callback control
     * @param eventType     The event that triggered the action
     */
    void executeAction(OverlayAction overlayAction, ExecutionDelegate delegate, OnEventOverlayBinding.Type eventType);

	
    /**
     * Handed to executeAction so the target can report whether the action finished or was
     * cancelled.
     */
    interface ExecutionDelegate {
        /**
         * Signal the action was cancelled.
         */
        public void cancel();

        /*
         * Flag the action as done
         */
        public void done();
    }
}
