/*
 * Builds and runs a video upscaling screen. The user picks a local video and its metadata is
 * checked. The chosen model's resolution, frame-rate and advanced options are shown, and a
 * per-second price is derived from the catalog. After confirmation the source is uploaded and an
 * enhancement task is submitted. Form state, the catalog and recent tasks are kept as cached JSON
 * objects, and rebuildUi redraws the whole view from them after each change. A submission is first
 * saved as a pending request under its own client request id, which puts the screen into
 * query-and-retry mode until history shows it completed or failed, or the server rejects it with a
 * listed client error.
 */
package com.pellerio.gptimage2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class VideoEnhancePanel extends TaskPanel {
    /**
     * Run by the back button in the page header.
     */
    private final Runnable closeAction;
    /**
     * Unsubmitted form state, saved under enhancement:draft after each change: source uri,
     * filename, duration, width, height, the chosen model and options, and the upload stage once
     * the file has been staged.
     */
    private JSONObject draft;
    /**
     * Server model catalog; its models array supplies the spinner entries, option lists and
     * pricing tables.
     */
    private JSONObject catalog;
    /**
     * Recent tasks under a rows array, rendered below the form and searched to detect when the
     * pending request has finished.
     */
    private JSONObject history;
    /**
     * True while rebuildUi creates the spinners, so the selection listeners return instead of
     * rewriting the draft or starting another rebuild.
     */
    private boolean rebuilding;
    /**
     * Kept in a field so the advanced section keeps its expanded or collapsed state across
     * rebuilds.
     */
    private boolean moreParamsExpanded;
    /**
     * Set only while a submission is in flight, so onLoadFailed can tell a rejected submission
     * from other failed loads.
     */
    private boolean submitting;
    /**
     * Recreated on every rebuild; these references always point at the current form's views.
     */
    private Spinner modelSpinner;
    private Spinner resolutionSpinner;
    private Spinner fpsSpinner;
    private Spinner versionSpinner;
    private Spinner sceneSpinner;
    private Spinner styleSpinner;
    /**
     * Both live in the status bar rather than the form, so rebuildUi removes them itself.
     */
    private TextView priceText;
    private Button actionButton;

    VideoEnhancePanel(Activity activity, ApiConfig config, ExecutorService executor,
                      Handler mainHandler, DialogBuilder theme, Runnable closeAction) {
        super(activity, config, executor, mainHandler, theme);
        this.closeAction = closeAction;
        // Cached copies let the form render before the network answers; refreshModels then
        // replaces catalog and history.
        catalog = loadCached("enhancement:catalog");
        history = loadCached("enhancement:history");
        draft = loadCached("enhancement:draft");
        rebuildUi();
        refreshModels();
    }

    @Override void refresh() {
        JSONObject pending = loadCached("enhancement:pending");
        // Only re-queries while a submitted request is still waiting; otherwise the cached view is
        // left as it is.
        if (!pending.optString("clientRequestId").isEmpty()) queryPendingTask();
    }

    @Override void onLoadFailed(Exception error) {
        // These 4xx statuses are HTTP client-side rejections, so the pending copy is dropped and
        // the form returns to editing. Example: a 402 clears it, while a 503 or a connection error
        // keeps it, so the same client request id can still be queried or resubmitted.
        if (submitting && error instanceof TaskApiClient.HttpStatusException) {
            int status = ((TaskApiClient.HttpStatusException) error).statusCode;
            if (Arrays.asList(400, 401, 402, 403, 413, 422).contains(status)) {
                clearCached("enhancement:pending");
                rebuildUi();
            }
        }
        // Reset on every failure, including statuses the list skips.
        submitting = false;
    }

    private void refreshModels() {
        // Loads the catalog and the 12 most recent tasks in one background call, caches both, and
        // drops the pending request if it has since finished before rebuilding.
        startLoad("正在同步超分模型与任务…", this::fetchCatalog, result -> {
            catalog = result.getJSONObject("catalog");
            history = result.getJSONObject("history");
            saveCached("enhancement:catalog", catalog);
            saveCached("enhancement:history", history);
            clearFinishedPending();
            rebuildUi();
            statusText.setText("模型与任务已同步");
        });
    }

    private JSONObject fetchCatalog() throws IOException, JSONException {
        return buildJson("catalog", fetchJson("/api/video-enhancement-models"),
                "history", fetchJson("/api/video-enhancement-tasks?limit=12"));
    }

    private void queryPendingTask() {
        JSONObject pending = loadCached("enhancement:pending");
        String clientId = pending.optString("clientRequestId");
        // The id is appended without encoding; ids created in createTask are a fixed prefix plus a
        // UUID, which need none.
        String path = "/api/video-enhancement-tasks?limit=12"
                + (clientId.isEmpty() ? "" : "&clientRequestId=" + clientId);
        startLoad("正在查询原超分任务…", () -> fetchJson(path), result -> {
            // On a match the filtered result replaces the whole history, so the list shows what
            // this query returned. With no rows the pending request stays, keeping the original id
            // for a later query or resubmission.
            if (arrayOrEmpty(result, "rows").length() > 0) {
                history = result;
                saveCached("enhancement:history", result);
                clearFinishedPending();
                rebuildUi();
                statusText.setText("原任务已同步，按后台状态展示。");
            } else {
                statusText.setText("原请求暂未查到，仍保留原编号。可稍后查询，或明确重试同一请求。");
            }
        });
    }

    // Drops the pending request once the history shows it finished.
    private void clearFinishedPending() {
        String clientId = loadCached("enhancement:pending").optString("clientRequestId");
        if (clientId.isEmpty()) return;
        JSONArray rows = arrayOrEmpty(history, "rows");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            // A row counts only if both its id matches and its status is final; any other status
            // keeps the pending copy.
            if (clientId.equals(row.optString("clientRequestId"))
                    && Arrays.asList("completed", "failed").contains(row.optString("status"))) {
                clearCached("enhancement:pending");
                return;
            }
        }
    }

    private void rebuildUi() {
        // Raised first so the listeners attached below return early. Every exit must lower it
        // again, as the no-models branch does.
        rebuilding = true;
        formLayout.removeAllViews();
        // removeAllViews only clears the form, so the status bar's price text and action button
        // are removed one by one before new ones are added.
        if (priceText != null) statusBar.removeView(priceText);
        if (actionButton != null) statusBar.removeView(actionButton);
        priceText = null;
        actionButton = null;
        addPageHeader("视频超分", "", "返回", closeAction);
        JSONObject pending = loadCached("enhancement:pending");
        // Pending mode hides the picker, disables every spinner and swaps the action button for
        // query and retry buttons, so a submitted request cannot be edited.
        boolean hasPending = pending.has("clientRequestId");
        if (!hasPending) addButton("选择本地视频", false, this::launchVideoPicker);
        // Until a file is chosen, the filename slot shows the source limits instead.
        theme.addSpaced(formLayout, theme.createText(
                draft.optString("filename", "原片最长10分钟，单文件80MB以内。"),
                14, theme.hintColor));
        // Locale.US keeps a dot decimal: duration 12.3456 at 1920 by 1080 shows as 12.35 秒 · 1920
        // × 1080.
        if (draft.optDouble("duration") > 0) theme.addSpaced(formLayout, theme.createText(String.format(
                Locale.US, "%.2f 秒 · %d × %d", draft.optDouble("duration"), draft.optInt("width"), draft.optInt("height")),
                13, theme.hintColor));
        JSONArray models = arrayOrEmpty(catalog, "models");
        // Without models the form stops after a refresh button and the history, because every
        // option list and price comes from a model.
        if (models.length() == 0) {
            theme.addSpaced(formLayout, theme.createText("尚未读取到可用超分模型。请连接网络后刷新；本机素材保持。",
                    14, theme.hintColor));
            addButton("刷新模型与任务", false, this::refreshModels);
            renderHistory();
            rebuilding = false;
            return;
        }
        String[] modelNames = new String[models.length()];
        String preferred = "";
        // Names fall back to the id; preferred becomes the label of the model whose id equals the
        // draft's model, and stays empty if none matches.
        for (int i = 0; i < modelNames.length; i++) {
            JSONObject model = models.optJSONObject(i);
            modelNames[i] = model.optString("name", model.optString("id"));
            if (draft.optString("model").equals(model.optString("id"))) preferred = modelNames[i];
        }
        modelSpinner = addChoiceRow("超分模型", modelNames, preferred);
        // Math.max turns a position of -1 (nothing selected) into the first model.
        JSONObject selected = models.optJSONObject(Math.max(0, modelSpinner.getSelectedItemPosition()));
        JSONObject modelConfig = objectOrEmpty(selected, "config");
        JSONObject enhancement = objectOrEmpty(modelConfig, "enhancement");
        // Each option prefers the draft's saved value and falls back to the model's declared
        // default.
        resolutionSpinner = addChoiceRow("输出清晰度", toStringArray(arrayOrEmpty(modelConfig, "resolutions")),
                draft.optString("resolution", modelConfig.optString("defaultResolution")));
        fpsSpinner = addChoiceRow("输出帧率", toStringArray(arrayOrEmpty(enhancement, "fps")),
                draft.optString("fps", enhancement.optString("defaultFps")));
        LinearLayout moreParams = theme.createColumn();
        versionSpinner = addChoice(moreParams, "增强版本", toStringArray(arrayOrEmpty(enhancement, "versions")),
                draft.optString("tool_version", enhancement.optString("defaultVersion")));
        sceneSpinner = addChoice(moreParams, "视频场景", toStringArray(arrayOrEmpty(enhancement, "scenes")),
                draft.optString("scene", enhancement.optString("defaultScene")));
        styleSpinner = addChoice(moreParams, "增强风格", toStringArray(arrayOrEmpty(enhancement, "styles")),
                draft.optString("enhance_style", enhancement.optString("defaultStyle")));
        for (Spinner spinner : new Spinner[]{modelSpinner, resolutionSpinner, fpsSpinner,
                versionSpinner, sceneSpinner, styleSpinner}) spinner.setEnabled(!hasPending);
        // Created with an empty action and wired below, because the click handler needs the button
        // reference to change its own label.
        Button moreButton = addButton(moreParamsExpanded ? "收起更多参数" : "更多参数 · 版本、场景与风格",
                false, () -> {});
        moreButton.setOnClickListener(view -> {
            moreParamsExpanded = !moreParamsExpanded;
            moreParams.setVisibility(moreParamsExpanded ? View.VISIBLE : View.GONE);
            moreButton.setText(moreParamsExpanded ? "收起更多参数" : "更多参数 · 版本、场景与风格");
        });
        moreParams.setVisibility(moreParamsExpanded ? View.VISIBLE : View.GONE);
        theme.addSpaced(formLayout, moreParams);
        priceText = theme.createText("", 13, theme.accentColor);
        theme.addSpaced(statusBar, priceText);
        // At this point actionButton is still null, so only the price and the scene spinner are
        // updated; the call is repeated once the button exists.
        updatePriceText();
        // Listeners are attached only after every spinner has its initial selection.
        modelSpinner.setOnItemSelectedListener(itemSelectedListener(() -> onModelSelected(models)));
        for (Spinner spinner : new Spinner[]{resolutionSpinner, fpsSpinner, versionSpinner, sceneSpinner,
                styleSpinner}) spinner.setOnItemSelectedListener(itemSelectedListener(this::onParamChanged));
        if (hasPending) {
            theme.addSpaced(formLayout, theme.createText("提交记录已保存在本机，原编号："
                    + pending.optString("clientRequestId") + "。连接中断时先查询，保持同一请求。",
                    13, theme.hintColor));
            addButton("查询原超分任务", true, this::queryPendingTask);
            // Retry reuses the stored request, including its clientRequestId, instead of creating
            // a new one.
            addButton("明确重试同一请求", false, () -> showResubmitDialog(pending));
        } else {
            actionButton = theme.createButton("选择视频后开始超分", true);
            actionButton.setOnClickListener(this::onEnhanceClicked);
            theme.addSpaced(statusBar, actionButton);
            updatePriceText();
        }
        addButton("刷新模型与任务", false, this::refreshModels);
        renderHistory();
        rebuilding = false;
    }

    private void launchVideoPicker() {
        // Opens the system document picker for one openable video with read and persistable
        // grants; the activity receives the result under request code 1420.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        activity.startActivityForResult(intent, 1420);
    }

    void handleIncomingVideo(Intent intent) {
        // Ignored while a submission is pending, so a new file cannot replace the source of a
        // submitted request.
        if (!isActive() || intent == null || intent.getData() == null
                || loadCached("enhancement:pending").has("clientRequestId")) return;
        Uri uri = intent.getData();
        // Persisting read access lets the uri saved in the draft be reopened later for upload; a
        // failure is ignored and the metadata read goes ahead.
        try {
            activity.getContentResolver().takePersistableUriPermission(uri,
                    intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {}
        startLoad("正在检查源视频…", () -> readVideoMetadata(uri), this::onSourceReady);
    }

    private JSONObject readVideoMetadata(Uri uri) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(activity, uri);
            // Duration arrives in milliseconds, so 95500 becomes 95.5 seconds.
            double duration = Double.parseDouble(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
            int width = Integer.parseInt(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // Limits are 600 seconds, a short side of 360 to 1440 and a long side up to 2560. A
            // 1920 by 1080 clip passes; 3840 by 2160 fails because its short side of 2160 exceeds
            // 1440.
            if (duration <= 0 || duration > 600 || Math.min(width, height) < 360
                    || Math.min(width, height) > 1440 || Math.max(width, height) > 2560)
                throw new TaskApiClient.HttpStatusException(400,
                        "源视频须为10分钟以内，短边360—1440、长边最多2560像素。");
            String filename = "本地视频";
            // -1 means the provider gave no size; the 80 MB check below then lets the file
            // through.
            long size = -1;
            Cursor cursor = activity.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                    null, null, null);
            if (cursor != null) try {
                if (cursor.moveToFirst()) {
                    filename = cursor.getString(0);
                    if (!cursor.isNull(1)) size = cursor.getLong(1);
                }
            } finally { cursor.close(); }
            // 80 MB here is 83,886,080 bytes.
            if (size > 80L * 1024 * 1024)
                throw new TaskApiClient.HttpStatusException(413, "源视频超过80MB，请先压缩文件。");
            return buildJson("uri", uri.toString(), "filename", filename, "duration", duration,
                    "width", width, "height", height);
        } finally { retriever.release(); }
    }

    private void onSourceReady(JSONObject source) throws JSONException {
        // Copies only the five metadata keys, leaving model and option choices in place.
        for (String key : new String[]{"uri", "filename", "duration", "width", "height"})
            draft.put(key, source.get(key));
        // The stage points at the previous file's upload; reusing it would submit the old video.
        draft.remove("stage");
        saveCached("enhancement:draft", draft);
        rebuildUi();
        statusText.setText("视频已就绪，请选择清晰度与帧率。");
    }

    private void renderHistory() {
        theme.addSpaced(formLayout, theme.createTitle("超分任务与作品"));
        JSONArray rows = arrayOrEmpty(history, "rows");
        if (rows.length() == 0) theme.addSpaced(formLayout, theme.createText(
                "提交后的任务会显示在这里，也会同步到任务中心。",
                14, theme.hintColor));
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            String status = row.optString("status");
            // Any status other than completed or failed is shown as running.
            String label = status.equals("completed") ? "已完成" :
                    status.equals("failed") ? "未完成" : "执行中";
            theme.addSpaced(formLayout, theme.createTitle(row.optString("modelName", "视频超分")));
            theme.addSpaced(formLayout, theme.createText(label + " · " +
                            row.optString("resolution") + " · " + row.optString("fps")
                            + "\n" + row.optString("taskId") + "\n"
                            + row.optString("failureReason"), 13,
                    status.equals("failed") ? theme.hintColor : theme.accentColor));
            // Only the first result URL is offered for playing and downloading.
            JSONArray results = arrayOrEmpty(row, "resultUrls");
            if (results.length() > 0) {
                String resultUrl = results.optString(0);
                addButton("播放超分成果", false, () -> playResult(resultUrl));
                addButton("下载超分视频", false, () -> downloadResult(resultUrl));
                String source = row.optString("sourceUrl");
                if (!source.isEmpty()) addButton("播放原片对比", false, () -> playSource(source));
            }
        }
    }

    private AdapterView.OnItemSelectedListener itemSelectedListener(Runnable action) {
        return new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                action.run();
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        };
    }

    private void onModelSelected(JSONArray models) {
        // Changing the model clears the model-dependent options so the rebuild picks the new
        // model's defaults rather than values it may not offer. The rebuild is needed because the
        // option lists come from the model. Reselecting the same model does nothing.
        if (rebuilding) return;
        JSONObject selected = models.optJSONObject(Math.max(0,
                modelSpinner.getSelectedItemPosition()));
        String id = selected.optString("id");
        if (!id.equals(draft.optString("model"))) {
            try {
                draft.put("model", id);
                for (String key : new String[]{"resolution", "fps", "tool_version", "scene",
                        "enhance_style"}) draft.remove(key);
            } catch (Exception ignored) {}
            saveCached("enhancement:draft", draft);
            rebuildUi();
        }
    }

    private void onParamChanged() {
        if (rebuilding) return;
        saveDraftFromSelection();
        updatePriceText();
    }

    /**
     * Snapshots the model and all five option spinners into the draft and caches it.
     */
    private void saveDraftFromSelection() {
        JSONObject model = selectedModel();
        // Null when the catalog has no object at the selected position.
        if (model == null) return;
        try {
            draft.put("model", model.optString("id"));
            draft.put("resolution", selectedValue(resolutionSpinner));
            draft.put("fps", selectedValue(fpsSpinner));
            draft.put("tool_version", selectedValue(versionSpinner));
            draft.put("scene", selectedValue(sceneSpinner));
            draft.put("enhance_style", selectedValue(styleSpinner));
        } catch (Exception ignored) {}
        saveCached("enhancement:draft", draft);
    }

    /**
     * Duration is rounded up to whole seconds: 12.3 s at 0.8 per second shows 0.8000 per second
     * and an estimate of 13 × 0.8 = 10.4000.
     */
    private void updatePriceText() {
        double price = computeUnitPrice();
        double duration = Math.ceil(draft.optDouble("duration", 0));
        priceText.setText(Double.isNaN(price) || Double.isInfinite(price)
                ? "当前价格尚未读取，请刷新模型后提交。"
                : String.format(Locale.US, "%.4f 积分 / 秒%s\n按实际视频时长计费，最终以服务端回执为准。",
                price, duration > 0
                        ? String.format(Locale.US, " · 预计 %.4f 积分", duration * price) : ""));
        // Scene cannot be chosen for the professional version or while a request is pending;
        // confirmEnhance accordingly does not require a scene.
        sceneSpinner.setEnabled(!loadCached("enhancement:pending").has("clientRequestId")
                && !selectedValue(versionSpinner).equals("professional"));
        if (actionButton != null) {
            // The button is enabled only with a source uri and a finite price.
            boolean ready = !draft.optString("uri").isEmpty()
                    && !Double.isNaN(price) && !Double.isInfinite(price);
            actionButton.setEnabled(ready);
            actionButton.setText(ready ? "确认费用并开始超分" : "请先选择本地视频");
        }
    }

    // Price per second: frame-rate table first, then resolution table or the model's base cost scaled by resolution and fps.
    private double computeUnitPrice() {
        JSONObject model = selectedModel();
        if (model == null) return Double.NaN;
        JSONObject modelConfig = objectOrEmpty(model, "config");
        // Lower-cased so a catalog value such as 4K matches the 4k keys and multipliers below.
        String resolution = selectedValue(resolutionSpinner).toLowerCase(Locale.US);
        String fps = selectedValue(fpsSpinner);
        JSONObject specific = objectOrEmpty(objectOrEmpty(modelConfig, "frameRatePricing"),
                resolution).optJSONObject(fps);
        double base;
        // A frame-rate entry already prices this fps, so the fps multiplier is applied only on the
        // fallback path.
        if (specific != null && specific.has("customerCost")) {
            base = specific.optDouble("customerCost", Double.NaN);
        } else {
            JSONObject byResolution = objectOrEmpty(modelConfig, "resolutionPricing").optJSONObject(resolution);
            double perResolution = Double.NaN;
            if (byResolution != null && byResolution.has("customerCost")) {
                perResolution = byResolution.optDouble("customerCost", Double.NaN);
            } else if (model.has("customerCost")) {
                // Example: a model customerCost of 0.05 at 4k and 60 fps, non-professional, gives
                // 0.05 × 8 × 2 = 0.8 per second, and 8 with the professional version. An unlisted
                // resolution multiplies by NaN, so the price stays unavailable.
                perResolution = model.optDouble("customerCost", Double.NaN)
                        * (resolution.equals("720p") ? 1 : resolution.equals("1080p") ? 2
                        : resolution.equals("2k") ? 4 : resolution.equals("4k") ? 8
                        : resolution.equals("8k") ? 32 : Double.NaN);
            }
            base = perResolution * (fps.equals("60") ? 2 : fps.equals("120") ? 4 : 1);
        }
        // The professional factor of 10 applies on every path.
        return base * (selectedValue(versionSpinner).equals("professional") ? 10 : 1);
    }

    private JSONObject selectedModel() {
        JSONArray models = arrayOrEmpty(catalog, "models");
        // Gives an empty object before the first rebuild has created a model spinner;
        // computeUnitPrice returns NaN early only for null.
        return modelSpinner == null ? new JSONObject()
                : models.optJSONObject(Math.max(0, modelSpinner.getSelectedItemPosition()));
    }

    private static String[] toStringArray(JSONArray array) {
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) values[i] = array.optString(i);
        return values;
    }

    private void onEnhanceClicked(View view) {
        // While a load is running, the user gets a message instead of the confirmation dialog.
        if (busy) statusText.setText("正在核对原任务，请稍候。");
        else confirmEnhance();
    }

    private void confirmEnhance() {
        if (busy) return;
        saveDraftFromSelection();
        // Scene is left out of these checks because the professional version disables its spinner.
        if (draft.optString("uri").isEmpty() || Double.isNaN(computeUnitPrice())
                || Double.isInfinite(computeUnitPrice())
                || selectedValue(resolutionSpinner).isEmpty()
                || selectedValue(fpsSpinner).isEmpty()
                || selectedValue(versionSpinner).isEmpty()
                || selectedValue(styleSpinner).isEmpty()) {
            statusText.setText("请选择有效视频并刷新完整模型参数。");
            return;
        }
        // Same rounded-up duration times unit price as the price text.
        double cost = Math.ceil(draft.optDouble("duration")) * computeUnitPrice();
        new AlertDialog.Builder(activity).setTitle("确认超分任务")
                .setMessage(String.format(Locale.US, "预计 %.4f 积分。按所选参数和实际时长结算，提交后保留原编号恢复查询。",
                        cost))
                .setPositiveButton("开始超分", (dialog, which) -> ensureUploaded())
                .setNegativeButton("取消", null).show();
    }

    private void ensureUploaded() {
        if (busy || !isActive()) return;
        JSONObject stage = objectOrEmpty(draft, "stage");
        // A staged upload is reused only if it expires more than 60 seconds from now. With
        // expiresAt at now plus 30,000 ms, the file is uploaded again.
        if (stage.optLong("expiresAt") > System.currentTimeMillis() + 60_000) {
            createTask(stage.optString("url"));
            return;
        }
        Uri uri = Uri.parse(draft.optString("uri"));
        startLoad("正在上传原片，请保持网络连接…",
                () -> uploadSource(uri), this::onUploaded);
    }

    private JSONObject uploadSource(Uri uri) throws IOException, JSONException {
        String mime = activity.getContentResolver().getType(uri);
        // An unknown or non-video type is sent as video/mp4.
        if (mime == null || !mime.startsWith("video/")) mime = "video/mp4";
        return CreativeServiceApi.uploadVideo(config, mime,
                activity.getContentResolver().openInputStream(uri), sessionToken);
    }

    private void onUploaded(JSONObject stage) throws JSONException {
        // Saving the stage with its url and expiry lets a later attempt skip the upload while the
        // stage is still valid, for example after onLoadFailed dropped a rejected request.
        draft.put("stage", stage);
        saveCached("enhancement:draft", draft);
        createTask(stage.getString("url"));
    }

    private void createTask(String videoUrl) {
        // Each new task gets a fresh random id. The request is cached as pending before it is
        // sent, so if the app stops mid-submit the id survives for querying or resubmission.
        JSONObject request = buildJson("clientRequestId", "android-enh-" + UUID.randomUUID(),
                "model", draft.optString("model"), "video_url", videoUrl,
                "resolution", draft.optString("resolution"), "fps", draft.optString("fps"),
                "tool_version", draft.optString("tool_version"),
                "scene", draft.optString("scene"),
                "enhance_style", draft.optString("enhance_style"));
        // If the pending copy cannot be saved, nothing is sent.
        if (!saveCached("enhancement:pending", request)) return;
        // Rebuilding now switches the screen into pending mode.
        rebuildUi();
        submitOriginal(request);
    }

    private void submitOriginal(JSONObject request) {
        if (busy || !isActive()) return;
        // Tells onLoadFailed that a failure from this load belongs to a submission.
        submitting = true;
        startLoad("正在提交原超分请求…",
                () -> submitEnhancement(request), this::onSubmitted);
    }

    private JSONObject submitEnhancement(JSONObject request) throws IOException, JSONException {
        return postRequest("/api/video-enhancement-submissions", request);
    }

    /**
     * The response body is not used. The task state is read back by querying with the pending id,
     * which also drops the pending copy once the task is final.
     */
    private void onSubmitted(JSONObject ignored) {
        submitting = false;
        statusText.setText("任务已受理 · 可切换页面，任务中心持续同步。");
        queryPendingTask();
    }

    private void playResult(String url) { previewVideo(url); }

    private void playSource(String url) { previewVideo(url); }

    private void previewVideo(String url) {
        Uri uri = Uri.parse(url);
        // Only https addresses are played; anything else gets a message to refresh.
        if (!"https".equals(uri.getScheme())) {
            statusText.setText("视频地址暂未就绪，请刷新任务。");
            return;
        }
        VideoView video = new VideoView(activity);
        video.setMediaController(new MediaController(activity));
        video.setVideoURI(uri);
        Dialog player = new AlertDialog.Builder(activity).setTitle("视频预览")
                .setView(video).setNegativeButton("关闭", null).create();
        // Stops the player when the dialog closes by any means.
        player.setOnDismissListener(dialog -> video.stopPlayback());
        // Returning true marks the error as handled, so VideoView shows no error dialog of its own
        // and only the status line changes.
        video.setOnErrorListener((media, what, extra) -> {
            statusText.setText("播放连接暂未完成，可下载后观看。");
            return true;
        });
        player.show();
        // Set after show, once the dialog has attached the view and given it layout params.
        video.getLayoutParams().height = theme.dp(240);
        // Playback starts as soon as the stream is prepared.
        video.setOnPreparedListener(media -> video.start());
    }

    private void showResubmitDialog(JSONObject request) {
        // Resubmits the same stored request object, so the server sees the original client request
        // id and parameters.
        new AlertDialog.Builder(activity)
                .setMessage("仍使用同一请求编号与原参数核对。若后台已经受理，将返回原任务。")
                .setPositiveButton("核对并重试", (dialog, which) -> submitOriginal(request))
                .setNegativeButton("取消", null).show();
    }

    private void downloadResult(String url) {
        try {
            Uri uri = Uri.parse(url);
            // A non-https address throws into the catch below and gets the same failure message.
            if (!"https".equals(uri.getScheme())) throw new IllegalArgumentException();
            // Saved to the app's external Movies directory under a millisecond timestamp, so
            // repeated downloads get distinct names; the notification stays after completion.
            DownloadManager.Request request = new DownloadManager.Request(uri)
                    .setTitle("视频超分成果")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_MOVIES,
                            "enhancement-" + System.currentTimeMillis() + ".mp4");
            ((DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE))
                    .enqueue(request);
            statusText.setText("已加入系统下载，可在通知栏查看进度。");
        } catch (Exception error) {
            statusText.setText("下载未开始，请检查文件权限后重试。");
        }
    }

}
