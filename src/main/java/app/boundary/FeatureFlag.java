package app.boundary;

import android.os.Build;

import java.util.HashSet;

public abstract class FeatureFlag implements ConditionallySupportedFeature {
    public static final HashSet registry = new HashSet<>();
    public final String key;
    public final String name;

    public FeatureFlag(String str, String str2) {
        name = str;
        key = str2;
        // Every flag adds itself to the static registry when the base constructor runs, before
        // subclass fields are set.
        registry.add(this);
    }

    public abstract boolean isSupported();

    public boolean isEnabled() {
        boolean z;
        // The flag is on when its key is listed. Eng and userdebug builds also accept a listed
        // "key:dev" entry.
        if (!WebViewApkFeatures.names.contains(key)) {
            String str = Build.TYPE;
            if (("eng".equals(str) || "userdebug".equals(str))
                    && WebViewApkFeatures.names.contains(key + ":dev")) {
                z = true;
            } else {
                z = false;
            }
            if (z) {
                return true;
            }
            return false;
        }
        return true;
    }
}
