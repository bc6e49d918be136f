/*
 * Forwards action events to a listener held only through a weak reference, so registering the
 * proxy on a component does not keep that listener reachable. Once the listener has been
 * collected, the next event makes the proxy log this and detach itself from the event's source, by
 * direct calls for buttons, combo boxes and check boxes or by reflection otherwise.
 */
package com.prinodex.ui;

import com.prinodex.share.NMLogger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;

public class WeakActionListenerProxy implements ActionListener {
	static final NMLogger logger = NMLogger.getLogger(WeakActionListenerProxy.class);

	WeakReference<ActionListener> ref;
	public WeakActionListenerProxy (ActionListener l) {
		ref = new WeakReference<ActionListener>(l);
	}
	public void actionPerformed(ActionEvent e) {
		// Reading the reference once into a local keeps the listener from being cleared between
		// the null check and the call.
		ActionListener l = ref.get();
		if (l != null) {
			l.actionPerformed(e);	
		} else {
			logger.debug("Listener has been collected.  Attempting to remove ourself from " + e.getSource());
			removeOurself(e);
		}
	}
	private void removeOurself(ActionEvent e) {
		Object o = e.getSource();
		if (o instanceof JButton) {
			((JButton)o).removeActionListener(this);
		} else if (o instanceof JComboBox) {
			((JComboBox)o).removeActionListener(this);			
		} else if (o instanceof JCheckBox) {
			((JCheckBox)o).removeActionListener(this);			
		} else {
			// If this removal fails, the proxy stays registered and repeats the attempt on each
			// later event.
			removeOurselvesReflectively(o);
		}
		
	}
	
	private void removeOurselvesReflectively(Object o) {
		try {
			// getMethod finds only public methods, inherited ones included, whose parameter type
			// is exactly ActionListener.
			Method method = o.getClass().getMethod("removeActionListener", ActionListener.class);
			method.invoke(o, this);
			logger.debug("Removed listener " + this + " from object " + o);
		} catch (NoSuchMethodException e) {
			logger.debug("Object " + o + " has no 'removeActionListener' method");
		} catch (SecurityException e) {
			logger.debug("Object " + o + " 'removeActionListener' method not available", e);
		} catch (IllegalAccessException e) {
			logger.debug("Object " + o + " 'removeActionListener' illegal access", e );
		} catch (IllegalArgumentException e) {
			logger.debug("Object " + o + " 'removeActionListener' illegal argument", e );				
		} catch (InvocationTargetException e) {
			logger.debug("Object " + o + " 'removeActionListener' other exception", e );				
		} catch (Throwable t) {
			// Any other failure is logged rather than thrown back to the component that fired the
			// event.
			logger.error("Unknown exception ", t);
		}
	}
}
