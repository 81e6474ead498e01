/*
 * Builds SignalImpl, the concrete Signal, which keeps its handlers as keys of a WeakHashMap whose
 * value flags one-shot registrations. Registration calls and dispatch synchronize on the signal
 * instance. Dispatch copies the handlers under that lock, drops one-shot entries, then calls each
 * copied handler after the lock is released, so a handler may add or remove registrations while it
 * runs without disturbing the iteration.
 */
package com.briviza.services.portfolio.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SignalFactory {

    @Inject
    public SignalFactory() {
    }

    public <T> SignalImpl<T> createSignal() {
        return new SignalImpl<T>();
    }

    public static class SignalImpl<T> implements Signal<T> {

        /**
         * Weak keys let a handler that nothing else references be garbage collected, which
         * silently ends its registration; the value true means remove after the next dispatch.
         */
        private WeakHashMap<Handler<T>, Boolean> _listeners = new WeakHashMap<Handler<T>, Boolean>();

        private SignalImpl() {

        }

        @Override
        public void add(Handler<T> handler) {
            synchronized (this) {
                // put overwrites an existing flag, so calling add on a handler registered with
                // addOnce makes it permanent.
                _listeners.put(handler, false);
            }
        }

        @Override
        public void addOnce(Handler<T> handler) {
            synchronized (this) {
                // Likewise, addOnce on a permanent handler turns it into a one-shot one.
                _listeners.put(handler, true);
            }
        }

        @Override
        public void remove(Handler<T> handler) {
            synchronized (this) {
                _listeners.remove(handler);
            }
        }

        @Override
        public void removeAll() {
            synchronized (this) {
                _listeners.clear();
            }
        }

        public void dispatch(T message) {

            List<Handler<T>> listenersClone = new ArrayList<Handler<T>>();

            synchronized (this) {

                Set<java.util.Map.Entry<Handler<T>, Boolean>> entrySet = _listeners.entrySet();
                Iterator<java.util.Map.Entry<Handler<T>, Boolean>> it = entrySet.iterator();

                while (it.hasNext()) {

                    Map.Entry<Handler<T>, Boolean> entry = it.next();

                    listenersClone.add(entry.getKey());

                    // One-shot handlers leave the map here, before any handler runs, so a dispatch
                    // triggered from inside a handler does not reach them again.
                    if (entry.getValue() == true) {
                        it.remove();
                    }
                }
            }

            // The copy holds strong references, so no handler is collected partway through this
            // loop.
            for (Handler<T> h : listenersClone) {
                h.onDispatch(message);
            }
        }
    }
}
