/*
 * Callback receiving the notifying observable and the value it passed.
 */
package com.prinodex.ui;

public interface NMObserver<T extends NMObservable> {
	public void update(T observable, Object value);
}
