/*
 * Builds the app's views in code from one Activity: a fixed color palette, factories for text,
 * cards, pills, metrics and buttons, and layout helpers for rows, columns and margins. Every size
 * goes through dp, so layouts scale with screen density, and every background is a
 * GradientDrawable made by rounded or gradient. Button variants start from button and then restyle
 * text size and border.
 */
package com.dalnofen.aroma;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AromaUi {
    /**
     * Shared palette; the factories below use these plus a few one-off tints.
     */
    static final int BG = Color.rgb(236, 254, 255);
    static final int INK = Color.rgb(22, 78, 99);
    static final int MUTED = Color.rgb(82, 118, 130);
    static final int CARD = Color.WHITE;
    static final int PRIMARY = Color.rgb(8, 145, 178);
    static final int SECONDARY = Color.rgb(34, 211, 238);
    static final int SUCCESS = Color.rgb(5, 150, 105);
    static final int DANGER = Color.rgb(185, 28, 28);
    static final int LINE = Color.rgb(190, 232, 238);

    private final Activity activity;

    AromaUi(Activity activity) {
        this.activity = activity;
    }

    LinearLayout card() {
        // Padded 16dp with a white 24dp-radius background and a LINE border; withMargins then
        // gives it full width and a 14dp bottom gap, and the cast holds because withMargins
        // returns the view it was given.
        LinearLayout card = column();
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setBackground(rounded(CARD, dp(24), LINE));
        card.setElevation(dp(2));
        return (LinearLayout) withMargins(card, 0, 0, 0, dp(14));
    }

    TextView sectionTitle(String value) {
        TextView title = text(value, 15, INK, true);
        title.setPadding(dp(2), dp(16), 0, dp(8));
        return title;
    }

    TextView metric(String value, String label) {
        // Value and label share one TextView on two lines, both at 20sp bold.
        TextView metric = text(value + "\n" + label, 20, INK, true);
        metric.setGravity(Gravity.CENTER);
        metric.setLineSpacing(dp(2), 1.0f);
        metric.setPadding(dp(10), dp(14), dp(10), dp(14));
        metric.setBackground(rounded(Color.rgb(236, 253, 245), dp(18), Color.rgb(187, 247, 208)));
        return metric;
    }

    TextView pill(String value, int background, int foreground) {
        TextView pill = text(value, 12, foreground, true);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(dp(12), dp(7), dp(12), dp(7));
        // A 999dp radius is far beyond any pill height, giving fully round ends; stroke 0 means no
        // border.
        pill.setBackground(rounded(background, dp(999), 0));
        return pill;
    }

    Button chip(String value, boolean active) {
        return button(value, active ? PRIMARY : Color.rgb(241, 245, 249), active ? Color.WHITE : INK);
    }

    Button button(String value, int background, int foreground) {
        Button button = new Button(activity);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextColor(foreground);
        button.setTextSize(14);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // TextView's min height and View's minimum height are separate limits; both are zeroed so
        // the button can shrink to the 46dp rows from addWeighted instead of a theme minimum.
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(10), 0, dp(10), 0);
        button.setBackground(rounded(background, dp(16), 0));
        return button;
    }

    Button secondaryButton(String value) {
        // Variants reuse button, then lower the text to 13sp and replace the background with one
        // that has a border.
        Button button = button(value, Color.rgb(248, 250, 252), INK);
        button.setTextSize(13);
        button.setBackground(rounded(Color.rgb(248, 250, 252), dp(16), Color.rgb(203, 231, 236)));
        return button;
    }

    Button subtleButton(String value) {
        Button button = button(value, Color.rgb(236, 253, 245), SUCCESS);
        button.setTextSize(13);
        button.setBackground(rounded(Color.rgb(236, 253, 245), dp(16), Color.rgb(167, 243, 208)));
        return button;
    }

    Button dangerButton(String value) {
        Button button = button(value, Color.rgb(254, 242, 242), DANGER);
        button.setTextSize(13);
        button.setBackground(rounded(Color.rgb(254, 242, 242), dp(16), Color.rgb(254, 202, 202)));
        return button;
    }

    TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setLineSpacing(0, 1.18f);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return view;
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    void addWeighted(LinearLayout row, View child, View.OnClickListener listener) {
        if (listener != null) {
            child.setOnClickListener(listener);
        }
        // Width 0 with weight 1 makes the row's children split its width equally; every child, the
        // last included, gets an 8dp right margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(46), 1);
        params.setMargins(0, dp(6), dp(8), dp(6));
        row.addView(child, params);
    }

    View withMargins(View view, int left, int top, int right, int bottom) {
        // Always creates new full-width, wrap-height LinearLayout params, replacing any the view
        // already had.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(left, top, right, bottom);
        view.setLayoutParams(params);
        return view;
    }

    GradientDrawable rounded(int color, int radius, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        // 0 doubles as no border, so a stroke of fully transparent color (also 0) cannot be
        // requested.
        if (strokeColor != 0) {
            drawable.setStroke(dp(1), strokeColor);
        }
        return drawable;
    }

    GradientDrawable gradient(int start, int end, int radius) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{start, end, SECONDARY});
        drawable.setCornerRadius(radius);
        return drawable;
    }

    int dp(int value) {
        // Rounds half up, e.g. dp(16) at density 2.625 is 42.0 + 0.5 = 42.5, truncated to 42.
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }
}
