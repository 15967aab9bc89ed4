package com.parse;

/**
 * Robolectric gives every test a new application, which initialises Parse again: this forgets the
 * previous test's Parse state first.
 */
public final class ParseReset {
    private ParseReset() {}

    public static void reset() {
        Parse.destroy();
    }
}
