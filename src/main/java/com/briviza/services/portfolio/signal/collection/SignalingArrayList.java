/*
 * Every mutator shown calls the ArrayList method first and dispatches afterwards, so handlers see
 * the list already changed and get a new list of the affected elements rather than the list
 * itself. Add operations go to the add signal, and clear and removals go to the remove signal.
 */
package com.briviza.services.portfolio.signal.collection;

import com.briviza.services.portfolio.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

/**
 * An ArrayList that dispatches a signal with the affected elements whenever
 * items are added or removed, including multi-item operations like addAll,
 * removeAll or clear.
 */
public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E> {

    private static final long serialVersionUID = 4281171889657403472L;

    /**
     * Static and shared by all instances; it is set by the generated static injection rather than
     * per object.
     */
    @Inject static SignalFactory _signalFactory;

    /**
     * Field initializers run during construction, so a null factory makes every constructor throw
     * NullPointerException.
     */
    protected final SignalFactory.SignalImpl<List<E>> _addSignal = _signalFactory.createSignal();
    protected final SignalFactory.SignalImpl<List<E>> _removeSignal = _signalFactory.createSignal();
    protected final SignalFactory.SignalImpl<List<E>> _reorderSignal = _signalFactory.createSignal();

    @Override
    public boolean add(E object) {
        boolean success = super.add(object);
        // ArrayList.add always returns true, so this branch always dispatches.
        if (success) {
            List<E> addedList = new ArrayList<E>();
            addedList.add(object);
            _addSignal.dispatch(addedList);
        }
        return success;
    }

    @Override
    public void add(int index, E object) {
        // An index outside 0..size makes the base call throw before anything is dispatched.
        super.add(index, object);

        List<E> addedList = new ArrayList<E>();
        addedList.add(object);
        _addSignal.dispatch(addedList);
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        boolean success = super.addAll(collection);

        // addAll returns false for an empty collection, so empty additions send no signal.
        if (success) {
            // The argument is copied, so handlers get a list that later changes to the caller's
            // collection do not affect.
            List<E> addedList = new ArrayList<E>(collection);
            _addSignal.dispatch(addedList);
        }

        return success;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> collection) {
        boolean success = super.addAll(index, collection);

        if (success) {
            List<E> addedList = new ArrayList<E>(collection);
            _addSignal.dispatch(addedList);
        }

        return success;
    }

    @Override
    public void clear() {
        // An empty list dispatches nothing.
        if (!isEmpty()) {

            // The shallow clone is taken before clearing so the removed elements can still be
            // handed to the handlers.
            List<E> removes = (List<E>) this.clone();
            super.clear();
            _removeSignal.dispatch(removes);
        }
    }

    @Override
    public E remove(int index) {
        List<E> removeElem = new ArrayList<E>();
        // An invalid index throws here, before any dispatch.
        E element = super.remove(index);

        removeElem.add(element);
        _removeSignal.dispatch(removeElem);

        return element;
    }

    @Override
    public boolean remove(Object object) {
        // Only the first equal element is removed, and the argument object is what gets
        // dispatched, not the stored instance it matched.
        boolean success = super.remove(object);

        if (success) {
            List<E> removeElem = new ArrayList<E>();
            removeElem.add((E) object);
            _removeSignal.dispatch(removeElem);
        }

        return success;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {

        // Matches are collected before the base call removes them, one entry per occurrence:
        // removing {a} from [a, b, a] dispatches [a, a].
        List<E> removes = new ArrayList<E>();
        for (E element : this) {
            if (collection.contains(element)) {
                removes.add(element);
            }
        }

        boolean success = super.removeAll(collection);

        // false means nothing matched, so no empty signal is sent.
        if (success) {
            _removeSignal.dispatch(removes);
        }

        return success;
    }
}
