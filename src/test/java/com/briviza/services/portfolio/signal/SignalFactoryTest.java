/*
 * Checks dispatch on a signal from SignalFactory. Three handlers record into their own lists: one
 * added normally, one added with addOnce, and one added and then removed before two messages are
 * dispatched.
 */
package com.briviza.services.portfolio.signal;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Signals are how models tell views of changes: handlers run synchronously, once-handlers drop off after the first
 * dispatch, and removed handlers get nothing.
 */
public class SignalFactoryTest {

    @Test
    public void dispatchReachesHandlersAndOnceHandlersOnlyOnce() {
        // The signal is typed as SignalImpl because the test needs dispatch.
        SignalFactory.SignalImpl<String> signal = new SignalFactory().createSignal();
        final List<String> always = new ArrayList<String>();
        final List<String> once = new ArrayList<String>();
        final List<String> removed = new ArrayList<String>();
        Signal.Handler<String> alwaysHandler = new Signal.Handler<String>() {
            @Override
            public void onDispatch(String message) {
                always.add(message);
            }
        };
        Signal.Handler<String> onceHandler = new Signal.Handler<String>() {
            @Override
            public void onDispatch(String message) {
                once.add(message);
            }
        };
        Signal.Handler<String> removedHandler = new Signal.Handler<String>() {
            @Override
            public void onDispatch(String message) {
                removed.add(message);
            }
        };
        signal.add(alwaysHandler);
        signal.addOnce(onceHandler);
        signal.add(removedHandler);
        // Removal happens before any dispatch, so this handler's list must stay empty.
        signal.remove(removedHandler);

        signal.dispatch("first");
        signal.dispatch("second");

        // Both dispatches reach the normal handler in order, while the once-handler only sees
        // "first".
        assertEquals(List.of("first", "second"), always);
        assertEquals(List.of("first"), once);
        assertEquals(List.of(), removed);
    }
}
