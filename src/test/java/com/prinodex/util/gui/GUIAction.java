/*
 * Passes the name on to AbstractAction as its Action.NAME value and leaves actionPerformed to each
 * concrete subclass.
 */
package com.prinodex.util.gui;

import javax.swing.AbstractAction;

/**
 * Test helper: an action with a name, its behaviour given by the subclass.
 */
public abstract class GUIAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	public GUIAction(String name) {
		super(name);
	}
}
