package com.obrorex.util;

/**
 * A box for one value, used as an out-parameter.
 */
public class Holder<T> {
    private T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
