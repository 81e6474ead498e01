/*
 * Pairs a dispatched payload with the object that sent it; only the sender has a getter.
 */
package com.briviza.services.portfolio.signal;

public class SignalMessage<T> {

    private T _data;
    private Object _sender;

    public SignalMessage(T data, Object sender) {

        this._data = data;
        this._sender = sender;
    }

    public Object getSender() {
        return _sender;
    }

}
