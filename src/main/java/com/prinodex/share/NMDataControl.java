/*
 * A contract for controls that load their value from a Key and store it back.
 */
package com.prinodex.share;

/**
 * A dialog control that moves its own value between the screen and a Key. Res calls readFrom in
 * keyRead and saveTo in keyWrite.
 */
public interface NMDataControl {
	void readFrom(Key key);

	void saveTo(Key key);
}
