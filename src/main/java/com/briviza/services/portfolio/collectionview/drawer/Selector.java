/*
 * Holds one current selection and dispatches it through a signal from the given SignalFactory
 * whenever it changes.
 */
package com.briviza.services.portfolio.collectionview.drawer;

import com.briviza.services.portfolio.signal.SignalFactory;

public class Selector<T> {

	private T _selection;
	private final SignalFactory.SignalImpl<T> _changeSignal;
	
	public Selector(final SignalFactory signalFactory) {
		_selection = null;
		_changeSignal = signalFactory.createSignal();
	}
	
	public boolean isSelected(final T thing) {
		return thing != null ? thing.equals(_selection) : false;
	}
	
	public void setSelection(final T newSelection) {
		// Compares by reference, so an equal but distinct object still replaces the selection and
		// dispatches. isSelected(null) is always false.
		if (newSelection != _selection) {
			_selection = newSelection;
			_changeSignal.dispatch(_selection);			
		}
	}
	
	public T getSelection() {
		return _selection;
	}
}
