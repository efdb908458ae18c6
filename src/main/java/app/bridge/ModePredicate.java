package app.bridge;

import java.util.function.Predicate;

/**
 * Mode 0 matches DeviceEntry items that were discovered. Other modes match VersionInfo with at least
 * one supported version.
 */
public final class ModePredicate implements Predicate {
    public final int mode;

    public ModePredicate(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean test(Object item) {
        boolean result;
        if (this.mode != 0) {
            boolean empty;
            if (((VersionInfo) item).releaseNotes.isEmpty()) {
                empty = true;
            } else {
                empty = false;
            }
            result = !empty;
        } else {
            result = ((DeviceEntry) item).discovered;
        }
        return result;
    }
}
