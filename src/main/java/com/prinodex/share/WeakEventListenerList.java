/*
 * Holds event listeners through weak references, each paired with the Class it was registered
 * under, in two lists kept index-aligned. add appends to both lists; remove drops the first pair
 * with the same referent and the same Class; getListeners returns the live referents for one Class
 * as an array of that type.
 */
package com.prinodex.share;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

public class WeakEventListenerList {
	List<Class<?>> types = new ArrayList<Class<?>>();
	List<WeakReference<?>> listeners = new ArrayList<WeakReference<?>>();

	public <T extends EventListener> void add(Class<T> type, T listener) {
		types.add(type);
		listeners.add(new WeakReference<T>(listener));
	}

	public <T extends EventListener> void remove(Class<T> listenerClass,
			T listener) {
		// the list holds weak references, so look up by the referenced listener
		int i = -1;
		for (int j = 0; j < listeners.size(); j++) {
			if (listeners.get(j).get() == listener && types.get(j) == listenerClass) {
				i = j;
				break;
			}
		}
		// The first reference to the listener that was registered under listenerClass is
		// removed.
		if (i >= 0 && types.get(i) == listenerClass) {
			listeners.remove(i);
			types.remove(i);
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends EventListener> T[] getListeners(Class<T> listenerClass) {
		List<T> list = new ArrayList<T>();
		for (int i = 0; i < types.size(); i++) {
			// Classes are matched by identity, so a listener added under a subinterface is not
			// returned when its parent type is asked for.
			if (types.get(i) == listenerClass) {
				T listener = (T) listeners.get(i).get();
				if (listener != null)
					list.add(listener);
			}
		}
		return list
				.toArray((T[]) Array.newInstance(listenerClass, list.size()));
	}

}
