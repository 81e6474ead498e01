/*
 * ConcurrentHashMap that reports values through two signals from the statically injected factory:
 * put and putAll send the values written to the add signal, and remove and clear send the values
 * taken out to the remove signal. Each dispatch follows the map change and carries a new list, so
 * handlers already see the updated contents.
 */
package com.briviza.services.portfolio.signal.collection;

import com.briviza.services.portfolio.signal.SignalFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

public class SignalingHashMap<K, V> extends ConcurrentHashMap<K, V> {

    private static final long serialVersionUID = 6199928296346095212L;

    @Inject static SignalFactory _signalFactory;

    protected final SignalFactory.SignalImpl<List<V>> _addSignal = _signalFactory.createSignal();
    protected final SignalFactory.SignalImpl<List<V>> _removeSignal = _signalFactory.createSignal();

    @Override
    public void clear() {
        // Values are copied before clearing; an empty copy means nothing is dispatched.
        List<V> removeList = new ArrayList<V>(this.values());

        super.clear();

        if (!removeList.isEmpty()) {
            _removeSignal.dispatch(removeList);
        }
    }

    @Override
    public V put(K key, V value) {
        // A replaced value is not reported as removed, and the new value is dispatched even when
        // the key already existed; ConcurrentHashMap throws on a null key or value before any
        // dispatch.
        V returnValue = super.put(key, value);

        List<V> list = new ArrayList<V>();
        list.add(value);
        _addSignal.dispatch(list);

        return returnValue;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {

        // Calling super.put skips this class's put, so putAll sends one combined signal instead of
        // one per entry.
        for (java.util.Map.Entry<? extends K, ? extends V> elem : map.entrySet()) {
            super.put(elem.getKey(), elem.getValue());
        }

        if (!map.isEmpty()) {
            _addSignal.dispatch(new ArrayList<V>(map.values()));
        }
    }

    @Override
    public V remove(Object key) {
        V value = super.remove(key);

        // ConcurrentHashMap stores no null values, so null means the key was absent and nothing is
        // dispatched.
        if (value != null) {
            List<V> list = new ArrayList<V>();
            list.add(value);
            _removeSignal.dispatch(list);
        }

        return value;
    }

    /**
     * Returns a plain HashMap copy that has no signals attached.
     */
    @Override
    public Map<K, V> clone() {
        return new HashMap<K, V>(this);
    }

}
