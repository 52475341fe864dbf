/*
 * Builds themed Android views and full-screen dialogs from one fixed palette held by each
 * instance. Two switches change the output: plain drops button borders and bold text, and compact
 * shrinks text, spacing and buttons through UiHelper's size scale. Callers create controls with
 * createButton, createText, createEditText and similar methods, then stack them into a column with
 * addSpaced or addResponsive, optionally wrapping it with wrapInScroll. The column then goes to
 * createDialog, which adds a title row with a close button and sizes the window once it is shown.
 * Every size passes through dp, so the layout scales with screen density.
 */
package com.pellerio.gptimage2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class DialogBuilder {
    private static final int COMPACT_BUTTON_HEIGHT = 48;
    private static final int AUXILIARY_TEXT_SIZE_SP = 12;
    private static final int CONTROL_SPACING_STANDARD = 10;
    private static final int CONTROL_SPACING_COMPACT = 8;
    /**
     * The activity supplies the context for every created view and the resources read by dp and
     * isWideScreen.
     */
    final Activity activity;
    final int backgroundColor;
    final int textColor;
    final int hintColor;
    final int accentColor;
    final int fillColor;
    final int borderColor;
    /**
     * plain and compact are independent. When both are set, compact's button styling runs after
     * plain's and overrides the typeface plain chose.
     */
    final boolean plain;
    final boolean compact;

    /**
     * Both shorter constructors chain to the full one, defaulting plain and then compact to false.
     */
    DialogBuilder(Activity activity, int backgroundColor, int textColor,
                  int hintColor, int accentColor, int fillColor, int borderColor) {
        this(activity, backgroundColor, textColor, hintColor, accentColor, fillColor,
            borderColor, false);
    }

    DialogBuilder(Activity activity, int backgroundColor, int textColor,
                  int hintColor, int accentColor, int fillColor, int borderColor,
                  boolean plain) {
        this(activity, backgroundColor, textColor, hintColor, accentColor, fillColor,
            borderColor, plain, false);
    }

    DialogBuilder(Activity activity, int backgroundColor, int textColor,
                  int hintColor, int accentColor, int fillColor, int borderColor,
                  boolean plain, boolean compact) {
        this.activity = activity;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.hintColor = hintColor;
        this.accentColor = accentColor;
        this.fillColor = fillColor;
        this.borderColor = borderColor;
        this.plain = plain;
        this.compact = compact;
    }

    LinearLayout createColumn() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    void addSpaced(LinearLayout layout, View view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only a top margin is set, so the first child also gets the gap: 8dp in compact mode,
        // 10dp otherwise.
        params.topMargin = dp(compact ? CONTROL_SPACING_COMPACT : CONTROL_SPACING_STANDARD);
        layout.addView(view, params);
    }

    /**
     * The parameter shadows the fillColor field, so callers pick the fill while the border always
     * uses borderColor. Corners are 12dp and the stroke is 1dp.
     */
    GradientDrawable roundedBox(int fillColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(dp(12));
        drawable.setStroke(dp(1), borderColor);
        return drawable;
    }

    Button createButton(String label, boolean primaryAction) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTypeface(null, Typeface.BOLD);
        button.setMinHeight(dp(50));
        button.setMinimumWidth(0);
        button.setMinWidth(0);
        button.setPadding(dp(14), dp(9), dp(14), dp(9));
        // The disabled entry comes before the empty catch-all set because a ColorStateList takes
        // the first matching entry, so disabled buttons show hintColor text.
        button.setTextColor(new ColorStateList(
            new int[][] {new int[] {-android.R.attr.state_enabled}, new int[0]},
            new int[] {hintColor, primaryAction ? 0xFF041108 : textColor}
        ));
        // Primary buttons fill with accentColor and have no border; other buttons use fillColor
        // with a borderColor stroke and an accentColor ripple.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] {-android.R.attr.state_enabled},
            InteractionEffects.createRoundedShape(activity, fillColor, borderColor, 12));
        background.addState(new int[0], InteractionEffects.createRippleBackground(
            activity, primaryAction ? accentColor : fillColor,
            primaryAction ? 0 : borderColor, primaryAction ? 0xFF041108 : accentColor, 12));
        // Plain mode rebuilds the whole drawable with a zero stroke in both states and drops bold
        // text. It must run before setBackground below, which applies whichever drawable is
        // current.
        if (plain) {
            background = new StateListDrawable();
            background.addState(new int[] {-android.R.attr.state_enabled},
                InteractionEffects.createRoundedShape(activity, fillColor, 0, 12));
            background.addState(new int[0], InteractionEffects.createRippleBackground(
                activity, primaryAction ? accentColor : fillColor, 0,
                primaryAction ? 0xFF041108 : accentColor, 12));
            button.setTypeface(null, Typeface.NORMAL);
            button.setTextSize(14);
        }
        // Compact styling runs last so it overrides the earlier values. The BUTTON style sets 13sp
        // medium text, secondary buttons then drop to 12sp regular, and the minimum height becomes
        // 48dp instead of 50dp.
        if (compact) {
            button.setMinHeight(dp(COMPACT_BUTTON_HEIGHT));
            button.setPadding(dp(12), dp(8), dp(12), dp(8));
            UiHelper.applyTextStyle(button, UiHelper.TextStyle.BUTTON);
            if (!primaryAction) {
                button.setTextSize(AUXILIARY_TEXT_SIZE_SP);
                button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            }
        }
        button.setBackground(background);
        InteractionEffects.applyPressAnimator(button);
        return button;
    }

    TextView createText(String text, int sizeSp, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        // In compact mode the requested size is mapped down, e.g. 18sp becomes 14sp and 16sp
        // becomes 13sp.
        view.setTextSize(compact ? UiHelper.textSizeFor(sizeSp) : sizeSp);
        view.setTextColor(color);
        view.setLineSpacing(dp(3), 1f);
        if (compact) {
            view.setIncludeFontPadding(false);
            // This second call replaces the 3dp extra line spacing set above with a 1.35
            // multiplier and no extra spacing.
            view.setLineSpacing(0f, 1.35f);
        }
        return view;
    }

    TextView createTitle(String text) {
        TextView view = createText(text, 18, textColor);
        if (compact) {
            UiHelper.applyTextStyle(view, UiHelper.TextStyle.TITLE);
        } else {
            view.setTypeface(null, Typeface.BOLD);
        }
        // The top padding separates the title from whatever comes before it: 10dp in compact mode,
        // 16dp otherwise.
        view.setPadding(0, dp(compact ? 10 : 16), 0, 0);
        return view;
    }

    EditText createEditText(String hint, int minLines) {
        EditText editText = new EditText(activity);
        editText.setTextColor(textColor);
        editText.setHintTextColor(hintColor);
        editText.setHint(hint);
        editText.setTextSize(compact ? 13 : 16);
        editText.setMinLines(minLines);
        editText.setMinimumHeight(dp(48));
        // Input is multi-line with sentence capitalisation. Top gravity keeps the first line at
        // the top when minLines makes the box taller than its text.
        editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT
            | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setGravity(Gravity.TOP);
        editText.setPadding(dp(12), dp(compact ? 10 : 12), dp(12), dp(compact ? 10 : 12));
        editText.setBackground(InteractionEffects.createFocusBackground(
            activity, fillColor, borderColor, accentColor));
        return editText;
    }

    LinearLayout createRow(View spinner, View refreshButton) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Both children get zero width and weight 1, so they split the row evenly. The 8dp end
        // margin on the first child comes out of its half.
        ViewGroup.MarginLayoutParams spinnerParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        spinnerParams.setMarginEnd(dp(8));
        row.addView(spinner, spinnerParams);
        row.addView(refreshButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    void addResponsive(LinearLayout layout, View spinner, View refreshButton) {
        // The two views sit side by side only when the screen is wide and the font scale small;
        // otherwise each gets its own full-width line.
        if (isWideScreen()) {
            addSpaced(layout, createRow(spinner, refreshButton));
        } else {
            addSpaced(layout, spinner);
            addSpaced(layout, refreshButton);
        }
    }

    ScrollView wrapInScroll(LinearLayout layout) {
        ScrollView scrollView = new ScrollView(activity);
        // With fillViewport false, content shorter than the viewport keeps its own height.
        scrollView.setFillViewport(false);
        scrollView.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scrollView;
    }

    Dialog createDialog(String title, LinearLayout content) {
        Dialog dialog = new Dialog(activity);
        // The feature has to be requested before setContentView, because Dialog rejects window
        // feature requests once content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout dialogLayout = createColumn();
        dialogLayout.setBackgroundColor(backgroundColor);
        dialogLayout.setPadding(dp(16), dp(12), dp(16), dp(16));

        TextView titleView = createTitle(title);
        // createTitle has already applied the TITLE style in compact mode; here the padding is
        // cleared so the title lines up with the close button.
        if (compact) {
            UiHelper.applyTextStyle(titleView, UiHelper.TextStyle.TITLE);
            titleView.setPadding(0, 0, 0, 0);
        }
        Button closeButton = createButton("完成", false);
        // In compact mode the close button loses its fill and border and shows hintColor text over
        // an accent ripple.
        if (compact) UiHelper.styleButton(closeButton, this);
        closeButton.setContentDescription("关闭" + title);
        closeButton.setOnClickListener(v -> dialog.dismiss());
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(closeButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialogLayout.addView(header);
        // Zero height with weight 1 lets the content take all the height left under the header,
        // once the window is made full-screen on show.
        dialogLayout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        dialog.setContentView(dialogLayout);
        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent window background leaves dialogLayout's own color as the visible
            // backdrop. ADJUST_RESIZE shrinks the window so the keyboard does not cover inputs.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Window size and the entrance animation are applied only after the dialog is shown, not
        // while it is being built.
        dialog.setOnShowListener(shown -> onDialogShown(dialog, dialogLayout, shown));
        dialogLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {}

            @Override
            public void onViewDetachedFromWindow(View view) {
                InteractionEffects.resetView(view);
            }
        });
        return dialog;
    }

    private void onDialogShown(Dialog dialog, LinearLayout dialogLayout, DialogInterface shown) {
        Window window = dialog.getWindow();
        if (window != null) {
            // System window animations are turned off so only the layout animation below plays,
            // and the window is stretched to MATCH_PARENT in both directions.
            window.setWindowAnimations(0);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        if (compact) {
            UiHelper.animateIn(dialogLayout);
        } else {
            InteractionEffects.animateScaleIn(dialogLayout);
        }
    }

    /**
     * Wide means at least 360dp wide and a font scale of at most 1.15. A 411dp screen at scale 1.0
     * qualifies; the same screen at scale 1.3 does not.
     */
    boolean isWideScreen() {
        return activity.getResources().getConfiguration().screenWidthDp >= 360
            && activity.getResources().getConfiguration().fontScale <= 1.15f;
    }

    /**
     * Walks the tree depth first, setting each parent before its children, so every descendant
     * ends with the same enabled state.
     */
    void setEnabledRecursive(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabledRecursive(group.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(12) gives 33 and dp(1) gives 3.
     */
    int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
