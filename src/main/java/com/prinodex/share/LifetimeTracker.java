/*
 * Keeps one static table that maps each tracked object to its label and to the stack captured when
 * it was opened. open adds an entry, close removes it, and reportOpen and assertClosed log
 * whatever is still present. An entry stays until close is called, so the table keeps every
 * tracked object reachable until then.
 */
package com.prinodex.share;

import java.util.Hashtable;
import java.util.Map;

/**
 * This class serves to aid in debugging leaks of system resources.
 * 
 * By adding calls to LifetimeTracker at the critical resource points, errors
 * and leak conditions can be discerned quickly between the logs and the
 * exception captures
 */

public abstract class LifetimeTracker {
	private static NMLogger logger = NMLogger.getLogger(LifetimeTracker.class);
	/**
	 * The fallback used when an object has no entry, so logging can still print a label.
	 */
	private static ObjectInfo NULL_INFO = new ObjectInfo(null, "(null label)");

	static class ObjectInfo
	{
		Object o;
		String label;
		Throwable allocationTrace;
		public ObjectInfo(Object o, String label) {
			this.o = o;
			this.label = label;
			// This Throwable is never thrown; it only records the call stack at the moment the
			// object was opened.
			this.allocationTrace = new Throwable();
		}

	};
	String label;
	boolean isOpen = false;
	/**
	 * Keys are matched with equals and hashCode, and Hashtable throws NullPointerException for a
	 * null key.
	 */
	static Map<Object, ObjectInfo> openObjects = new Hashtable<>();

	public static void reportOpen(String when) {
		logger.debug("At " + when + " "+openObjects.size()+" open objects: ");
		for (Map.Entry<Object, ObjectInfo> e : openObjects.entrySet()) {
			ObjectInfo value = e.getValue();
			logger.debug("   "+value.label + ": " +e.getKey(),value.allocationTrace);
			System.out.println("   "+value.label + ": " +e.getKey());
			value.allocationTrace.printStackTrace(System.out);
		}
	}

	public static void open(String label, Object o) {
		if (null == label) throw new NullPointerException("Null label for "+o);
		// Opening an object again replaces its earlier entry and stack.
		openObjects.put(o, new ObjectInfo(o, label));
		log("Opening", o);
	}

	private static void log(String op, Object o) {
		synchronized (openObjects) {
			ObjectInfo info = openObjects.get(o);
			if (info == null)
				info = NULL_INFO;
			log(op, o, info);
		}
	}

	private static void log(String op, Object o, ObjectInfo info) {
		logger.debug(op + " " + info.label + "(" + o + ")" + "(" + openObjects.size() + " open)");
	}

	/**
	 * Closing an object that was never opened removes nothing and logs nothing.
	 */
	public static void close(Object o) {
		ObjectInfo info = openObjects.get(o);
		openObjects.remove(o);
		if (info == null)
			return;
		log("Closing", o, info);
	}

	public static boolean isOpen(Object o) {
		return openObjects.containsKey(o);
	}
	/**
	 * Only logs the failure; it never throws.
	 */
	public static void assertClosed(Object o)
	{
		if (isOpen(o))
		{
			ObjectInfo info = openObjects.get(o);
			 log("closed assertion failed", o, info);
		}
	}
}
