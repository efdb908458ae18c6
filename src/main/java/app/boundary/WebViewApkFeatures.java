/*
 * Holds the set of feature names the loaded WebView lists, taken once from Boundary.factory.
 */
package app.boundary;

import java.util.Arrays;
import java.util.HashSet;

public abstract class WebViewApkFeatures {
    /**
     * Read once from Boundary.factory when this class first loads, so later feature changes are
     * not seen.
     */
    public static final HashSet names =
            new HashSet<>(Arrays.asList(Boundary.factory.getFeatures()));
}
