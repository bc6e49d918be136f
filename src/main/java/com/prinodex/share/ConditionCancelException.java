/*
 * Unchecked exception that carries another exception as its cause.
 */
package com.prinodex.share;

public class ConditionCancelException extends RuntimeException {
    public ConditionCancelException(Exception e) { super(e); }
}
