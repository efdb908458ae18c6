/*
 * Starts MainActivity with a plain setup() and checks three things: start-up halts at a
 * release-check dialog that cannot be cancelled, no WebView exists and the local server is
 * stopped, and the dialog's one button finishes the activity.
 */
package com.jalvalia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @Test
    public void startStopsAtTheReleaseCheckAndItsOnlyButtonCloses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("软件校验失败", shadowOf(dialog).getTitle().toString());
        assertEquals("请安装官方版本后重试。本机商品、待同步记录及收银数据已保留。", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // Nothing past the check has been built: the activity holds no WebView and its local
        // server is not running.
        assertNull(activity.webView);
        assertFalse(activity.localServer.running);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main looper so that whatever the click queued runs before isFinishing is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
