/*
 * Renders the started activity's decor view into a bitmap the size of the window, then paints
 * every dialog still showing, centred on top. Dialogs live in their own windows and are not part
 * of that view tree. Along the way it prints the view tree and, for each dialog, its title,
 * message and visible buttons.
 */
package com.jalvalia.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app the way Android does (create, start, resume) under Robolectric, prints what the
 * screen shows and saves the window as target/start-screen.png. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("Window: " + describe(root, ""));
        // Relies on setup() having laid out the window: a zero width or height would make
        // createBitmap throw. The NATIVE graphics mode on the class lets draw produce real pixels.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        root.draw(canvas);
        // The shown-dialogs list also keeps dialogs that were since dismissed, so those are
        // skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            // The casts assume every shown dialog is an AlertDialog; any other kind would throw
            // ClassCastException.
            System.out.println("Dialog: " + org.robolectric.Shadows.shadowOf((AlertDialog) dialog).getTitle());
            System.out.println("  " + org.robolectric.Shadows.shadowOf((AlertDialog) dialog).getMessage());
            // getButton can return null or a hidden button for a slot the dialog never set, so
            // both cases are filtered out.
            int[] buttons = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE};
            for (int which : buttons) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) System.out.println("  [" + button.getText() + "]");
            }
            View panel = dialog.getWindow().getDecorView();
            canvas.save();
            // Centres the panel: a 280 px panel on a 320 px screen is shifted by (320 − 280) / 2 =
            // 20. save and restore stop the shifts from adding up across dialogs.
            canvas.translate((screen.getWidth() - panel.getWidth()) / 2f, (screen.getHeight() - panel.getHeight()) / 2f);
            panel.draw(canvas);
            canvas.restore();
        }
        // The relative path resolves against the working directory, and the target directory must
        // already exist or FileOutputStream throws.
        File out = new File("target/start-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Saved " + out.getAbsolutePath());
    }

    /**
     * Builds the tree depth-first: each child goes on its own line, two spaces deeper than its
     * parent, named by its simple class name.
     */
    private static String describe(View view, String indent) {
        StringBuilder text = new StringBuilder(view.getClass().getSimpleName());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append('\n').append(indent).append("  ").append(describe(((ViewGroup) view).getChildAt(i), indent + "  "));
            }
        }
        return text.toString();
    }
}
