/*
 * Builds every screen of the app in code inside one container: sign-in, a home with the profile
 * card, a generation form and entries to the other tools. Work that touches the network runs on
 * the cached executor and reports back through the main-thread handler, so views are only changed
 * in posted runnables. The generation form is wired through bridge runnables that call back into
 * the static refresh methods here. A generate click adds waiting slots, creates a server task,
 * polls it and hands the output URLs to deliverAll, which fills the slots one by one. Recovered or
 * looked-up tasks reach the same delivery through handleTaskResult.
 */
package com.pellerio.gptimage2;

import app.bridge.GenerateClickListener;
import app.bridge.LayoutIds;
import app.bridge.ModelSpinnerRunnable;
import app.bridge.SpinnerRefreshRunnable;
import app.bridge.StatusSpinnerRunnable;
import app.bridge.TypeSpinnerRunnable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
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

    /**
     * Workers for sign-in, profile sync, settings loads and generations; onDestroy interrupts them
     * with shutdownNow.
     */
    final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Posts to the main thread; every view change made from a worker goes through this handler.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final AccountApi accountApi = new AccountApi();
    /**
     * Display labels keyed by spinner item; setItems only adds missing keys, while refreshSpinners
     * overwrites model names with their display names.
     */
    final Map<String, Catalog.Option> options = new HashMap<>();
    DialogBuilder ui;
    /**
     * Volatile because loadSettings replaces it on the main thread while workers such as
     * deliverAll read activity.config.
     */
    volatile ApiConfig config;
    FrameLayout screen;
    TaskPanel panel;
    ProfileCard profileCard;
    AccountApi.Account account;
    TextView statusText;
    /** The music workbench last shown; generateMusic reports to it. */
    MusicWorkbench music;

    /** One output slot of a generation batch: the waiting animation, then the image or video, or the error. */
    static final class GenerationSlot {
        /**
         * Holds first the waiting animation, then the finished output; its height is fixed at
         * dp(240) by the constructor.
         */
        final FrameLayout frame;
        final AnimatedImageView waiting;
        final TextView caption;

        /**
         * Adds itself to activity.results at once, so it must be built on the main thread after
         * buildGenerationForm has created results.
         */
        GenerationSlot(MainActivity activity, String title) {
            frame = new FrameLayout(activity);
            waiting = new AnimatedImageView(activity);
            frame.addView(waiting, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            caption = activity.ui.createText(title, 13, HINT);
            activity.results.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.ui.dp(240)));
            activity.results.addView(caption);
            waiting.setActive(true);
        }

        /**
         * The waiting animation is stopped before it is removed, then the output fills the whole
         * frame.
         */
        void show(View output, String text) {
            waiting.setActive(false);
            frame.removeAllViews();
            frame.addView(output, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            caption.setText(text);
        }

        /**
         * Leaves the stopped animation in the frame and only changes the caption, so the slot
         * keeps its height.
         */
        void fail(String message) {
            waiting.setActive(false);
            caption.setText("生成失败：" + message);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.mainLayout);
        screen = findViewById(R.id.screen);
        ui = new DialogBuilder(this, BACKGROUND, TEXT, HINT, ACCENT, FILL, BORDER);
        // Loaded before any screen is built, since sign-in, home and the form all read config.
        config = new SettingsStore(this).loadConfig();
        TaskOutbox.init(this, "gpt_image2_assets");
        AssetStore.setAssetRoot(getFilesDir());
        ReplicationDrafts.init(this);
        // With a session the home is shown first, then tasks left unfinished are recovered into
        // it; without one only sign-in shows.
        if (SessionStore.hasSession()) { showHome(); TaskCentre.recoverTasks(this); }
        else showSignIn();
    }

    /** Replaces the whole screen, closing a task page that was shown. */
    void setScreen(View view) {
        // A task page is shut down before its view is dropped; clearing resultListener keeps
        // picker results from reaching a screen that is gone.
        if (panel != null) panel.shutdown();
        panel = null;
        resultListener = null;
        screen.removeAllViews();
        screen.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Shows a scrolling column with the palette's padding. */
    LinearLayout showColumn() {
        LinearLayout column = ui.createColumn();
        column.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(24));
        ScrollView scroll = ui.wrapInScroll(column);
        // setScreen runs before the column is returned, so callers add views to a column already
        // on screen.
        setScreen(scroll);
        return column;
    }

    void showPanel(TaskPanel page) {
        // panel is set after setScreen, because setScreen shuts down and clears the previous
        // panel.
        setScreen(page.getView());
        panel = page;
        // Starts the page's periodic refresh; onPause and onResume stop and restart it while this
        // page is current.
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
        // Input is checked before any network call: the phone must be exactly eleven digits and
        // the password non-empty, otherwise only the status line changes.
        if (!phone.matches("\\d{11}")) { status.setText("请输入 11 位手机号"); return; }
        if (password.isEmpty()) { status.setText("请输入密码"); return; }
        status.setText(register ? "注册中…" : "登录中…");
        // The config is read once here so the worker uses the settings of the moment of the click.
        ApiConfig current = config;
        executor.execute(() -> {
            String message;
            try {
                AccountApi.Account result = register
                        ? accountApi.register(current, phone, sha256Hex(password), referral)
                        : accountApi.login(current, phone, password);
                // commit writes synchronously on the worker, so the phone is stored before the
                // home screen is posted.
                getSharedPreferences("gpt_image2_assets", Context.MODE_PRIVATE).edit().putString("account_phone", phone).commit();
                handler.post(() -> { account = result; showHome(); });
                // Return skips the status post below; only the failure paths reach it.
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
        // Each digest byte becomes two lowercase hex digits, so the result is always 64 characters
        // long.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) out.append(String.format("%02x", b));
        return out.toString();
    }

    // ---- home ----

    void showHome() {
        LinearLayout column = showColumn();
        // The card gets this activity's edit and sync callbacks; it is replaced each time the home
        // is rebuilt.
        profileCard = new ProfileCard(this, FILL, BORDER, TEXT, HINT, ACCENT, accountPhone(), this::editProfile, this::syncProfile);
        column.addView(profileCard);
        // A signed-in account is shown at once; otherwise the card is filled by a server fetch.
        if (account != null) profileCard.bind(account);
        else syncProfile();
        statusText = ui.createText("", 13, HINT);
        ui.addSpaced(column, statusText);
        // The form is built after statusText exists, because the bridge runnables are given
        // statusText.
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
        // The card is captured so the result binds to the card that asked, even if the home is
        // rebuilt meanwhile.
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
        // Nothing opens until an account is known, for example while the first profile sync is
        // still running.
        if (account == null) return;
        ProfileCard card = profileCard;
        ProfileEditDialog.showEditDialog(this, accountApi, config, executor, handler, account, accountPhone(),
                BACKGROUND, FILL, BORDER, TEXT, HINT, ACCENT, saved -> { account = saved; card.bind(saved); card.setStatus("资料已保存"); });
    }

    void signOut() {
        // Both session stores are cleared before sign-in is shown, so later calls carry no token.
        SessionStore.clearSession();
        CreativeServiceApi.clearSession();
        account = null;
        showSignIn();
    }

    // ---- activity plumbing ----

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the current task page only when it has the matching type; anything
        // unmatched falls through to a screen's resultListener.
        if (requestCode == 1420 && panel instanceof VideoEnhancePanel) ((VideoEnhancePanel) panel).handleIncomingVideo(data);
        else if (requestCode == AudioTaskPage.PICK_AUDIO && panel instanceof AudioTaskPage) ((AudioTaskPage) panel).onAudioPicked(data);
        else if ((requestCode == AudioTaskPage.CREATE_AUDIO || requestCode == AudioTaskPage.CREATE_TEXT) && panel instanceof AudioTaskPage)
            ((AudioTaskPage) panel).onSaveLocationPicked(requestCode, resultCode == RESULT_OK && data != null ? data.getData() : null);
        else if (resultListener != null) resultListener.onResult(requestCode, resultCode, data);
    }

    /** A screen's own picker results (request codes other than the task pages'). */
    interface ResultListener { void onResult(int requestCode, int resultCode, Intent data); }
    ResultListener resultListener;

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the current page's refresh stopped in onPause.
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
        // shutdownNow interrupts running generations; failAll then reports an interrupted one as
        // cancelled.
        executor.shutdownNow();
        super.onDestroy();
    }

    // ---- generation form (bridge entry points) ----

    /** What the form makes, "image" or "video" (the type spinner's pick). */
    String kind = "image";
    /** Why the last settings load failed. */
    volatile String settingsError = "";
    /** The generation slots, under the form. */
    LinearLayout results;

    void buildGenerationForm(LinearLayout column) {
        column.addView(ui.createTitle("AI 创作"));
        Spinner type = optionSpinner("创作类型");
        // The model picker starts with an empty map; refreshSpinners fills it once settings load.
        ModelPickerSpinner model = new ModelPickerSpinner(this, new LinkedHashMap<>());
        EditText prompt = ui.createEditText("描述想要生成的画面", 3);
        Spinner size = optionSpinner("尺寸或画幅");
        Spinner quality = optionSpinner("画质或分辨率");
        Spinner style = optionSpinner("风格、背景或时长");
        Spinner format = optionSpinner("输出格式");
        Spinner count = optionSpinner("生成数量");
        Button generate = ui.createButton("开始生成", true);
        results = ui.createColumn();
        for (View v : new View[] {type, model, prompt, size, quality, style, format, count, generate, results}) ui.addSpaced(column, v);
        // The four runnables hold the form's spinners so the static refresh methods can be called
        // with them later.
        Runnable typeChanged = new TypeSpinnerRunnable(this, type, statusText, size, count);
        Runnable loaded = new SpinnerRefreshRunnable(this, model, size, quality, count, statusText);
        Runnable modelChanged = new ModelSpinnerRunnable(this, model, size, quality, style, statusText, format);
        Runnable failed = new StatusSpinnerRunnable(this, model, size, quality, statusText, count);
        setItems(type, Catalog.TYPES);
        // kind is restored so a rebuilt home keeps the type picked before.
        type.setSelection(Arrays.asList(Catalog.TYPES).indexOf(kind));
        setItems(count, Catalog.COUNTS);
        type.setOnItemSelectedListener(onPick(() -> {
            // A selection event for the type already current is ignored, so setting the initial
            // selection does not start a second settings load.
            if (kind.equals(type.getSelectedItem())) return;
            typeChanged.run();
            loadSettings(loaded, modelChanged, failed);
        }));
        model.setOnItemSelectedListener(onPick(modelChanged));
        generate.setOnClickListener(new GenerateClickListener(this, prompt, model, size, quality, style, format, count));
        // The form is set up for the current kind at once, without waiting for a type selection
        // event.
        typeChanged.run();
        loadSettings(loaded, modelChanged, failed);
    }

    /** Loads the settings of the form's kind on the executor, then refreshes the form through the bridge runnables. */
    void loadSettings(Runnable loaded, Runnable modelChanged, Runnable failed) {
        // config and kind are read on the main thread before the worker starts, so the load
        // fetches for the type picked at this moment.
        ApiConfig current = config;
        String wanted = kind;
        executor.execute(() -> {
            try {
                ApiConfig fetched = new ConfigFetcher().fetchConfig(current, wanted);
                handler.post(() -> {
                    // A load for a type that is no longer picked is dropped.
                    if (!wanted.equals(kind)) return;
                    config = fetched;
                    loaded.run();
                    modelChanged.run();
                });
            } catch (Exception e) {
                // Stored before failed is posted, so refreshStatusSpinner can show the reason; a
                // failed load is not checked against kind.
                settingsError = String.valueOf(e.getMessage());
                handler.post(failed);
                // Model options are still refreshed after a failure, from whatever config is
                // current.
                handler.post(modelChanged);
            }
        });
    }

    Spinner optionSpinner(String description) {
        Spinner spinner = new Spinner(this);
        spinner.setContentDescription(description);
        return spinner;
    }

    /** Gives a spinner these items, labelled through the options map, keeping its pick while it is still offered. */
    void setItems(Spinner spinner, String[] items) {
        Object picked = spinner.getSelectedItem();
        for (String item : items) options.putIfAbsent(item, Catalog.option(item));
        spinner.setAdapter(new DropdownAdapter(this, this, android.R.layout.simple_spinner_item, items));
        // The old pick is kept when it is still offered; otherwise indexOf gives -1 and Math.max
        // selects the first item, so a "4" pick becomes index 0 when the new list lacks it.
        spinner.setSelection(Math.max(0, Arrays.asList(items).indexOf(picked)));
    }

    static AdapterView.OnItemSelectedListener onPick(Runnable action) {
        return new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { action.run(); }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        };
    }

    static ApiConfig.ModelSpec selectedSpec(Spinner modelSpinner) {
        // Gives null when the picked name has no spec, as when the picker offers only
        // config.model.
        return ((ModelPickerSpinner) modelSpinner).models.get(String.valueOf(modelSpinner.getSelectedItem()));
    }

    /** The strings of a JSON array field (none when absent). */
    static List<String> listOf(JSONObject object, String key) {
        List<String> values = new ArrayList<>();
        JSONArray array = object == null ? null : object.optJSONArray(key);
        // A missing object or key gives an empty list; optString turns non-string elements into
        // their string form.
        for (int i = 0; array != null && i < array.length(); i++) values.add(array.optString(i));
        return values;
    }

    /** A model's own options, or the defaults when it has none. */
    static String[] orDefaults(List<?> values, String[] defaults) {
        // Null or empty values fall back to the defaults; otherwise each value is converted with
        // String.valueOf.
        if (values == null || values.isEmpty()) return defaults;
        String[] items = new String[values.size()];
        for (int i = 0; i < items.length; i++) items[i] = String.valueOf(values.get(i));
        return items;
    }

    public static void onGenerateClick(MainActivity activity, EditText promptInput, Spinner modelSpinner, Spinner sizeSpinner, Spinner qualitySpinner, Spinner styleSpinner, Spinner formatSpinner, Spinner countSpinner, View sourceView) {
        String prompt = promptInput.getText().toString().trim();
        // An empty or blank prompt stops here with only a status message.
        if (prompt.isEmpty()) {
            activity.statusText.setText("请先输入提示词");
            return;
        }
        String model = String.valueOf(modelSpinner.getSelectedItem());
        String size = String.valueOf(sizeSpinner.getSelectedItem());
        String quality = String.valueOf(qualitySpinner.getSelectedItem());
        String style = String.valueOf(styleSpinner.getSelectedItem());
        if ("video".equals(activity.kind)) {
            // For a video, size holds the aspect ratio, quality the resolution and style the duration.
            String seconds = style.replaceAll("[^0-9]", "");
            if (seconds.isEmpty()) {
                activity.statusText.setText("请选择视频时长");
                return;
            }
            // pixelSize turns the ratio and resolution into a pixel size, or null for forms it
            // does not know.
            VideoJobParams request = new VideoJobParams(prompt, model, size, pixelSize(size, quality), quality, Integer.parseInt(seconds), null, null, null, null, null);
            activity.statusText.setText("视频生成中…");
            // A video is a single output: one slot, a pending count of 1, run by GenerationTask.
            activity.executor.execute(new GenerationTask(activity, activity.config, prompt, request, activity.outputDir(), 1, activity.addSlots(1, "视频"), new AtomicInteger(1), ""));
            return;
        }
        // The count spinner holds only digit items, as COUNTS gives "1" to "4".
        int count = Integer.parseInt(String.valueOf(countSpinner.getSelectedItem()));
        // ratioOf gives the reduced ratio of a pixel size, such as "3:2" for "1536x1024".
        ImageGenerationRequest request = new ImageGenerationRequest(prompt, null, ratioOf(size), null, size, count, model, null);
        // Models that offer backgrounds list them in place of styles.
        ApiConfig.ModelSpec spec = selectedSpec(modelSpinner);
        // Example: a spec listing backgroundOptions "auto" and "transparent" with "transparent"
        // picked sends background=transparent; without a spec it is sent as style.
        boolean background = spec != null && listOf(spec.json, "backgroundOptions").contains(style);
        try {
            // The format is sent with every image request, even though the spinner's items come
            // from the model or the defaults.
            request.extras.put(background ? "background" : "style", style).put("output_format", String.valueOf(formatSpinner.getSelectedItem()));
        } catch (JSONException e) {
            activity.statusText.setText("生成参数无效：" + e.getMessage());
            return;
        }
        activity.statusText.setText("图片生成中…");
        // The same pending count starts at the number of slots, so deliverAll's last decrement
        // posts the done message.
        activity.executor.execute(new ImageGenerationTask(activity, activity.config, prompt, request, size, quality, activity.addSlots(count, "图片"), count, activity.outputDir(), new AtomicInteger(count)));
    }

    /** "1536x1024" gives "3:2"; other forms give null (the request's default). */
    static String ratioOf(String size) {
        // Sizes not written as digits x digits, such as an aspect ratio, give null.
        if (!size.matches("\\d+x\\d+")) return null;
        int width = Integer.parseInt(size.split("x")[0]), height = Integer.parseInt(size.split("x")[1]);
        // For 1536x1024 the gcd is 512, giving 1536/512=3 and 1024/512=2.
        int gcd = BigInteger.valueOf(width).gcd(BigInteger.valueOf(height)).intValue();
        return width / gcd + ":" + height / gcd;
    }

    /** "16:9" at "720P" gives "1280x720"; other forms give null (the request's default). */
    static String pixelSize(String ratio, String resolution) {
        // Both parts must match, so "adaptive" or "1080K" give null.
        if (!ratio.matches("\\d+:\\d+") || !resolution.matches("\\d+P")) return null;
        int width = Integer.parseInt(ratio.split(":")[0]), height = Integer.parseInt(ratio.split(":")[1]);
        int side = Integer.parseInt(resolution.replace("P", ""));
        // The resolution fixes the shorter side: 9:16 at 1080P gives 1080x1920; integer division
        // truncates any remainder.
        return width >= height ? side * width / height + "x" + side : side + "x" + side * height / width;
    }

    /** Where finished videos are saved. */
    String outputDir() {
        return new File(getFilesDir(), "generated").getPath();
    }

    /** Adds count waiting slots under the form. */
    GenerationSlot[] addSlots(int count, String what) {
        GenerationSlot[] slots = new GenerationSlot[count];
        // Slot captions are numbered from 1, for example "图片 2 生成中…" for the second.
        for (int i = 0; i < count; i++) slots[i] = new GenerationSlot(this, what + " " + (i + 1) + " 生成中…");
        return slots;
    }

    /** The loaded models fill the picker; a config without models offers its own model. */
    public static void refreshSpinners(MainActivity activity, Spinner modelSpinner, Spinner sizeSpinner, Spinner qualitySpinner, Spinner countSpinner, TextView statusText) {
        LinkedHashMap<String, ApiConfig.ModelSpec> specs = ((ModelPickerSpinner) modelSpinner).models;
        // The picker's map is refilled from the current config on each load.
        specs.clear();
        for (ApiConfig.ModelSpec spec : activity.config.models) {
            specs.put(spec.name, spec);
            activity.options.put(spec.name, new Catalog.Option(spec.displayName));
        }
        // Passes the keys in the config's order; with no models the config's single model is
        // offered and the count says 0.
        activity.setItems(modelSpinner, specs.isEmpty() ? new String[] {activity.config.model} : specs.keySet().toArray(new String[0]));
        // The kind's label is taken from Catalog, so "image" reads as 图片.
        statusText.setText(specs.size() + " 个可用" + Catalog.option(activity.kind).label + "模型");
    }

    /** Loading failed: the form offers the current settings and says why. */
    public static void refreshStatusSpinner(MainActivity activity, Spinner modelSpinner, Spinner sizeSpinner, Spinner qualitySpinner, TextView statusText, Spinner countSpinner) {
        // Rebuilds the model list from the config still in place, then replaces the count message
        // with the error.
        refreshSpinners(activity, modelSpinner, sizeSpinner, qualitySpinner, countSpinner, statusText);
        statusText.setText("创作设置读取失败：" + activity.settingsError);
    }

    /**
     * The options follow the selected model: a video model's aspect ratios, resolutions and durations, an image
     * model's catalog parameters (its backgrounds where it has no styles); Catalog's defaults where it has none.
     */
    public static void refreshModelSpinner(MainActivity activity, Spinner modelSpinner, Spinner sizeSpinner, Spinner qualitySpinner, Spinner styleSpinner, TextView statusText, Spinner formatSpinner) {
        ApiConfig.ModelSpec spec = selectedSpec(modelSpinner);
        boolean video = "video".equals(activity.kind);
        // Videos have no output format, so that spinner is hidden instead of filled.
        formatSpinner.setVisibility(video ? View.GONE : View.VISIBLE);
        if (video) {
            List<String> durations = new ArrayList<>();
            // Each duration is written with an "s" suffix, so 5 becomes "5s" and Catalog labels it
            // in seconds.
            if (spec != null) for (Object seconds : spec.durations) durations.add(seconds + "s");
            activity.setItems(sizeSpinner, orDefaults(spec == null ? null : spec.aspectRatios, Catalog.ASPECT_RATIOS));
            activity.setItems(qualitySpinner, orDefaults(spec == null ? null : spec.resolutions, Catalog.RESOLUTIONS));
            activity.setItems(styleSpinner, orDefaults(durations, Catalog.DURATIONS));
            return;
        }
        JSONObject parameters = spec == null ? null : spec.json.optJSONObject("imageParameters");
        List<String> backgrounds = listOf(spec == null ? null : spec.json, "backgroundOptions");
        activity.setItems(sizeSpinner, orDefaults(listOf(parameters, "sizes"), Catalog.SIZES));
        activity.setItems(qualitySpinner, orDefaults(listOf(parameters, "qualities"), Catalog.QUALITIES));
        // Styles win over backgrounds; backgrounds are used only when the parameters list no
        // styles, and STYLES only when neither exists.
        activity.setItems(styleSpinner, orDefaults(listOf(parameters, "styles"), orDefaults(backgrounds, Catalog.STYLES)));
        activity.setItems(formatSpinner, orDefaults(listOf(parameters, "formats"), Catalog.FORMATS));
    }

    /** A type was picked: its default sizes show until its models load; videos are made one at a time. */
    public static void refreshTypeSpinner(MainActivity activity, Spinner typeSpinner, TextView statusText, Spinner sizeSpinner, Spinner countSpinner) {
        // kind changes here, before the new settings load, so loadSettings and the stale-load
        // check see the new type.
        activity.kind = String.valueOf(typeSpinner.getSelectedItem());
        boolean video = "video".equals(activity.kind);
        activity.setItems(sizeSpinner, video ? Catalog.ASPECT_RATIOS : Catalog.SIZES);
        // Video requests always make one output, so the count is hidden.
        countSpinner.setVisibility(video ? View.GONE : View.VISIBLE);
        statusText.setText("读取" + Catalog.option(activity.kind).label + "创作设置…");
    }

    /**
     * A task that finished elsewhere (recovered, or found in the task centre): its outputs go to new slots as a
     * generation's do; a text task (a replication prompt) is taken into video replication.
     */
    public static void handleTaskResult(MainActivity activity, String requestId, String taskId, JSONObject task, JSONObject status) {
        String kind = task.optString("kind", "image");
        List<String> urls;
        try {
            // A task that did not complete is reported with its error text, or a default, and no
            // slot is added.
            if (!TaskOutbox.isCompletedState(status)) throw new IOException(status.optString("error", "没有结果"));
            urls = outputUrls(kind, status);
        } catch (IOException e) {
            activity.statusText.setText("任务 " + taskId + " 未完成：" + e.getMessage());
            return;
        }
        // Text tasks add no slots; their result text is imported as a replication draft before
        // that screen opens.
        if ("text".equals(kind)) {
            // A replication prompt: its continuation becomes the account's replication draft (when it has none).
            try {
                ReplicationDrafts.importContinuation(activity.accountPhone(), task, new TextClient().extractText(status.getJSONObject("result")));
            } catch (Exception e) {
                activity.statusText.setText("任务 " + taskId + " 未能转入视频复刻：" + e.getMessage());
                return;
            }
            new ReplicationScreen(activity).show();
            return;
        }
        // One slot per output URL; with no URLs no slot is added and no done message is posted.
        GenerationSlot[] slots = activity.addSlots(urls.size(), "video".equals(kind) ? "视频" : "图片");
        activity.executor.execute(() -> deliverAll(activity, kind, urls, slots, activity.outputDir(), new AtomicInteger(slots.length)));
    }

    /** A finished task's outputs: an image task's result urls, a video task's video URL (as VideoGenerationClient reads it). */
    static List<String> outputUrls(String kind, JSONObject status) throws IOException {
        List<String> urls = new ArrayList<>();
        // A video task has a single output, the URL the video client reads from the status.
        if ("video".equals(kind)) urls.add(new VideoGenerationClient().buildResultFromTask(status).videoUrl);
        else urls.addAll(listOf(status.optJSONObject("result"), "urls"));
        return urls;
    }

    static void runGeneration(MainActivity activity, ApiConfig profile, String prompt, ImageGenerationRequest request, String size, String quality, GenerationSlot[] images, int count, String outputDir, AtomicInteger pendingCount) {
        try {
            // The base fields go first; extras with the same key are put afterwards and replace
            // them.
            JSONObject payload = new JSONObject().put("prompt", request.prompt).put("model", request.model).put("size", size).put("n", count)
                    .put("quality", quality).put("aspect_ratio", request.aspectRatio);
            for (Iterator<String> keys = request.extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                payload.put(key, request.extras.get(key));
            }
            JSONObject task = TaskOutbox.createTask(TaskOutbox.newRequestId("gen"), "image", "image", profile.imageUrl, payload, new JSONObject().put("prompt", prompt));
            // Blocks the worker until the task ends; an interruption or failed task lands in the
            // catch and fails every slot.
            JSONObject status = TaskOutbox.pollUntilDone(profile, task, null);
            deliverAll(activity, "image", outputUrls("image", status), images, outputDir, pendingCount);
        } catch (Exception e) {
            failAll(activity, images, e);
        }
    }

    static void runGeneration(MainActivity activity, ApiConfig config, String prompt, VideoJobParams request, String outputDir, int count, GenerationSlot[] slots, AtomicInteger pending, String taskId) {
        try {
            AssetRef video = new VideoGenerationClient().generateWithCallback(config, request,
                    id -> activity.handler.post(() -> slots[0].caption.setText("视频任务 " + id + " 生成中…")));
            deliverAll(activity, "video", Collections.singletonList(video.videoUrl), slots, outputDir, pending);
        } catch (Exception e) {
            failAll(activity, slots, e);
        }
    }

    /**
     * On a worker: downloads each output and shows it in its slot. Images go to the account's assets, videos of
     * the service under outputDir (other video URLs play as they are). The batch's last slot says it is done.
     */
    static void deliverAll(MainActivity activity, String kind, List<String> urls, GenerationSlot[] slots, String outputDir, AtomicInteger pending) {
        for (int i = 0; i < slots.length; i++) {
            GenerationSlot slot = slots[i];
            try {
                // A slot beyond the returned URLs fails with its own message instead of stopping
                // the others.
                if (i >= urls.size()) throw new IOException("任务没有返回第 " + (i + 1) + " 个结果");
                String url = urls.get(i);
                if ("video".equals(kind)) {
                    String source = url;
                    // Only the service's own URLs are downloaded to a file first, with the session
                    // token; other URLs go to VideoView directly.
                    if (url.startsWith("https://studio.example/")) {
                        File file = new File(outputDir, TaskOutbox.newRequestId("video") + ".mp4");
                        // Makes outputDir on the first download, since nothing creates it
                        // beforehand.
                        file.getParentFile().mkdirs();
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            out.write(CreativeServiceApi.downloadAsset(activity.config, url, "video", SessionStore.getToken()));
                        }
                        source = file.getPath();
                    }
                    String path = source;
                    activity.handler.post(() -> {
                        VideoView video = new VideoView(activity);
                        video.setVideoPath(path);
                        slot.show(video, "视频已生成");
                        video.start();
                    });
                } else {
                    byte[] bytes = CreativeServiceApi.downloadAsset(activity.config, url, "image", SessionStore.getToken());
                    // saveAsset answers null for an asset deleted here before.
                    boolean stored = AssetStore.saveAsset(activity.accountPhone(), AssetLibrary.assetId(url), bytes) != null;
                    // Decoding happens on the worker so the main thread only sets the bitmap.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    activity.handler.post(() -> {
                        ImageView image = new ImageView(activity);
                        image.setImageBitmap(bitmap);
                        slot.show(image, stored ? "已存入资产库" : "已生成（该图片已从资产库删除）");
                    });
                }
            } catch (Exception e) {
                activity.handler.post(() -> slot.fail(String.valueOf(e.getMessage())));
            }
            // Runs for failed slots too; with three slots the third decrement reaches 0 and posts
            // 生成完成 once.
            if (pending.decrementAndGet() == 0) activity.handler.post(() -> activity.statusText.setText("生成完成"));
        }
    }

    static void failAll(MainActivity activity, GenerationSlot[] slots, Exception e) {
        // An interrupt from shutdownNow shows as cancelled instead of the exception's message.
        String message = e instanceof InterruptedException ? "已取消" : String.valueOf(e.getMessage());
        activity.handler.post(() -> {
            // Marks every slot failed, including ones that would have succeeded.
            for (GenerationSlot slot : slots) slot.fail(message);
            activity.statusText.setText("生成失败：" + message);
        });
    }

    static void generateMusic(MainActivity activity, ApiConfig config, JSONObject requestJson, JSONObject extraJson, String prompt, String fileName) {
        // Music generation (GenerateRunnable, on the executor): submit, query until finished, download the result
        // into the app's files under fileName; the music workbench records the work with its draft and prompt.
        String token = SessionStore.getToken();
        java.io.File output = new java.io.File(activity.getFilesDir(), fileName);
        // error stays null on success; generationEnded is told of a failure by a non-null message.
        String error = null;
        try {
            String id = StudioApi.requestJson(config, "/audio-generations", requestJson, token).optString("id");
            while (true) {
                // The id must be audio_<32 hex> (StudioApi's path check), so it is safe in the query below.
                JSONObject task = StudioApi.requestJson(config, "/audio-generations/" + id, null, token);
                // Polling ends only on "completed"; any other terminal state throws with the
                // task's error.
                if ("completed".equals(task.optString("status"))) break;
                if (TaskOutbox.isTerminalState(task)) throw new java.io.IOException(task.optString("error", "音乐未生成"));
                // The worker waits five seconds between status queries; an interrupt exits through
                // the catch.
                Thread.sleep(5000);
            }
            StudioApi.downloadToFile(config, "/audio-generation/result?id=" + id, token, output);
        } catch (Exception e) {
            // A partly written file is removed so no broken result is left under fileName.
            output.delete();
            error = "音乐生成失败：" + e.getMessage();
        }
        String failure = error;
        // The workbench is notified on the main thread in both outcomes, with the failure or null.
        activity.handler.post(() -> MusicWorkbench.generationEnded(activity, extraJson, prompt, fileName, failure));
    }
}
