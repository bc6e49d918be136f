/*
 * Registered as a FieldChangeListener for one field and one observer; every change event passes
 * through DataDict.matches, and only matching events reach the observer.
 */
package com.prinodex.share;

/**
 * Passes the changes of one DataDict field to an IFieldObserver, with the old and new text parsed
 * by the field's format.
 */
class FieldObserverInternalAdapter implements FieldChangeListener {

	private final DataDict _field;
	private final IFieldObserver _observer;

	FieldObserverInternalAdapter(DataDict field, IFieldObserver observer) {
		_field = field;
		_observer = observer;
	}

	/**
	 * Compares by identity, so the adapter can be found again from the same field and observer
	 * objects it was created with.
	 */
	boolean isAbout(DataDict field, IFieldObserver observer) {
		return _field == field && _observer == observer;
	}

	public void fieldChanged(Key key, Sect sect, String fieldID, String oldVal, String currentVal) {
		if (_field.matches(sect, fieldID)) {
			_observer.fieldChanged(key, _field, _field.parse(oldVal), _field.parse(currentVal));
		}
	}
}
