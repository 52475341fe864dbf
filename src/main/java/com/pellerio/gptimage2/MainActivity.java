package com.pellerio.gptimage2;

import app.bridge.LayoutIds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * The hub: sign-in, the home with the profile card, the generation form and the tool entries.
 * Every screen is built in code into the main layout's container with one DialogBuilder palette.
 */
public class MainActivity extends Activity {
    static final int BACKGROUND = 0xff0c1811;
    static final int FILL = 0xff112118;
    static final int BORDER = 0xff294434;
    static final int TEXT = 0xffe9f4ed;
    static final int HINT = 0xff9eb5a7;
    static final int ACCENT = 0xff00e676;

    final ExecutorService executor = Executors.newCachedThreadPool();
    final Handler handler = new Handler(Looper.getMainLooper());
    final AccountApi accountApi = new AccountApi();
    final Map<String, Catalog.Option> options = new HashMap<>();
    DialogBuilder ui;
    volatile ApiConfig config;
    FrameLayout screen;
    TaskPanel panel;
    ProfileCard profileCard;
    AccountApi.Account account;
    TextView statusText;

    /** One output slot of a generation batch. */
    static final class GenerationSlot {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.mainLayout);
        screen = findViewById(R.id.screen);
        ui = new DialogBuilder(this, BACKGROUND, TEXT, HINT, ACCENT, FILL, BORDER);
        config = new SettingsStore(this).loadConfig();
        TaskOutbox.init(this, "gpt_image2_assets");
        AssetStore.setAssetRoot(getFilesDir());
        ReplicationDrafts.init(this);
        if (SessionStore.hasSession()) showHome();
        else showSignIn();
    }

    /** Replaces the whole screen, closing a task page that was shown. */
    void setScreen(View view) {
        if (panel != null) panel.shutdown();
        panel = null;
        screen.removeAllViews();
        screen.addView(view, new FrameLayout.LayoutParams(-1, -1));
    }

    /** Shows a scrolling column with the palette's padding. */
    LinearLayout showColumn() {
        LinearLayout column = ui.createColumn();
        column.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(24));
        ScrollView scroll = ui.wrapInScroll(column);
        setScreen(scroll);
        return column;
    }

    void showPanel(TaskPanel page) {
        setScreen(page.getView());
        panel = page;
        page.scheduleRefresh();
    }

    String accountPhone() {
        return TaskOutbox.getAccountPhone();
    }

    // ---- sign-in and register ----

    void showSignIn() {
        LinearLayout column = showColumn();
        column.addView(ui.createTitle("登录创作工作室"));
        EditText phone = ui.createEditText("手机号（11 位）", 1);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        EditText password = ui.createEditText("密码", 1);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText referral = ui.createEditText("邀请码（选填，仅注册）", 1);
        TextView status = ui.createText("", 13, HINT);
        Button login = ui.createButton("登录", true);
        Button register = ui.createButton("注册", false);
        for (View v : new View[] {phone, password, referral, login, register, status}) ui.addSpaced(column, v);
        login.setOnClickListener(v -> submitAuth(false, phone, password, referral, status));
        register.setOnClickListener(v -> submitAuth(true, phone, password, referral, status));
    }

    private void submitAuth(boolean register, EditText phoneField, EditText passwordField, EditText referralField, TextView status) {
        String phone = phoneField.getText().toString().trim();
        String password = passwordField.getText().toString();
        String referral = referralField.getText().toString().trim();
        if (!phone.matches("\\d{11}")) { status.setText("请输入 11 位手机号"); return; }
        if (password.isEmpty()) { status.setText("请输入密码"); return; }
        status.setText(register ? "注册中…" : "登录中…");
        ApiConfig current = config;
        executor.execute(() -> {
            String message;
            try {
                AccountApi.Account result = register
                        ? accountApi.register(current, phone, sha256Hex(password), referral)
                        : accountApi.login(current, phone, password);
                getSharedPreferences("gpt_image2_assets", Context.MODE_PRIVATE).edit().putString("account_phone", phone).commit();
                handler.post(() -> { account = result; showHome(); });
                return;
            } catch (AccountApi.AuthException e) {
                message = e.getMessage();
            } catch (Exception e) {
                message = "账号服务暂不可用：" + e.getMessage();
            }
            String shown = message;
            handler.post(() -> status.setText(shown));
        });
    }

    static String sha256Hex(String value) throws java.security.NoSuchAlgorithmException {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) out.append(String.format("%02x", b));
        return out.toString();
    }

    // ---- home ----

    void showHome() {
        LinearLayout column = showColumn();
        profileCard = new ProfileCard(this, FILL, BORDER, TEXT, HINT, ACCENT, accountPhone(), this::editProfile, this::syncProfile);
        column.addView(profileCard);
        if (account != null) profileCard.bind(account);
        else syncProfile();
        statusText = ui.createText("", 13, HINT);
        ui.addSpaced(column, statusText);
        buildGenerationForm(column);
        addEntry(column, "音乐工作台", () -> new MusicWorkbench(this).show());
        addEntry(column, "视频超分", () -> showPanel(new VideoEnhancePanel(this, config, executor, handler, ui, this::showHome)));
        addEntry(column, "视频复刻", () -> new ReplicationScreen(this).show());
        addEntry(column, "资产库", () -> new AssetLibrary(this).show());
        addEntry(column, "任务中心", () -> new TaskCentre(this).show());
        addEntry(column, "网页工作室", () -> new StudioWebScreen(this).show());
        addEntry(column, "检查更新", () -> new UpdateCheck(this).check());
        addEntry(column, "退出登录", this::signOut);
    }

    void addEntry(LinearLayout column, String label, Runnable action) {
        Button button = ui.createButton(label, false);
        button.setOnClickListener(v -> action.run());
        ui.addSpaced(column, button);
    }

    void syncProfile() {
        ProfileCard card = profileCard;
        String token = SessionStore.getToken();
        ApiConfig current = config;
        card.setStatus("资料同步中…");
        executor.execute(() -> {
            try {
                AccountApi.Account result = accountApi.fetchAccount(current, token);
                handler.post(() -> { account = result; card.bind(result); card.setStatus("资料已同步"); });
            } catch (Exception e) {
                handler.post(() -> card.setStatus("资料同步失败：" + e.getMessage()));
            }
        });
    }

    void editProfile() {
        if (account == null) return;
        ProfileCard card = profileCard;
        ProfileEditDialog.showEditDialog(this, accountApi, config, executor, handler, account, accountPhone(),
                BACKGROUND, FILL, BORDER, TEXT, HINT, ACCENT, saved -> { account = saved; card.bind(saved); card.setStatus("资料已保存"); });
    }

    void signOut() {
        SessionStore.clearSession();
        CreativeServiceApi.clearSession();
        account = null;
        showSignIn();
    }

    // ---- activity plumbing ----

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1420 && panel instanceof VideoEnhancePanel) ((VideoEnhancePanel) panel).handleIncomingVideo(data);
        else if (requestCode == 1440 && panel instanceof AudioTaskPage) ((AudioTaskPage) panel).onActivityPicked(data);
        else if ((requestCode == 1441 || requestCode == 1442) && panel instanceof AudioTaskPage)
            ((AudioTaskPage) panel).onSaveLocationPicked(requestCode, resultCode == RESULT_OK && data != null ? data.getData() : null);
        else if (resultListener != null) resultListener.onResult(requestCode, resultCode, data);
    }

    /** A screen's own picker results (request codes other than the task pages'). */
    interface ResultListener { void onResult(int requestCode, int resultCode, Intent data); }
    ResultListener resultListener;

    @Override
    protected void onResume() {
        super.onResume();
        if (panel != null) panel.scheduleRefresh();
    }

    @Override
    protected void onPause() {
        if (panel != null) panel.cancelScheduledRefresh();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (panel != null) panel.shutdown();
        executor.shutdownNow();
        super.onDestroy();
    }

    // ---- generation form (bridge entry points) ----

    void buildGenerationForm(LinearLayout column) {
    }

    static Map<String, Catalog.Option> optionMap(MainActivity owner) {
        return owner.options;
    }

    static int textColor(MainActivity owner) {
        return TEXT;
    }

    static int dp(MainActivity owner, int dp) {
        return owner.ui.dp(dp);
    }

    public static void onGenerateClick(MainActivity activity, EditText promptInput, Spinner modelSpinner, Spinner sizeSpinner, Spinner qualitySpinner, Spinner styleSpinner, Spinner formatSpinner, Spinner countSpinner, View sourceView) {
    }

    public static void refreshSpinners(MainActivity activity, Spinner modelSpinner, Spinner sizeSpinner, Spinner qualitySpinner, Spinner countSpinner, TextView statusText) {
    }

    public static void refreshStatusSpinner(MainActivity activity, Spinner modelSpinner, Spinner sizeSpinner, Spinner qualitySpinner, TextView statusText, Spinner countSpinner) {
    }

    public static void refreshModelSpinner(MainActivity activity, Spinner modelSpinner, Spinner sizeSpinner, Spinner qualitySpinner, Spinner styleSpinner, TextView statusText, Spinner formatSpinner) {
    }

    public static void refreshTypeSpinner(MainActivity activity, Spinner typeSpinner, TextView statusText, Spinner sizeSpinner, Spinner countSpinner) {
    }

    public static void handleTaskResult(MainActivity activity, String requestId, String taskId, JSONObject task, JSONObject status) {
    }

    static void runGeneration(MainActivity activity, ApiConfig profile, String prompt, ImageGenerationRequest request, String size, String quality, GenerationSlot[] images, int count, String outputDir, AtomicInteger pendingCount) {
    }

    static void runGeneration(MainActivity activity, ApiConfig config, String prompt, VideoJobParams request, String outputDir, int count, GenerationSlot[] slots, AtomicInteger pending, String taskId) {
    }

    static void k1(MainActivity activity, ApiConfig config, JSONObject requestJson, JSONObject extraJson, String prompt, String fileName) {
        // Music generation (GenerateRunnable, on the executor): submit, query until finished, download the result
        // into the app's files under fileName; the music workbench records the work with its draft and prompt.
        String token = SessionStore.getToken();
        java.io.File output = new java.io.File(activity.getFilesDir(), fileName);
        String error = null;
        try {
            String id = StudioApi.requestJson(config, "/audio-generations", requestJson, token).optString("id");
            while (true) {
                // The id must be audio_<32 hex> (StudioApi's path check), so it is safe in the query below.
                JSONObject task = StudioApi.requestJson(config, "/audio-generations/" + id, null, token);
                if ("completed".equals(task.optString("status"))) break;
                if ("failed".equals(task.optString("status"))) throw new java.io.IOException(task.optString("error", "音乐未生成"));
                Thread.sleep(5000);
            }
            StudioApi.downloadToFile(config, "/audio-generation/result?id=" + id, token, output);
        } catch (Exception e) {
            output.delete();
            error = "音乐生成失败：" + e.getMessage();
        }
        String failure = error;
        activity.handler.post(() -> MusicWorkbench.generationEnded(activity, extraJson, prompt, fileName, failure));
    }
}
