/*
 * Feature flag whose isEnabled rule depends on variant. Variant 0 needs the base check plus a
 * minimum WebView package version code. Variant 1 needs MULTI_PROCESS support and then asks the
 * WebView statics whether multi-process is on. Any other value needs MULTI_PROFILE support plus
 * the base check.
 */
package app.boundary;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

public final class FeatureVariant extends FeatureBase {
    public final int variant;

    public FeatureVariant(String name, String key, int variant) {
        super(name, key, 2);
        this.variant = variant;
    }

    @Override
    public final boolean isEnabled() {
        boolean enabled;
        switch (variant) {
            case 0:
                enabled = false;
                if (super.isEnabled()) {
                    PackageInfo currentWebViewPackage = WebView.getCurrentWebViewPackage();
                    // From API 28 the long version code is compared; older releases only have the
                    // int versionCode field. A missing WebView package gives false.
                    if (currentWebViewPackage != null && (Build.VERSION.SDK_INT >= 28 ? currentWebViewPackage.getLongVersionCode() : currentWebViewPackage.versionCode) >= 636700000) {
                        enabled = true;
                    }
                }
                return enabled;
            case 1:
                enabled = false;
                if (super.isEnabled() && FeatureFlags.isFeatureSupported("MULTI_PROCESS")) {
                    // Once MULTI_PROCESS is reported supported, a disabled multiProcess flag
                    // throws instead of returning false.
                    if (!FeatureFlags.multiProcess.isEnabled()) {
                        throw FeatureFlags.unsupported();
                    }
                    enabled = Boundary.factory.getStatics().isMultiProcessEnabled();
                }
                return enabled;
            default:
                return FeatureFlags.isFeatureSupported("MULTI_PROFILE") ? super.isEnabled() : false;
        }
    }
}
