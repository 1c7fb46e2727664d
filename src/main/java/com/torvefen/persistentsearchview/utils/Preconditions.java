/*
 * Checks that a value is not null: nonNull throws a NullPointerException with no message when
 * given null and otherwise does nothing.
 */
package com.torvefen.persistentsearchview.utils;

public final class Preconditions {
    private Preconditions() {
    }

    public static void nonNull(Object object) {
        if (object == null) {
            throw new NullPointerException();
        }
    }
}
