/*
 * Holds the compact-mode text scale and small styling helpers used by DialogBuilder. Named styles
 * set size, font family and line spacing, textSizeFor maps full-size values onto the compact
 * scale, and animateIn slides a view into place.
 */
package com.pellerio.gptimage2;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

abstract class UiHelper {
    private static final int COMPACT_TEXT_SIZE_XL = 22;
    private static final int COMPACT_TEXT_SIZE_LARGE = 18;
    private static final int COMPACT_TEXT_SIZE_MEDIUM = 14;
    private static final int COMPACT_TEXT_SIZE_SMALL = 13;
    private static final int COMPACT_TEXT_SIZE_MICRO = 12;
    private static final int COMPACT_TEXT_SIZE_LABEL = 11;

    enum TextStyle {
        HEADING,
        TITLE,
        BODY,
        CAPTION,
        BUTTON
    }

    static void applyTextStyle(TextView view, TextStyle style) {
        // BODY and BUTTON both fall through to 13sp; HEADING gets 18sp, TITLE 14sp and CAPTION
        // 11sp.
        int size = style == TextStyle.HEADING ? COMPACT_TEXT_SIZE_LARGE
            : style == TextStyle.TITLE ? COMPACT_TEXT_SIZE_MEDIUM
            : style == TextStyle.CAPTION ? COMPACT_TEXT_SIZE_LABEL
            : COMPACT_TEXT_SIZE_SMALL;
        view.setTextSize(size);
        // HEADING, TITLE and BUTTON use the medium font family; BODY and CAPTION use the regular
        // one.
        boolean medium = style == TextStyle.HEADING || style == TextStyle.TITLE || style == TextStyle.BUTTON;
        view.setTypeface(Typeface.create(medium ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        view.setIncludeFontPadding(false);
        view.setLineSpacing(0f, 1.35f);
    }

    static int textSizeFor(int fullSizeSp) {
        // The thresholds step sizes down, e.g. 20sp maps to 14sp, 16sp to 13sp, and anything under
        // 14sp to 11sp.
        return fullSizeSp >= 30 ? COMPACT_TEXT_SIZE_XL
            : fullSizeSp >= 24 ? COMPACT_TEXT_SIZE_LARGE
            : fullSizeSp >= 18 ? COMPACT_TEXT_SIZE_MEDIUM
            : fullSizeSp >= 16 ? COMPACT_TEXT_SIZE_SMALL
            : fullSizeSp >= 14 ? COMPACT_TEXT_SIZE_MICRO
            : COMPACT_TEXT_SIZE_LABEL;
    }

    static void animateIn(View view) {
        // The reset runs before the animation check, so it applies whether or not animations are
        // enabled.
        InteractionEffects.resetView(view);
        if (!InteractionEffects.areAnimationsEnabled(view.getContext())) return;
        // The view starts 20dp lower at 0.8 opacity, then eases back to its place and full opacity
        // over 300ms.
        view.setTranslationY(InteractionEffects.dpToPx(view.getContext(), 20));
        view.setAlpha(0.8f);
        view.animate()
            .translationY(0f)
            .alpha(1f)
            .setDuration(300)
            .setInterpolator(new PathInterpolator(0.16f, 1f, 0.3f, 1f))
            .start();
    }

    /**
     * ui is used only for its dp conversion.
     */
    static void addWithMargins(LinearLayout layout, View view, DialogBuilder ui,
                               int topDp, int bottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = ui.dp(topDp);
        params.bottomMargin = ui.dp(bottomDp);
        layout.addView(view, params);
    }

    static void styleButton(Button button, DialogBuilder ui) {
        // The text takes hintColor, and zero fill and stroke colors leave only the accent ripple
        // with a corner value of 12.
        button.setTextColor(ui.hintColor);
        button.setBackground(InteractionEffects.createRippleBackground(
            ui.activity, 0, 0, ui.accentColor, 12));
    }
}
