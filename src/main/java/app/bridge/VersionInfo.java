/*
 * Holds a display version label and its own copy of the release notes. A name like 2.4.1 becomes
 * v2.4.1, while 2.4 or any other name without exactly three numeric parts falls back to a label
 * built from number.
 */
package app.bridge;

import java.util.ArrayList;

public final class VersionInfo {
    public final ArrayList<String> releaseNotes;
    public final String versionName;

    public VersionInfo(int number, String versionName, ArrayList<String> releaseNotes) {
        this.versionName = versionName.matches("[0-9]+(?:\\.[0-9]+){2}") ? "v" + versionName : "版本 " + number;
        this.releaseNotes = new ArrayList<>(releaseNotes);
    }
}
