/*
 * Static helpers that build and style dialog content. addBulletList adds spaced bullet rows to a
 * container, and dpToPx turns dp into pixels for every size here. styleDialog gives the window a
 * rounded white background, a width capped by the screen, an accent title, and outlined negative
 * and filled positive buttons. Looking up the title and buttons needs the dialog's views to exist,
 * so styleDialog is run from DialogStyleListener on show. styleButton skips any button that is
 * null.
 */
package app.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public abstract class DialogStyler {
    public static final int ACCENT_COLOR = Color.rgb(142, 31, 53);
    public static final int HINT_COLOR = Color.rgb(125, 105, 100);
    public static final int TEXT_COLOR = Color.rgb(62, 42, 43);

    public static boolean addBulletList(Activity activity, LinearLayout container,
                                        ArrayList<String> items, boolean leadingMargin) {
        boolean added = false;
        if (items != null) {
            for (String item : items) {
                // Null or whitespace-only items are skipped and do not count as added.
                String content = item == null ? "" : item.trim();
                if (!content.isEmpty()) {
                    TextView row = createTextView(activity, "•  " + content, 14, TEXT_COLOR, false);
                    row.setLineSpacing(dpToPx(activity, 2), 1.05f);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Rows after the first are spaced 8dp apart. The first row gets that margin
                    // only when leadingMargin is set.
                    if (leadingMargin || added) {
                        params.topMargin = dpToPx(activity, 8);
                    }
                    container.addView(row, params);
                    added = true;
                }
            }
        }
        // Returns whether any row was added, so callers can tell an empty or null list apart.
        return added;
    }

    public static int dpToPx(Context context, float dp) {
        // Example: at density 2.75, 8dp gives round(22.0), which is 22 px.
        return Math.round(context.getResources().getDisplayMetrics().density * dp);
    }

    public static String extractField(String value, String[] fields, int index, String fallback) {
        // Removes every occurrence of value from the chosen field and trims the rest. For example,
        // "Name: A" with value "Name:" gives "A". An index past the end returns fallback instead.
        return index < fields.length ? fields[index].replace(value, "").trim() : fallback;
    }

    public static void styleDialog(AlertDialog alertDialog) {
        Window window = alertDialog.getWindow();
        if (window == null) {
            return;
        }
        Context context = alertDialog.getContext();
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dpToPx(context, 20));
        window.setBackgroundDrawable(background);
        // Clipping the decor view to its outline keeps child content inside the rounded corners.
        window.getDecorView().setClipToOutline(true);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Width is the smaller of 440dp and the screen width minus 32dp. At density 3 on a 1080 px
        // screen, min(1320, 1080 − 96) gives 984 px.
        window.setLayout(Math.min(dpToPx(context, 440), screenWidth - dpToPx(context, 32)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Finds the platform's own title view id by name. A result of 0 means it was not found,
        // and then the title is left unstyled.
        int titleId = context.getResources().getIdentifier("alertTitle", "id", "android");
        View titleView = titleId == 0 ? null : alertDialog.findViewById(titleId);
        if (titleView instanceof TextView) {
            TextView title = (TextView) titleView;
            title.setTextColor(ACCENT_COLOR);
            title.setTextSize(18.0f);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        // Only the positive button gets primary styling.
        styleButton(alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE), context, false);
        styleButton(alertDialog.getButton(DialogInterface.BUTTON_POSITIVE), context, true);
    }

    public static void styleButton(Button button, Context context, boolean primary) {
        if (button == null) {
            return;
        }
        button.setAllCaps(false);
        button.setTextColor(primary ? Color.WHITE : ACCENT_COLOR);
        button.setTextSize(14.0f);
        if (primary) {
            button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        int fillColor = primary ? ACCENT_COLOR : Color.WHITE;
        // Color value 0 is used as "no stroke", so the primary button gets no outline.
        int strokeColor = primary ? 0 : Color.rgb(225, 201, 199);
        GradientDrawable background = new GradientDrawable();
        background.setColor(fillColor);
        background.setCornerRadius(dpToPx(context, 10));
        if (strokeColor != 0) {
            background.setStroke(dpToPx(context, 1), strokeColor);
        }
        button.setBackground(background);
        button.setMinHeight(dpToPx(context, 44));
        button.setMinWidth(dpToPx(context, 118));
        button.setPadding(dpToPx(context, 12), 0, dpToPx(context, 12), 0);
        // Layout params may be absent before the button is attached. In that case the height and
        // margin are left alone.
        ViewGroup.LayoutParams params = button.getLayoutParams();
        if (params != null) {
            params.height = dpToPx(context, 44);
            // Only the positive button gets a start margin, which spaces it from the negative
            // button beside it.
            if (primary && params instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) params).setMarginStart(dpToPx(context, 12));
            }
            button.setLayoutParams(params);
        }
    }

    public static TextView createTextView(Activity activity, String text, float textSize, int color,
                                          boolean bold) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextSize(textSize);
        textView.setTextColor(color);
        if (bold) {
            textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return textView;
    }
}
