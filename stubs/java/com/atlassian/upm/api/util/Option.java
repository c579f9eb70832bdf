// Stand-in for UPM's com.atlassian.upm.api.util.Option: a value that may be absent.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

public final class Option<A> {
    private final A value;

    private Option(A value) {
        this.value = value;
    }

    public static <A> Option<A> some(A value) {
        return new Option<A>(value);
    }

    public static <A> Option<A> none() {
        return new Option<A>(null);
    }

    public boolean isDefined() {
        return value != null;
    }

    public A get() {
        if (value == null) {
            throw new NoSuchElementException();
        }
        return value;
    }
}
