/*
 * Base for named WebView features. Each instance adds itself to a static set when it is
 * constructed. isEnabled is true when the WebView APK's feature list contains this key, or on eng
 * and userdebug builds when the list contains the key followed by ":dev".
 */
package app.boundary;

import android.os.Build;

import java.util.HashSet;

public abstract class FeatureFlag implements ConditionallySupportedFeature {
    public static final HashSet registry = new HashSet<>();
    public final String key;
    public final String name;

    public FeatureFlag(String name, String key) {
        this.name = name;
        this.key = key;
        registry.add(this);
    }

    public abstract boolean isSupported();

    public boolean isEnabled() {
        boolean devKeyListed;
        if (!WebViewApkFeatures.names.contains(key)) {
            String buildType = Build.TYPE;
            // For key "X" on a userdebug build, listing only "X:dev" is enough. On any other build
            // type the ":dev" entry is ignored.
            if (("eng".equals(buildType) || "userdebug".equals(buildType))
                    && WebViewApkFeatures.names.contains(key + ":dev")) {
                devKeyListed = true;
            } else {
                devKeyListed = false;
            }
            if (devKeyListed) {
                return true;
            }
            return false;
        }
        return true;
    }
}
