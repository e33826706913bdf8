/*
 * Fails fast with a bare NullPointerException, and otherwise returns the argument unchanged for
 * inline use.
 */
package util;

public abstract class Checks {
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
