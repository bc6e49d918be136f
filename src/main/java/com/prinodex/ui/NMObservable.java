package com.prinodex.ui;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A class that provides a default implementation of registering and firing
 * events.
 */
public class NMObservable {

	// Observers are held weakly; dead references are skipped, not removed.
	List<Reference<NMObserver>> observerRefs = new ArrayList(0);

	/**
	 * Tell all the listeners about the update.
	 */
	protected void notifyObservers() {
		notifyObservers(null);
	}

	/**
	 * Tell all the listeners about the update and provide the value.
	 * Observers are notified synchronously on the calling thread.
	 */
	protected void notifyObservers(Object obj) {
		// This is a fail-fast ArrayList loop. Calling addObserver from inside update throws
		// ConcurrentModificationException.
		for (Reference<NMObserver> ref : observerRefs) {
			NMObserver o = ref.get();
			if (o != null)
				o.update(this, obj);
		}
	}

	/**
	 * Register an observer with this shared data item.
	 * 
	 * @param o
	 */
	public void addObserver(NMObserver o) {
		// Only a weak reference is kept, so the caller must hold the observer strongly or it may
		// stop getting updates. Adding it twice notifies it twice.
		observerRefs.add(new WeakReference(o));
	}
	
}
