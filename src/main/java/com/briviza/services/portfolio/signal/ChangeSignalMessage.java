/*
 * SignalMessage whose data is the new value, with the previous value kept beside it.
 */
package com.briviza.services.portfolio.signal;

public class ChangeSignalMessage<T> extends SignalMessage<T> {

    private T _oldValue;

    public ChangeSignalMessage(T oldValue, T newValue, Object sender) {
        super(newValue, sender);

        _oldValue = oldValue;
    }
}
