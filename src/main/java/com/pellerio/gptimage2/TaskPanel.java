/*
 * Base of the full-screen task pages (AudioTaskPage, VideoEnhancePanel). It owns the scrolling
 * form, the status bar under it, a per-account JSON cache, and startLoad, which runs a work step
 * on the executor and its result step on the main thread. The host shows getView(), calls
 * scheduleRefresh() while the page is in the foreground, and shutdown() when it closes it.
 */
package com.pellerio.gptimage2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class TaskPanel {
    private static final long REFRESH_INTERVAL_MS = 15_000L;

    /** Work step of startLoad. Runs on the executor and may block. */
    interface Work {
        JSONObject run() throws Exception;
    }

    /** Result step of startLoad. Runs on the main thread, only while the panel is active. */
    interface Result {
        void accept(JSONObject r) throws Exception;
    }

    final Activity activity;
    final ApiConfig config;
    final DialogBuilder theme;
    final LinearLayout formLayout;
    final LinearLayout statusBar;
    final TextView statusText;
    /** Session token captured when the panel opened. Read on worker threads. */
    final String sessionToken;
    /** Account the cache and local files belong to; "" before sign-in, never null. */
    final String storageScope;
    /** True while a startLoad is running. Set only here; subclasses read it. */
    boolean busy;
    /** True while the host has the periodic refresh scheduled (page in the foreground). */
    boolean autoRefresh;
    private final ExecutorService executor;
    private final Handler mainHandler;
    private final SharedPreferences cache;
    private final LinearLayout rootView;
    private volatile boolean active = true;
    private int runningLoads;

    private final Runnable refreshTick = new Runnable() {
        @Override
        public void run() {
            if (!isActive() || !autoRefresh) return;
            // A tick that lands during a load is skipped, so a refresh never overlaps a
            // submission and mixes up its failure handling.
            if (!busy) refresh();
            if (isActive() && autoRefresh) mainHandler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    TaskPanel(Activity activity, ApiConfig config, ExecutorService executor,
              Handler mainHandler, DialogBuilder theme) {
        this.activity = activity;
        this.config = config;
        this.executor = executor;
        this.mainHandler = mainHandler;
        this.theme = theme;
        this.sessionToken = SessionStore.getToken();
        String phone = TaskOutbox.getAccountPhone();
        this.storageScope = phone == null ? "" : phone;
        // One file for every account; keys are prefixed with storageScope so accounts stay apart.
        this.cache = activity.getApplicationContext()
            .getSharedPreferences("task_panel_cache", Context.MODE_PRIVATE);
        formLayout = theme.createColumn();
        formLayout.setPadding(0, 0, 0, theme.dp(16));
        statusBar = theme.createColumn();
        statusBar.setPadding(0, theme.dp(4), 0, 0);
        statusText = theme.createText("", 13, theme.hintColor);
        statusBar.addView(statusText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The form scrolls and takes the free height; the status bar stays pinned below it.
        rootView = theme.createColumn();
        rootView.setBackgroundColor(theme.backgroundColor);
        rootView.setPadding(theme.dp(16), theme.dp(12), theme.dp(16), theme.dp(16));
        ScrollView scroll = theme.wrapInScroll(formLayout);
        rootView.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        rootView.addView(statusBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** The panel's root view for the host to attach. Always the same instance. */
    View getView() {
        return rootView;
    }

    boolean isActive() {
        return active;
    }

    // ---- lifecycle hooks (package-private: the subclasses override without a modifier) ----

    /** Called periodically while scheduled; subclasses re-sync whatever is still pending. */
    abstract void refresh();

    /** Called on the main thread after startLoad failed; statusText already shows the message. */
    void onLoadFailed(Exception error) {}

    /** Starts the periodic refresh; the first refresh runs after one interval, not at once. */
    void scheduleRefresh() {
        if (!isActive()) return;
        mainHandler.removeCallbacks(refreshTick);
        autoRefresh = true;
        mainHandler.postDelayed(refreshTick, REFRESH_INTERVAL_MS);
    }

    void cancelScheduledRefresh() {
        autoRefresh = false;
        mainHandler.removeCallbacks(refreshTick);
    }

    /** Stops refreshing for good; results of loads still running are dropped. */
    void shutdown() {
        cancelScheduledRefresh();
        active = false;
    }

    // ---- background loads ----

    void startLoad(String statusMessage, Work work, Result result) {
        runningLoads++;
        busy = true;
        statusText.setText(statusMessage);
        try {
            executor.execute(() -> {
                JSONObject value = null;
                Exception failure = null;
                try {
                    value = work.run();
                } catch (Exception error) {
                    failure = error;
                }
                JSONObject finalValue = value;
                Exception finalFailure = failure;
                mainHandler.post(() -> finishLoad(finalValue, finalFailure, result));
            });
        } catch (RuntimeException rejected) {
            // The executor is shut down; report it like any other failure, on a later turn.
            mainHandler.post(() -> finishLoad(null, rejected, result));
        }
    }

    private void finishLoad(JSONObject value, Exception failure, Result result) {
        runningLoads = Math.max(0, runningLoads - 1);
        busy = runningLoads > 0;
        if (!isActive()) return;
        try {
            if (failure != null) throw failure;
            result.accept(value);
        } catch (Exception error) {
            String message = error.getMessage();
            statusText.setText(message == null || message.isEmpty() ? "请求失败" : message);
            onLoadFailed(error);
        }
    }

    JSONObject fetchJson(String path) throws IOException, JSONException {
        return CreativeServiceApi.getJson(config, path, sessionToken);
    }

    JSONObject postRequest(String path, JSONObject body) throws IOException, JSONException {
        return CreativeServiceApi.postJson(config, path, body, sessionToken);
    }

    // ---- per-account cache ----

    private String cacheKey(String key) {
        return storageScope + "/" + key;
    }

    /** Never null: a missing or unreadable entry gives a fresh empty object. */
    JSONObject loadCached(String key) {
        try {
            String stored = cache.getString(cacheKey(key), null);
            return stored == null ? new JSONObject() : new JSONObject(stored);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /** Returns whether the entry was written to disk; callers skip sending when it was not. */
    boolean saveCached(String key, JSONObject value) {
        if (value == null) return cache.edit().remove(cacheKey(key)).commit();
        return cache.edit().putString(cacheKey(key), value.toString()).commit();
    }

    void clearCached(String key) {
        cache.edit().remove(cacheKey(key)).apply();
    }

    // ---- form helpers (all add to formLayout unless a parent is given) ----

    Button addButton(String label, boolean primary, Runnable onClick) {
        Button button = theme.createButton(label, primary);
        button.setOnClickListener(view -> onClick.run());
        theme.addSpaced(formLayout, button);
        return button;
    }

    void addPageHeader(String title, String subtitle, String backLabel, Runnable onBack) {
        Button back = theme.createButton(backLabel, false);
        back.setOnClickListener(view -> {
            if (onBack != null) onBack.run();
        });
        formLayout.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        formLayout.addView(theme.createTitle(title), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (subtitle != null && !subtitle.isEmpty()) {
            theme.addSpaced(formLayout, theme.createText(subtitle, 13, theme.hintColor));
        }
    }

    Spinner addChoiceRow(String label, String[] values, String selected) {
        return addChoice(formLayout, label, values, selected);
    }

    /** Caption plus spinner. selected is preselected at once when present; else the first item. */
    Spinner addChoice(LinearLayout parent, String label, String[] values, String selected) {
        theme.addSpaced(parent, theme.createText(label, 13, theme.hintColor));
        Spinner spinner = new Spinner(activity);
        spinner.setMinimumHeight(theme.dp(48));
        spinner.setBackground(theme.roundedBox(theme.fillColor));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
            android.R.layout.simple_spinner_item, values) {
            @Override
            public View getView(int position, View convertView, ViewGroup group) {
                TextView view = (TextView) super.getView(position, convertView, group);
                view.setTextColor(theme.textColor);
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup group) {
                TextView view = (TextView) super.getDropDownView(position, convertView, group);
                view.setTextColor(theme.textColor);
                view.setBackgroundColor(theme.fillColor);
                view.setMinHeight(theme.dp(48));
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // setSelection(int) only records the position, so getSelectedItemPosition sees it at once
        // and the listener still gets its first onItemSelected after layout, as for item 0.
        int index = Arrays.asList(values).indexOf(selected);
        if (index >= 0) spinner.setSelection(index);
        theme.addSpaced(parent, spinner);
        return spinner;
    }

    EditText addTextField(String label, String initialText, int minLines) {
        theme.addSpaced(formLayout, theme.createText(label, 13, theme.hintColor));
        EditText field = theme.createEditText(label, minLines);
        field.setText(initialText);
        theme.addSpaced(formLayout, field);
        return field;
    }

    static void addChangeListener(EditText field, Runnable onChange) {
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                onChange.run();
            }
        });
    }

    /**
     * The option id for spinners tagged with an id array (AudioTaskPage.buildSpinner), else the
     * shown text. Never null: "" when nothing is selected.
     */
    String selectedValue(Spinner spinner) {
        if (spinner == null) return "";
        int position = spinner.getSelectedItemPosition();
        if (position < 0 || position >= spinner.getCount()) return "";
        Object tag = spinner.getTag();
        if (tag instanceof String[]) {
            String[] ids = (String[]) tag;
            return position < ids.length && ids[position] != null ? ids[position] : "";
        }
        Object item = spinner.getSelectedItem();
        return item == null ? "" : String.valueOf(item);
    }

    // ---- JSON helpers ----

    /** Builds {k1: v1, k2: v2, ...}. Declares no JSONException; a bad pair is a programming error. */
    static JSONObject buildJson(Object... keyValuePairs) {
        if (keyValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("buildJson needs key/value pairs");
        }
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keyValuePairs.length; i += 2) {
                json.put(String.valueOf(keyValuePairs[i]), keyValuePairs[i + 1]);
            }
        } catch (JSONException error) {
            // Only NaN or infinite numbers get here.
            throw new IllegalArgumentException(error.getMessage(), error);
        }
        return json;
    }

    static JSONArray arrayOrEmpty(JSONObject obj, String key) {
        JSONArray array = obj == null ? null : obj.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    static JSONObject objectOrEmpty(JSONObject obj, String key) {
        JSONObject value = obj == null ? null : obj.optJSONObject(key);
        return value == null ? new JSONObject() : value;
    }
}
