/*
 * Shows an account card: a circular avatar beside a nickname and masked phone number, a row with
 * edit and sync buttons, and a status line below. The card starts with placeholder text and the
 * edit button disabled. bind fills in the nickname and avatar and enables editing, while setStatus
 * can update the status text at any time. The static helpers build the card's backgrounds, buttons
 * and text views and work on their own, with loadAvatar reading bundled avatar images from assets.
 */
package com.pellerio.gptimage2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.regex.Pattern;

final class ProfileCard extends LinearLayout {
    private final ImageView avatarView;
    private final TextView title;
    private final Button editButton;
    private final TextView statusView;

    /**
     * phone must be non-null because its length is read directly. editAction and syncAction run
     * from the buttons' click listeners.
     */
    ProfileCard(Context context, int cardColor, int strokeColor, int textColor, int hintColor, int themeColor, String phone, Runnable editAction, Runnable syncAction) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(dp(16), dp(18), dp(16), dp(16));
        setBackground(roundedBackground(cardColor, strokeColor, dp(16)));
        
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        avatarView = new ImageView(context);
        // The outline clips the avatar to a circle, and the background's 30dp radius on a 60dp
        // view draws a round border around it.
        makeCircular(avatarView);
        avatarView.setContentDescription("客户头像");
        // A generated icon is shown until bind loads the account's avatar.
        avatarView.setImageDrawable(InteractionEffects.createIconDrawable(
            context, 5, hintColor, themeColor, 32));
        avatarView.setBackground(roundedBackground(cardColor, strokeColor, dp(30)));
        header.addView(avatarView, new LayoutParams(dp(60), dp(60)));
        
        LinearLayout account = new LinearLayout(context);
        account.setOrientation(VERTICAL);
        account.setPadding(dp(14), 0, 0, 0);
        title = createTextView(context, "资料同步中", 19, textColor, true);
        title.setGravity(Gravity.START);
        account.addView(title, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        // Only an 11-digit number is shown, with its middle digits hidden.
        String phoneText = phone.length() == 11 ? phone.substring(0, 3) + " ···· " + phone.substring(7) : "";
        TextView phoneLabel = createTextView(context, phoneText, 13, hintColor, false);
        phoneLabel.setGravity(Gravity.START);
        LayoutParams phoneLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        phoneLp.topMargin = dp(4);
        account.addView(phoneLabel, phoneLp);
        // The account column takes all the width left beside the fixed 60dp avatar.
        header.addView(account, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        LinearLayout actions = new LinearLayout(context);
        LayoutParams actionsLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionsLp.topMargin = dp(16);
        addView(actions, actionsLp);
        editButton = createButton(context, "编辑资料", 0xff000000, themeColor, themeColor);
        // The edit button stays disabled until bind supplies account data; the sync button is
        // enabled from the start.
        editButton.setEnabled(false);
        editButton.setOnClickListener(v -> editAction.run());
        LayoutParams distributeLp = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        distributeLp.rightMargin = dp(10);
        actions.addView(editButton, distributeLp);
        Button syncButton = createButton(context, "同步资料", textColor, cardColor, strokeColor);
        syncButton.setOnClickListener(v -> syncAction.run());
        actions.addView(syncButton, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        
        statusView = createTextView(context, "", 12, hintColor, false);
        statusView.setGravity(Gravity.START);
        // A polite live region lets accessibility services announce new status text without
        // interrupting current speech.
        statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LayoutParams statusLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusLp.topMargin = dp(10);
        addView(statusView, statusLp);
    }

    void bind(AccountApi.Account account) {
        // A null, empty or whitespace-only nickname falls back to a default label. Otherwise the
        // trimmed name is shown and reused in the avatar description.
        String nickname = account.nickname != null && !account.nickname.trim().isEmpty() ? account.nickname.trim() : "创作者";
        title.setText(nickname);
        avatarView.setContentDescription(nickname + "的头像");
        loadAvatar(avatarView, account.avatarId);
        editButton.setEnabled(true);
    }

    void setStatus(String message) {
        statusView.setText(message);
    }

    private int dp(int value) {
        return dpToPx(getContext(), value);
    }

    /**
     * The radius is in pixels as passed, and the stroke is a fixed 1 pixel, not converted from dp.
     */
    static GradientDrawable roundedBackground(int fillColor, int strokeColor, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(radius);
        drawable.setStroke(1, strokeColor);
        return drawable;
    }

    static void loadAvatar(ImageView target, String avatarId) {
        // Only ids that match the pattern reach the asset path, so no other text can shape the
        // file name. A null or non-matching id, and any exception while opening or reading the
        // asset, shows the default icon.
        if (avatarId == null || !AVATAR_ID_PATTERN.matcher(avatarId).matches()) {
            target.setImageDrawable(InteractionEffects.createIconDrawable(
                target.getContext(), 5, 0xFF9EB5A7, 0xFF00E676, 32));
            return;
        }
        try (InputStream input = target.getContext().getAssets().open("avatars/" + avatarId + ".webp")) {
            target.setImageBitmap(BitmapFactory.decodeStream(input));
        } catch (Exception ignored) {
            target.setImageDrawable(InteractionEffects.createIconDrawable(
                target.getContext(), 5, 0xFF9EB5A7, 0xFF00E676, 32));
        }
    }

    /**
     * Matches ip-01 through ip-36 exactly: ip-07 passes, while ip-7, ip-00 and ip-37 do not.
     */
    private static final Pattern AVATAR_ID_PATTERN = Pattern.compile("ip-(0[1-9]|[12][0-9]|3[0-6])");

    static int dpToPx(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static Button createButton(Context context, String label, int textColor, int fillColor, int strokeColor) {
        Button button = new Button(context);
        button.setText(label);
        button.setTextColor(textColor);
        button.setTextSize(14);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setAllCaps(false);
        button.setMinHeight(dpToPx(context, 48));
        button.setMinimumWidth(0);
        button.setMinWidth(0);
        button.setPadding(dpToPx(context, 12), dpToPx(context, 8), dpToPx(context, 12), dpToPx(context, 8));
        button.setBackground(InteractionEffects.createRippleBackground(context, fillColor, strokeColor, 0xFF00E676, 12));
        // This replaces the single text color set above. The disabled entry comes first because
        // the first matching state wins, which greys out disabled buttons.
        button.setTextColor(new ColorStateList(
            new int[][] {new int[] {-android.R.attr.state_enabled}, new int[0]},
            new int[] {0xFF9EB5A7, textColor}
        ));
        InteractionEffects.applyPressAnimator(button);
        return button;
    }

    /**
     * Text is centered by default, so the card's own callers reset gravity to START.
     */
    static TextView createTextView(Context context, String content, int sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(content);
        view.setTextColor(color);
        view.setTextSize(sp);
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        view.setGravity(Gravity.CENTER);
        view.setLineSpacing(0f, 1.25f);
        return view;
    }

    static void makeCircular(ImageView imageView) {
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setPadding(0, 0, 0, 0);
        imageView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The oval is built from the view's width and height at the time the outline is
                // requested.
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        // Without clipToOutline the outline would only shape shadows; with it, the image is drawn
        // only inside the oval.
        imageView.setClipToOutline(true);
    }
}
