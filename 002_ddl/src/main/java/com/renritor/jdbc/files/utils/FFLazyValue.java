/*
 * Caches the value of the first successful initialize; get is synchronized, and an initialize that
 * throws runs again on the next call.
 */
package com.renritor.jdbc.files.utils;

public abstract class FFLazyValue<V, E extends Exception> {
    private V value;
    private boolean initialized;

    protected abstract V initialize() throws E;

    public synchronized V get() throws E {
        if (!initialized) {
            value = initialize();
            initialized = true;
        }
        return value;
    }
}
