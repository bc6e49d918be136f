/*
 * Unchecked exception; only the message, not the symbol, is passed on.
 */
package com.prinodex.share.symbol;

public class UnknownSymbolException extends RuntimeException {
    
    public UnknownSymbolException(ISymbol s, String message) {
        super(message);
    }
}
