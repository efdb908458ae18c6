/*
 * Handles the result of an update check on the activity. It clears updateCheckStarted, sends the
 * release info to the page, and for a manual check either reports that no newer version exists or
 * builds a styled dialog. For the dialog, a plain-text summary is built first, its header values
 * are read back out of it, and the change notes fill a scroll area with a capped height. The
 * dialog's update button hands the release to UpdateDialogListener.
 */
package app.bridge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvalia.mobile.MainActivity;

import java.util.ArrayList;
import java.util.Locale;

public final class UpdateDialogRunnable implements Runnable {
    public final MainActivity activity;
    public final ReleaseInfo info;
    public final boolean manual;

    public UpdateDialogRunnable(MainActivity activity, ReleaseInfo info, boolean manual) {
        this.activity = activity;
        this.info = info;
        this.manual = manual;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        ReleaseInfo info = this.info;
        boolean manual = this.manual;
        // Cleared before the liveness check so it is reset on every run, even when the activity is
        // gone.
        activity.updateCheckStarted = false;
        if (activity.isActivityAlive()) {
            // While the activity is alive the page receives the release info for every check; a
            // non-manual check does nothing more.
            activity.sendReleaseResponse("native-check", info);
            if (manual) {
                // Only a versionCode above the hard-coded 1032048 leads to the dialog.
                if (info.versionCode > 1032048) {
                    if (activity.isActivityAlive()) {
                        Dialog shown = activity.currentDialog;
                        // A second dialog is not built while one is showing or queued in
                        // deferredDialogs.
                        if (shown == null
                                || !shown.isShowing() && !activity.deferredDialogs.contains(activity.currentDialog)) {
                            // The summary lines are appended in a fixed order: current version,
                            // latest version, release time, package size, then the change notes.
                            // The header parsing below depends on this order.
                            StringBuilder summary = new StringBuilder("当前安卓版本：v1.32.48\n最新安卓版本：v");
                            summary.append(info.versionName);
                            summary.append("\n发布时间：");
                            String publishedAt = info.releasedAt;
                            String fallback = "";
                            String published;
                            // A missing release time becomes empty so the checks below need no
                            // null case.
                            if (publishedAt == null) {
                                published = "";
                            } else {
                                published = publishedAt.trim();
                            }
                            // Shorten ISO-like timestamps to "yyyy-MM-dd HH:mm"
                            if (published.matches("\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}.*")) {
                                // Text that starts with a date, a T or space, then hour and minute
                                // is cut to its first 16 characters, which drops seconds and zone.
                                // Other non-empty text is shown unchanged, and empty text becomes
                                // the unknown label.
                                published = published.substring(0, 16).replace('T', ' ');
                            } else if (published.isEmpty()) {
                                published = "未知";
                            }
                            summary.append(published);
                            summary.append("\n安装包大小：");
                            // Bytes are divided by 1024 twice and shown with one decimal, so
                            // 15,728,640 bytes shows as 15.0 MB; Locale.CHINA keeps the decimal
                            // point a dot.
                            summary.append(String.format(Locale.CHINA, "%.1f MB", info.size / 1024.0 / 1024.0));
                            ArrayList notes = info.changelog;
                            ArrayList lines = new ArrayList<>();
                            // Null and blank notes are dropped and the rest trimmed; the filtered
                            // list feeds both the text summary and the fallback list in the
                            // dialog.
                            for (String note : (ArrayList<String>) notes) {
                                String trimmed;
                                if (note == null) {
                                    trimmed = "";
                                } else {
                                    trimmed = note.trim();
                                }
                                if (!trimmed.isEmpty()) {
                                    lines.add(trimmed);
                                }
                            }
                            // The notes heading is appended only when at least one note is left
                            // after filtering.
                            if (!lines.isEmpty()) {
                                summary.append("\n\n本次安卓更新：");
                                for (String line : (ArrayList<String>) lines) {
                                    summary.append("\n\u2022 ");
                                    summary.append(line);
                                }
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                    .setTitle("发现安卓新版本");
                            String message = summary.toString();
                            ArrayList sections = info.releaseEntries;
                            LinearLayout root = new LinearLayout(activity);
                            root.setOrientation(LinearLayout.VERTICAL);
                            root.setPadding(DialogStyler.dpToPx(activity, 24.0F), DialogStyler.dpToPx(activity, 3.0F),
                                    DialogStyler.dpToPx(activity, 24.0F), DialogStyler.dpToPx(activity, 6.0F));
                            // Header values are read back from the summary lines
                            String[] summaryLines = (message != null ? message : fallback)
                                    .split("\n\n本次安卓更新：", 2)[0].split("\n");
                            // Splitting off everything after the notes heading and then splitting
                            // by newline leaves the four header lines at indexes 0 to 3. Each
                            // lookup gets the label prefix, that index and a default text.
                            String current = DialogStyler.extractField("当前安卓版本：", summaryLines, 0, "\u2014");
                            String latest = DialogStyler.extractField("最新安卓版本：", summaryLines, 1, "\u2014");
                            String date = DialogStyler.extractField("发布时间：", summaryLines, 2, "未知");
                            String size = DialogStyler.extractField("安装包大小：", summaryLines, 3, "\u2014");
                            LinearLayout header = new LinearLayout(activity);
                            header.setOrientation(LinearLayout.VERTICAL);
                            root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            // The header shows the current and latest versions joined by an arrow,
                            // then a smaller line with the release date and size.
                            String versions = current + "  \u2192  " + latest;
                            int titleColor = DialogStyler.ACCENT_COLOR;
                            header.addView(DialogStyler.createTextView(activity, versions, 17.0F, titleColor, true));
                            String details = "发布 " + date + "   \u00b7   " + size;
                            int detailColor = DialogStyler.HINT_COLOR;
                            TextView detailView = DialogStyler.createTextView(activity, details, 12.0F, detailColor, false);
                            LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            detailParams.topMargin = DialogStyler.dpToPx(activity, 6.0F);
                            header.addView(detailView, detailParams);
                            TextView heading = DialogStyler.createTextView(activity, "本次更新", 14.0F, titleColor, true);
                            LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            headingParams.topMargin = DialogStyler.dpToPx(activity, 18.0F);
                            headingParams.bottomMargin = DialogStyler.dpToPx(activity, 10.0F);
                            root.addView(heading, headingParams);
                            ScrollView scrollView = new ScrollView(activity);
                            scrollView.setFillViewport(true);
                            scrollView.setVerticalScrollBarEnabled(true);
                            scrollView.setContentDescription("本次更新内容，可上下滚动查看");
                            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                            // The scroll area is 5/3 of min(168dp, max(120dp, a fifth of screen
                            // height)), capped at screen height minus 280dp, or at 96dp if that is
                            // smaller. Example: heightPixels is 2400, and 168dp, 120dp, 96dp and
                            // 280dp convert to 504, 360, 288 and 840 px. Then 2400/5 = 480,
                            // max(360, 480) = 480, min(504, 480) = 480, times 5/3 gives 800, and
                            // min(800, max(288, 1560)) = 800.
                            int scrollHeight = Math.min(Math.round(Math.min(DialogStyler.dpToPx(activity, 168.0F),
                                    Math.max(DialogStyler.dpToPx(activity, 120.0F), displayMetrics.heightPixels / 5)) * 5.0F / 3.0F),
                                    Math.max(DialogStyler.dpToPx(activity, 96.0F),
                                            displayMetrics.heightPixels - DialogStyler.dpToPx(activity, 280.0F)));
                            root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scrollHeight));
                            LinearLayout content = new LinearLayout(activity);
                            content.setOrientation(LinearLayout.VERTICAL);
                            content.setPadding(0, DialogStyler.dpToPx(activity, 2.0F), 0, DialogStyler.dpToPx(activity, 8.0F));
                            scrollView.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            // Structured release entries come first: each becomes a titled section
                            // with its notes as bullets, or a placeholder line when it has none.
                            // The flat changelog lines are used only when there are no entries,
                            // with the same placeholder when addBulletList reports false.
                            if (sections != null && !sections.isEmpty()) {
                                boolean first = true;
                                for (VersionInfo section : (ArrayList<VersionInfo>) sections) {
                                    TextView sectionTitle = DialogStyler.createTextView(activity, section.versionName, 14.0F,
                                            titleColor, true);
                                    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    // Sections after the first get a 16dp gap above their title.
                                    if (!first) {
                                        titleParams.topMargin = DialogStyler.dpToPx(activity, 16.0F);
                                    }
                                    content.addView(sectionTitle, titleParams);
                                    ArrayList items = section.releaseNotes;
                                    if (items.isEmpty()) {
                                        TextView emptyView = DialogStyler.createTextView(activity, "更新内容暂未提供",
                                                14.0F, detailColor, false);
                                        LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        emptyParams.topMargin = DialogStyler.dpToPx(activity, 8.0F);
                                        content.addView(emptyView, emptyParams);
                                    } else {
                                        DialogStyler.addBulletList(activity, content, items, true);
                                    }
                                    first = false;
                                }
                            } else if (!DialogStyler.addBulletList(activity, content, lines, false)) {
                                content.addView(DialogStyler.createTextView(activity, "更新内容暂未提供", 14.0F, detailColor,
                                        false));
                            }
                            // The negative button only dismisses, while the positive one passes
                            // the release to UpdateDialogListener.
                            AlertDialog dialog = activity.createDialog(builder.setView(root)
                                    .setNegativeButton("稍后更新", null)
                                    .setPositiveButton("立即更新", new UpdateDialogListener(activity, info)));
                            // currentDialog is set even when createDialog returns null, and a null
                            // value lets the duplicate check above build a dialog next time.
                            activity.currentDialog = dialog;
                            if (dialog != null) {
                                // The show listener styles the dialog when it appears; if
                                // createDialog already showed it, that show has passed, so styling
                                // is applied directly.
                                dialog.setOnShowListener(new DialogStyleListener(dialog));
                                if (dialog.isShowing()) {
                                    DialogStyler.styleDialog(dialog);
                                    return;
                                }
                            }
                        }
                    }
                } else if (activity.resumed) {
                    // Reached for a manual check with no newer version; the notice appears only
                    // while the activity is resumed.
                    activity.showNotice("当前已是最新版本 v1.32.48", Toast.LENGTH_LONG, false);
                }
            }
        }
    }
}
