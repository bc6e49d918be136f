package com.prinodex.share;

/**
 * Object that fills its cache from a given state.
 */
public interface Cached<T> {
    /**
     * Rebuilds the implementation's cached data from the given state.
     */
    public void fillCache(T state);
}
