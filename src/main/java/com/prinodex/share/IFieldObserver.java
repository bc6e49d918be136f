/*
 * Callback receiving a field's key, its DataDict, and old and new values.
 */
package com.prinodex.share;

public interface IFieldObserver {

	abstract public void fieldChanged(Key f,
			DataDict dataDict, Object oval, Object nval);

}
