/*
 * Injectable singleton that hands out a new OverlayActionTaskScheduler on each call, built over
 * the caller's executor and concurrency limit.
 */
package com.briviza.services.portfolio.content.overlays.binding;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Produces objects that manage binding actions.
 */
@Singleton
public class BindingsFactory {

    @Inject
    public BindingsFactory() {
        // NOP
    }

    /**
     * A numActionsAtATime below 1 makes the scheduler constructor throw IllegalArgumentException.
     */
    OverlayActionTaskScheduler getOverlayActionTaskScheduler(Executor backgroundExecutor, int numActionsAtATime) {
        return new OverlayActionTaskScheduler(backgroundExecutor, numActionsAtATime);
    }

}
