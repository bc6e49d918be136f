/*
 * An unchecked exception type with the four usual RuntimeException constructors, so throwing it
 * needs no throws clause.
 */
package com.prinodex.h4j;

public class FlashFileException extends RuntimeException {
    public FlashFileException() {}
    public FlashFileException(String message, Throwable cause) {
        super(message, cause);
    }
    public FlashFileException(String message) {
        super(message);
    }
    public FlashFileException(Throwable cause) {
        super(cause);
    }

}
