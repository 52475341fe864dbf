/*
 * Builds and shows a full-screen dialog for editing the nickname and choosing one of 36 preset
 * avatars, then sends only the changed fields to the account API. The chosen avatar sits in a
 * one-element array, and the option views sit in a list; the click handlers, highlighting and
 * input locking all share both. On save, the session and the nickname are checked on the calling
 * thread, the update runs on the executor, and the result is posted through the handler to either
 * finishSave or showSaveError. The session owner is checked again before the callback gets the
 * updated account.
 */
package com.pellerio.gptimage2;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Has only static members and, being abstract, cannot be instantiated directly.
 */
abstract class ProfileEditDialog {
  /**
   * Receives the account returned by the server, but only if the session still matches the phone
   * and token captured when the dialog opened.
   */
  interface SaveCallback {
    void onSaved(AccountApi.Account account);
  }


  /**
   * The colour parameters are colour ints applied directly to views, backgrounds and the system
   * bars; callback is not called when the user cancels or nothing changed.
   */
  static void showEditDialog(Activity activity, AccountApi accountApi, ApiConfig config,
      ExecutorService executor, Handler handler, AccountApi.Account account, String phone,
      int bg, int card, int stroke, int text, int muted, int accent, SaveCallback callback) {
    // The token is read once here, so a logout or account switch while the dialog is open makes
    // the later isOwner checks fail and blocks the save.
    final String token = SessionStore.getToken();
    Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    LinearLayout root = new LinearLayout(activity);
    root.setFitsSystemWindows(true);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(bg);
    root.setPadding(dp(activity, 20), dp(activity, 16), dp(activity, 20), dp(activity, 16));

    TextView title = ProfileCard.createTextView(activity, "编辑资料", 20, text, true);
    title.setGravity(Gravity.START);
    root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    ScrollView scrollView = new ScrollView(activity);
    LinearLayout form = new LinearLayout(activity);
    form.setOrientation(LinearLayout.VERTICAL);
    form.setPadding(0, dp(activity, 20), 0, dp(activity, 20));
    scrollView.addView(form, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Zero height with weight 1 lets the scroll view fill whatever space the title, status line
    // and buttons leave, so the buttons stay on screen.
    root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    ImageView avatarPreview = new ImageView(activity);
    ProfileCard.makeCircular(avatarPreview);
    avatarPreview.setContentDescription("头像预览");
    ProfileCard.loadAvatar(avatarPreview, account.avatarId);
    LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(dp(activity, 80), dp(activity, 80));
    avatarLp.gravity = Gravity.CENTER_HORIZONTAL;
    form.addView(avatarPreview, avatarLp);

    TextView nameLabel = ProfileCard.createTextView(activity, "昵称", 14, text, true);
    nameLabel.setGravity(Gravity.START);
    nameLabel.setPadding(0, dp(activity, 24), 0, dp(activity, 8));
    form.addView(nameLabel);
    EditText nicknameInput = new EditText(activity);
    nicknameInput.setSingleLine(true);
    nicknameInput.setTextSize(16);
    nicknameInput.setTextColor(text);
    nicknameInput.setHintTextColor(muted);
    nicknameInput.setHint("输入五个汉字");
    nicknameInput.setText(account.nickname);
    // Disabling the field does not skip validation: saveProfile still requires the current
    // nickname to be five ideographs, even for an avatar-only change.
    nicknameInput.setEnabled(account.canChangeDisplayName);
    nicknameInput.setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 12));
    nicknameInput.setBackground(ProfileCard.roundedBackground(card, stroke, dp(activity, 12)));
    nicknameInput.setMinHeight(dp(activity, 52));
    form.addView(nicknameInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    TextView nameHint = ProfileCard.createTextView(activity, nicknameHint(account), 13, muted, false);
    nameHint.setGravity(Gravity.START);
    nameHint.setPadding(0, dp(activity, 8), 0, 0);
    form.addView(nameHint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    TextView avatarLabel = ProfileCard.createTextView(activity, "选择头像", 14, text, true);
    avatarLabel.setGravity(Gravity.START);
    avatarLabel.setPadding(0, dp(activity, 24), 0, dp(activity, 8));
    form.addView(avatarLabel);
    // A one-element array, so the click lambdas can change the selection even though captured
    // locals must be effectively final.
    final String[] selectedAvatar = {account.avatarId};
    final ArrayList<View> optionViews = new ArrayList<>();
    // 9 rows of 4 preset avatars, ids "ip-01" .. "ip-36"
    for (int row = 0; row < 9; row++) {
      LinearLayout rowView = new LinearLayout(activity);
      rowView.setGravity(Gravity.CENTER);
      form.addView(rowView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 72)));
      for (int column = 0; column < 4; column++) {
        // Index runs from 1 to 36; for example row 2, column 3 gives 2*4+3+1 = 12 and the id
        // "ip-12", with Locale.US keeping the digits ASCII.
        int index = row * 4 + column + 1;
        String avatarId = String.format(java.util.Locale.US, "ip-%02d", index);
        FrameLayout option = new FrameLayout(activity);
        // The tag is the value refreshAvatarSelection compares with the selected id.
        option.setTag(avatarId);
        option.setFocusable(true);
        option.setClickable(true);
        ImageView image = new ImageView(activity);
        ProfileCard.makeCircular(image);
        ProfileCard.loadAvatar(image, avatarId);
        option.addView(image, new FrameLayout.LayoutParams(dp(activity, 52), dp(activity, 52), Gravity.CENTER));
        option.setContentDescription("隼影头像 " + index);
        rowView.addView(option, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        optionViews.add(option);
        option.setOnClickListener(v -> applyAvatar(selectedAvatar, avatarId, avatarPreview, activity, optionViews, accent, stroke));
      }
    }
    // Highlights the account's current avatar; if that id is not one of the 36 presets, no option
    // is highlighted.
    refreshAvatarSelection(activity, optionViews, selectedAvatar[0], accent, stroke);
    TextView statusText = ProfileCard.createTextView(activity, "资料将同步到网页端和安卓端", 13, muted, false);
    statusText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    statusText.setPadding(0, dp(activity, 8), 0, dp(activity, 12));
    // The status line is added to root, outside the scroll view, so it stays visible; the polite
    // live region lets accessibility services announce each new message.
    root.addView(statusText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    LinearLayout actions = new LinearLayout(activity);
    Button cancel = ProfileCard.createButton(activity, "取消", text, card, stroke);
    Button save = ProfileCard.createButton(activity, "保存资料", Color.BLACK, accent, accent);
    LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    cancelLp.rightMargin = dp(activity, 12);
    actions.addView(cancel, cancelLp);
    actions.addView(save, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    root.addView(actions);

    cancel.setOnClickListener(v -> dismissDialog(dialog, v));
    save.setOnClickListener(v -> saveProfile(phone, token, statusText, nicknameInput, account, selectedAvatar,
        dialog, cancel, save, optionViews, executor, accountApi, config,
        handler, callback, v));

    dialog.setContentView(root);
    dialog.show();
    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawableResource(android.R.color.transparent);
      // Resize mode shrinks the window when the keyboard opens, so the weighted scroll view gets
      // smaller instead of the buttons being covered.
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      window.setStatusBarColor(bg);
      window.setNavigationBarColor(bg);
    }
  }


  private static void applyAvatar(String[] selectedAvatar, String avatarId, ImageView preview,
      Activity activity, ArrayList<View> optionViews, int accent, int stroke) {
    // Only updates the local selection, the preview and the highlight; nothing is sent until save.
    selectedAvatar[0] = avatarId;
    ProfileCard.loadAvatar(preview, avatarId);
    refreshAvatarSelection(activity, optionViews, avatarId, accent, stroke);
  }

  private static void dismissDialog(Dialog dialog, View v) {
    dialog.dismiss();
  }


  // True when the value is exactly five ideographic code points.
  private static boolean isFiveHanzi(String value) {
    // Counting code points lets an ideograph stored as a surrogate pair count once; an empty
    // string fails here.
    if (value.codePointCount(0, value.length()) != 5) {
      return false;
    }
    for (int i = 0; i < value.length(); ) {
      int cp = value.codePointAt(i);
      if (!Character.isIdeographic(cp)) {
        return false;
      }
      // Steps one or two chars, so i always lands on the start of a code point.
      i += Character.charCount(cp);
    }
    return true;
  }

  private static void saveProfile(String phone, String token, TextView statusText,
      EditText nicknameInput, AccountApi.Account account, String[] selectedAvatar, Dialog dialog,
      Button cancel, Button save, ArrayList<View> optionViews, ExecutorService executor,
      AccountApi accountApi, ApiConfig config, Handler handler, SaveCallback callback, View v) {
    // Checked again at tap time, because the session may have changed since the dialog opened.
    if (!SessionStore.isOwner(phone, token)) {
      statusText.setText("登录状态已变化，请重新登录");
      return;
    }
    // NFKC maps compatibility forms to their standard equivalents, so a nickname that looks the
    // same as the stored one compares equal and is not sent as a change.
    String nickname = java.text.Normalizer.normalize(nicknameInput.getText().toString().trim(),
        java.text.Normalizer.Form.NFKC);
    if (!isFiveHanzi(nickname)) {
      nicknameInput.setError("昵称请填写五个汉字");
      nicknameInput.requestFocus();
      return;
    }
    // Only fields that differ from the loaded account go into the body; put can throw
    // JSONException, which the catch turns into a status message.
    final JSONObject body = new JSONObject();
    try {
      if (!nickname.equals(account.nickname)) {
        body.put("displayName", nickname);
      }
      if (!selectedAvatar[0].equals(account.avatarId)) {
        body.put("avatarId", selectedAvatar[0]);
      }
    } catch (Exception e) {
      statusText.setText("资料格式有误，请重新填写");
      return;
    }
    // With nothing changed, the dialog closes without a request or a callback.
    if (body.length() == 0) {
      dialog.dismiss();
      return;
    }
    // Locks every input and blocks back or outside dismissal until the request finishes;
    // showSaveError undoes this on failure.
    save.setEnabled(false);
    cancel.setEnabled(false);
    nicknameInput.setEnabled(false);
    for (View option : optionViews) {
      option.setEnabled(false);
    }
    dialog.setCancelable(false);
    statusText.setText("正在保存并同步…");
    // The network call runs on the executor, and both outcomes are posted through the handler
    // instead of touching views from the executor thread.
    executor.submit(() -> {
      try {
        AccountApi.Account updated = accountApi.updateProfile(config, body, token);
        handler.post(() -> finishSave(phone, token, callback, updated, dialog));
      } catch (Exception e) {
        handler.post(() -> showSaveError(dialog, save, phone, token, statusText, cancel,
            nicknameInput, account, optionViews, e));
      }
    });
  }

  private static void finishSave(String phone, String token, SaveCallback callback,
      AccountApi.Account updated, Dialog dialog) {
    // If the session changed during the request, the update is dropped, but the dialog still
    // closes.
    if (SessionStore.isOwner(phone, token)) {
      callback.onSaved(updated);
    }
    dialog.dismiss();
  }

  private static void showSaveError(Dialog dialog, Button save, String phone, String token,
      TextView statusText, Button cancel, EditText nicknameInput, AccountApi.Account account,
      ArrayList<View> optionViews, Exception e) {
    // If the dialog is no longer showing, there is nothing to restore or report.
    if (!dialog.isShowing()) {
      return;
    }
    dialog.setCancelable(true);
    cancel.setEnabled(true);
    // After a session change only cancel comes back, so the user can close the dialog but cannot
    // retry with the old token.
    if (!SessionStore.isOwner(phone, token)) {
      statusText.setText("登录状态已变化，请关闭后重新登录");
      return;
    }
    save.setEnabled(true);
    // Restores the nickname field to the account's rename permission rather than simply enabling
    // it.
    nicknameInput.setEnabled(account.canChangeDisplayName);
    for (View option : optionViews) {
      option.setEnabled(true);
    }
    statusText.setText(errorMessage(e));
  }

  private static String nicknameHint(AccountApi.Account account) {
    if (account.canChangeDisplayName) {
      return "昵称为五个汉字，全站唯一；每个自然月可修改一次（北京时间）。";
    }
    // The next-change time goes to the Date constructor, so it is treated as epoch milliseconds
    // and shown as a date in the Asia/Shanghai zone.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy年M月d日", java.util.Locale.CHINA);
    formatter.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Shanghai"));
    return "本月昵称已修改，下次可修改：" + formatter.format(new Date(account.nextNameChangeAt))
        + "（北京时间）。头像可随时更换。";
  }

  /**
   * Maps the exception message, used as a server error code, to a user message; the code checks
   * come first, so an AuthException carrying "invalid_avatar" gets the avatar message, and
   * anything unmatched gets the generic network-retry text.
   */
  static String errorMessage(Exception e) {
    String code = e.getMessage();
    if ("display_name_taken".equals(code)) {
      return "这个昵称已被使用，换一个可爱的名字吧";
    }
    if ("display_name_monthly_limit".equals(code)) {
      return "本月改名次数已用完，下个月再来修改；头像仍可更换";
    }
    if ("invalid_display_name".equals(code)) {
      return "昵称请填写五个汉字";
    }
    if ("invalid_avatar".equals(code)) {
      return "请选择列表中的头像";
    }
    if (e instanceof AccountApi.AuthException
        && ((AccountApi.AuthException) e).statusCode == 401) {
      return "登录已过期，请退出后重新登录";
    }
    return "资料同步暂未成功，请检查网络后重试";
  }

  private static int dp(Activity activity, int value) {
    return ProfileCard.dpToPx(activity, value);
  }

  private static void refreshAvatarSelection(Activity activity, ArrayList<View> optionViews, String selectedId,
      int accent, int stroke) {
    for (View option : optionViews) {
      // Compares with each option's tag; the accent stroke marks the match, and every other option
      // is redrawn with a transparent stroke, which clears the previous highlight.
      boolean selected = selectedId.equals(option.getTag());
      option.setSelected(selected);
      option.setBackground(ProfileCard.roundedBackground(Color.TRANSPARENT,
          selected ? accent : Color.TRANSPARENT, dp(activity, 14)));
    }
  }

}
