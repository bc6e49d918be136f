/*
 * Runtime-visible method annotation carrying one symbol name as its value.
 */
package com.prinodex.share.symbol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SymbolName {
  String value();
}
