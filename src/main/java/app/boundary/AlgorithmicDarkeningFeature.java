/*
 * Feature flag for algorithmic darkening. It counts as supported from API 33 and as enabled when
 * the base flag is on and either the platform or the installed WebView package is new enough.
 */
package app.boundary;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AlgorithmicDarkeningFeature extends FeatureFlag {
    public final Pattern versionPattern = Pattern.compile("\\A\\d+");

    public AlgorithmicDarkeningFeature() {
        super("ALGORITHMIC_DARKENING", "ALGORITHMIC_DARKENING");
    }

    @Override
    public final boolean isSupported() {
        return Build.VERSION.SDK_INT >= 33;
    }

    @Override
    public final boolean isEnabled() {
        if (super.isEnabled()) {
            // From API 29 the base flag check alone decides. Below API 29 the leading number of
            // the WebView package's version name decides.
            if (Build.VERSION.SDK_INT >= 29) {
                return true;
            }
            PackageInfo currentWebViewPackage = WebView.getCurrentWebViewPackage();
            if (currentWebViewPackage == null) {
                return false;
            }
            Matcher matcher = versionPattern.matcher(currentWebViewPackage.versionName);
            // Only the leading digits of versionName are read. "104.0.1" gives 104, which is below
            // 105, so the result is false. A name that does not start with digits is also false.
            if (!matcher.find() || Integer.parseInt(currentWebViewPackage.versionName.substring(matcher.start(), matcher.end())) < 105) {
                return false;
            }
            return true;
        }
        return false;
    }
}
