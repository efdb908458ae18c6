package app.bridge;

import java.util.function.Predicate;

/**
 * Mode 0 matches DeviceEntry items that were discovered. Other modes match VersionInfo with at least
 * one supported version.
 */
public final class ModePredicate implements Predicate {
    public final int mode;

    public ModePredicate(int code) {
        this.mode = code;
    }

    @Override
    public final boolean test(Object arg0) {
        boolean result;
        if (this.mode != 0) {
            boolean empty;
            if (((VersionInfo) arg0).releaseNotes.isEmpty()) {
                empty = true;
            } else {
                empty = false;
            }
            result = !empty;
        } else {
            result = ((DeviceEntry) arg0).discovered;
        }
        return result;
    }
}
