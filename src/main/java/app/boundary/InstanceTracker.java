/*
 * Adds every constructed instance to one shared static set.
 */
package app.boundary;

import java.util.HashSet;

public final class InstanceTracker {
    public static final HashSet instances = new HashSet<>();

    public InstanceTracker() {
        instances.add(this);
    }
}
