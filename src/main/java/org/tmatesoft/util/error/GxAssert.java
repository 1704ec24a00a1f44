/*
 * Static checks that throw GxException. fail always throws, assertTrue fails on false, and
 * assertNotNull returns its argument so it can sit inside an expression.
 */
package org.tmatesoft.util.error;

import org.jetbrains.annotations.NotNull;

public class GxAssert {

    public static void fail(String message) throws GxException {
        throw new GxException(message);
    }

    public static void assertTrue(boolean condition) throws GxException {
        if (!condition) {
            fail("Assertion failed");
        }
    }

    @NotNull
    public static <T> T assertNotNull(T value) throws GxException {
        if (value == null) {
            fail("Unexpected null value");
        }
        return value;
    }
}
