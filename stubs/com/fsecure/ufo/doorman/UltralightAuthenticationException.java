// Stand-in for a class of an outside scanning library that this build does not have; written from
// what the app's scan code uses of it.
package com.fsecure.ufo.doorman;

/** A server refused, or could not be asked for, the app's authentication. */
public class UltralightAuthenticationException extends Exception {
    public UltralightAuthenticationException(final String message) {
        super(message);
    }
}
