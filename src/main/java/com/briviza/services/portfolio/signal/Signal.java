/*
 * Handler registry for a message channel; addOnce registers a handler for a single delivery, and
 * onDispatch receives each message.
 */
package com.briviza.services.portfolio.signal;

public interface Signal<T> {

    public interface Handler<T> {
        public void onDispatch(T message);
    }

    public void add(Handler<T> handler);
    public void addOnce(Handler<T> handler);
    public void remove(Handler<T> handler);
    public void removeAll();
}
