package com.prinodex.share;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * This class is a wrapper for Observers. It holds another observer and forwards
 * the update on to the weak reference, unless the weak reference has expired..
 * in which case this proxy removes itself from the observable.
 * 
 * Lets the wrapped observer be garbage collected while still registered.
 * 
 */
public class WeakObserverProxy implements Observer {

    WeakReference<Observer> ref;

    /**
     * The proxy, not o, is what gets registered with the Observable. The caller must keep o
     * reachable for as long as it should receive updates.
     */
    public WeakObserverProxy(Observer o) {
        ref = new WeakReference<Observer>(o);
    }

    @Override
    public void update(Observable observable, Object arg) {
        Observer observer = ref.get();
        if (observer == null) {
            // A collected observer is removed only at the next notification.
            observable.deleteObserver(this); // observer has expired, delete self from observable
        } else {
            observer.update(observable, arg); // forward to the referenced observer
        }

    }
}
