/*
 * Case-insensitive prefix test that uppercases both strings in the default locale.
 */
package com.valtevik.kitapsozleri.Functions;

public class StringMatcher {
    public static boolean match(String value, String keyword) {
        return value.toUpperCase().startsWith(keyword.toUpperCase());
    }
}
