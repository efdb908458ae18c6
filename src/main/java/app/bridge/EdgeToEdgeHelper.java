/*
 * Lets the window draw behind the system bars instead of being inset.
 */
package app.bridge;

import android.view.Window;

public abstract class EdgeToEdgeHelper {
    public static void enableEdgeToEdge(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
