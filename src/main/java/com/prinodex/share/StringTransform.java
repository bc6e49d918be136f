/*
 * Callback that turns one string into another; Strings.map applies it to each element.
 */
package com.prinodex.share;

public interface StringTransform
{
	String transform(String s);
}
