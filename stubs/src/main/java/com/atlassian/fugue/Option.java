// Stand-in for the host API type com.atlassian.fugue.Option: only the members that the plug-ins call.
package com.atlassian.fugue;

import java.util.NoSuchElementException;

public final class Option<T> {
    private static final Option<?> NONE = new Option<>(null);
    private final T value_m;

    private Option(T value) {
        value_m = value;
    }

    /**
     * some(null) gives an empty Option here, unlike fugue, which throws NullPointerException.
     */
    public static <T> Option<T> some(T value) {
        return new Option<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public static <T> Option<T> option(T value) {
        return value == null ? none() : some(value);
    }

    public boolean isDefined() {
        return value_m != null;
    }

    public T get() {
        if (value_m == null) {
            throw new NoSuchElementException();
        }
        return value_m;
    }
}
