// Stand-in for a class of an outside scanning library that this build does not have; written from
// what the app's scan code uses of it.
package com.fsecure.ufo;

/** A harmful item a scan found: the file, what it was known as, and the detection's type and id. */
public final class Infection {
    public final String path;
    public final String name;
    public final boolean followLinks;
    public String type;
    public int signatureId;

    public Infection(final String path, final String name, final boolean followLinks) {
        this.path = path;
        this.name = name;
        this.followLinks = followLinks;
    }
}
