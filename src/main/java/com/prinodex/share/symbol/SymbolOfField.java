/*
 * Runtime-visible method annotation tying a method to one DataDict value, readable by reflection.
 */
package com.prinodex.share.symbol;

import com.prinodex.share.DataDict;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SymbolOfField {
  
  DataDict value();
}
