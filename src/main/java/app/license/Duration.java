/*
 * Holds a length of time in milliseconds, fixed at construction.
 */
package app.license;

public final class Duration {
    public final long millis;

    public Duration(long millis) {
        this.millis = millis;
    }
}
