/*
 * Builds a video-generation request from the prompt, the model and uploaded reference media,
 * submits it, and turns the reply into an AssetRef holding a video URL and a task id.
 * generateWithCallback is the entry point. For same-origin endpoints it hands the body to
 * TaskOutbox. Otherwise it posts the body with postWithRetry and, when only a task id comes back,
 * calls pollTask repeatedly until a URL appears or the service reports a terminal failure. Each
 * request made here goes through openConnection and readResponse, which turn 429 and 502–504 into
 * RetryableHttpException carrying a server-advised delay. Replies are read by one lenient parser,
 * parseResultFields, that searches many key names and nesting levels for the first URL and task
 * id.
 */
package com.pellerio.gptimage2;

import android.media.MediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Video generation client: submits a job and polls its task until a video URL is returned. */
final class VideoGenerationClient {
    /**
     * Lower and upper bound, in seconds, of the extra wait the poll loop in generateWithCallback
     * adds after a query throws.
     */
    private static final int BACKOFF_MIN_SECONDS = 3;
    private static final int BACKOFF_MAX_SECONDS = 60;
    /**
     * One uploader per client; buildRequestBody uses it to turn each non-empty reference image,
     * video and audio into a URL placed in the request body.
     */
    private final ReferenceUploader referenceUploader = new ReferenceUploader();

    /**
     * Lets the caller learn the task id as soon as it is known, before polling finishes, on both
     * the TaskOutbox path and the direct path.
     */
    interface TaskIdCallback {
        void onTaskId(String taskId);
    }

    /**
     * Same as generateWithCallback with no task id listener.
     */
    AssetRef generate(ApiConfig config, VideoJobParams params) {
        return generateWithCallback(config, params, null);
    }

    /**
     * Validates the config and prompt, builds the body, then follows either the TaskOutbox path or
     * the direct submit-and-poll path. Every Throwable is rethrown unchanged through sneakyThrow,
     * so callers can receive IOException or InterruptedException even though none is declared.
     */
    AssetRef generateWithCallback(ApiConfig config, VideoJobParams params, TaskIdCallback callback) {
        try {
            if (!config.hasValidImageUrl()) {
                throw new IllegalArgumentException("先配置视频接口");
            }
            if (params.prompt == null || params.prompt.trim().isEmpty()) {
                throw new IllegalArgumentException("视频提示词不能为空");
            }
            // Read before buildRequestBody runs its uploads, so the later isCurrentToken check
            // covers the whole build; if that check fails, ReconnectPendingException is thrown.
            String ownerToken = SessionStore.getToken();
            JSONObject body = buildRequestBody(config, params);
            // Same-origin endpoints are handed to TaskOutbox, and the direct HTTP submit and poll
            // path below is skipped entirely. A fresh request id is used when the params have
            // none.
            if (TaskOutbox.isSameOrigin(config, config.imageUrl)) {
                if (!SessionStore.isCurrentToken(ownerToken)) throw new TaskOutbox.ReconnectPendingException();
                // The lambda adapts TaskOutbox's (label, taskId) listener to TaskIdCallback and
                // drops the label; buildResultFromTask then reads the finished snapshot.
                return buildResultFromTask(TaskOutbox.pollUntilDone(config, TaskOutbox.createTask(params.requestId.isEmpty() ? TaskOutbox.newRequestId("video") : params.requestId, "video", params.type, config.imageUrl, body, null), (label, taskId) -> notifyTaskId(callback, label, taskId)));
            }
            JSONObject submitData;
            try {
                // Any submit failure, including retries exhausted inside postWithRetry, is
                // rewrapped as one IllegalStateException whose message comes from
                // buildFailureMessage, with the original kept as the cause.
                submitData = postWithRetry(config.imageUrl, config, body);
            } catch (Exception e) {
                throw new IllegalStateException(buildFailureMessage(e), e);
            }
            ParsedResult parsed = parseResultFields(submitData);
            // A synchronous reply that already holds a URL ends the call without polling, and its
            // pretty-printed JSON is kept as the asset's raw data.
            if (!parsed.videoUrl.isEmpty()) {
                return new AssetRef(parsed.videoUrl, parsed.taskId, submitData.toString(2));
            }
            if (parsed.taskId.isEmpty()) {
                throw new IllegalStateException("视频接口没有返回 video_url/url 或 task_id: " + submitData);
            }
            // The callback fires before the query template check, so a listener may receive a task
            // id even when the call then fails because no query URL can be built.
            if (callback != null) callback.onTaskId(parsed.taskId);
            if (config.buildQueryUrl(parsed.taskId).isEmpty()) {
                throw new IllegalStateException("视频接口返回 task_id，但没有任务查询模板");
            }
            // Counts consecutive failed queries and is reset by any query that returns without a
            // result, so the backoff restarts at 3 s after each successful query.
            int attempt = 0;
            while (true) {
                // Each poll waits config.pollSeconds seconds before querying; a value of zero polls
                // back to back.
                Thread.sleep(config.pollSeconds * 1000L);
                try {
                    AssetRef polled = pollTask(config, parsed.taskId);
                    if (polled != null) return polled;
                    attempt = 0;
                } catch (TaskFailedException e) {
                    throw e;
                } catch (Exception e) {
                    if (e instanceof InterruptedException) {
                        // Restores the interrupt flag before rethrowing so callers higher up can
                        // still see it.
                        Thread.currentThread().interrupt();
                        throw e;
                    }
                    // Example: attempts 0, 1, 2 and 3 give 3, 6, 12 and 24 s. From attempt 4 on
                    // the shift stays at 4, so every later wait is 48 s, added on top of the
                    // regular pollSeconds sleep.
                    int delay = Math.min(BACKOFF_MAX_SECONDS, BACKOFF_MIN_SECONDS << Math.min(attempt, 4));
                    Thread.sleep(delay * 1000L);
                    attempt++;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Produces one JSON body that repeats the same settings under many key names, at the top level
     * and inside inputs and the shared parameters/metadata object, and uploads reference media as
     * a side effect. The model falls back from params to config; a blank name is sent upstream as
     * default, while ui_model keeps the raw choice.
     */
    JSONObject buildRequestBody(ApiConfig config, VideoJobParams params) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        String uiModel = params.model.isEmpty() ? config.model : params.model;
        String upstreamModel = uiModel == null || uiModel.trim().isEmpty() ? "default" : uiModel.trim();
        // Duration is floored at 1 and then clamped to 4–30 s. For example, 0 gives 4, 12 gives 12,
        // and 45 gives 30.
        int durationSeconds = clampDurationSeconds(Math.max(1, params.durationSeconds));
        String resolution = normalizeResolution(params.resolution);
        body.put("device_id", firstNonBlank(params.deviceId, "android-client"));
        if (!params.requestId.isEmpty()) body.put("request_id", params.requestId);
        body.put("model", upstreamModel);
        body.put("prompt", params.prompt);
        body.put("feature", params.type);
        JSONObject inputs = new JSONObject();
        inputs.put("prompt", params.prompt);
        inputs.put("duration", durationSeconds + "s");
        inputs.put("resolution", params.size);
        inputs.put("outputResolution", resolution);
        inputs.put("aspect_ratio", params.aspectRatio);
        inputs.put("ratio", params.aspectRatio);
        inputs.put("size", params.size);
        // This single object is stored under both parameters and metadata, so the urls and images
        // added to it later appear in both.
        JSONObject metadata = new JSONObject();
        metadata.put("duration", durationSeconds + "s");
        metadata.put("duration_seconds", durationSeconds);
        metadata.put("resolution", params.size);
        metadata.put("outputResolution", resolution);
        metadata.put("aspect_ratio", params.aspectRatio);
        metadata.put("ratio", params.aspectRatio);
        metadata.put("size", params.size);
        metadata.put("ui_model", uiModel);
        body.put("inputs", inputs);
        body.put("parameters", metadata);
        body.put("metadata", metadata);
        body.put("ui_model", uiModel);
        body.put("video_model", upstreamModel);
        body.put("model_family", normalizeModelFamily(uiModel));
        body.put("prompt", params.prompt);
        body.put("aspect_ratio", params.aspectRatio);
        body.put("ratio", params.aspectRatio);
        body.put("pixel_size", params.size);
        body.put("size", params.size);
        body.put("resolution", params.resolution);
        body.put("duration_seconds", durationSeconds);
        // Fixed to false here; the direct path in generateWithCallback accepts either an immediate
        // URL or a task id to poll.
        body.put("async_submit", false);

        JSONArray imageUrls = new JSONArray();
        JSONArray imageRefs = new JSONArray();
        // Each non-empty image is uploaded in list order; zero-length entries are skipped but
        // still reach the limit check below.
        for (ImageBytes image : params.images) {
            if (image.bytes.length > 0) {
                String uploadedUrl = referenceUploader.uploadImage(config, config.imageUrl, image);
                imageUrls.put(uploadedUrl);
                JSONObject imageRef = new JSONObject();
                imageRef.put("url", uploadedUrl);
                imageRef.put("type", "image");
                imageRef.put("media_type", "image");
                imageRef.put("mime_type", image.mimeType);
                imageRefs.put(imageRef);
            }
            // The limit is checked after every item, including skipped empty ones. The image
            // fallback is defaultImageLimit: 30 for Seedance 2.5 models, 9 otherwise.
            if (imageUrls.length() >= resolveItemLimit(config, uiModel, "image", defaultImageLimit(uiModel))) {
                break;
            }
        }
        if (imageUrls.length() > 0) {
            inputs.put("urls", imageUrls);
            inputs.put("images", imageUrls);
            metadata.put("urls", imageUrls);
            metadata.put("images", imageUrls);
            body.put("reference_image_urls", imageUrls);
            body.put("reference_urls", imageUrls);
            body.put("reference_images", imageUrls);
            body.put("image_urls", imageUrls);
            body.put("images", imageUrls);
            body.put("urls", imageUrls);
        }

        JSONArray videoUrls = new JSONArray();
        JSONArray videoRefs = new JSONArray();
        // Videos follow the image pattern, but per-video entries for reference_videos are built
        // only for models isH3Model accepts. Probing there throws IllegalArgumentException for a
        // clip outside 2–15 s, which aborts the whole build.
        for (ImageBytes video : params.videos) {
            if (video.bytes.length > 0) {
                String uploadedUrl = referenceUploader.uploadFile(config, config.imageUrl, video, "video");
                videoUrls.put(uploadedUrl);
                if (isH3Model(uiModel)) {
                    JSONObject videoRef = new JSONObject();
                    videoRef.put("url", uploadedUrl);
                    videoRef.put("duration_seconds", probeVideoDuration(video));
                    videoRefs.put(videoRef);
                }
            }
            if (videoUrls.length() >= resolveItemLimit(config, uiModel, "video", defaultVideoLimit(uiModel))) {
                break;
            }
        }
        if (videoUrls.length() > 0) {
            body.put("video_urls", videoUrls);
            // reference_videos is added only when H3 entries were built, so other models send
            // video_urls alone.
            if (videoRefs.length() > 0) body.put("reference_videos", videoRefs);
        }

        JSONArray audioUrls = new JSONArray();
        // Resolved once before the loop, rather than after each item as for images and videos.
        int audioLimit = resolveItemLimit(config, uiModel, "audio", defaultAudioLimit(uiModel));
        for (ImageBytes audio : params.audios) {
            if (audio.bytes.length > 0) {
                audioUrls.put(referenceUploader.uploadFile(config, config.imageUrl, audio, "audio"));
            }
            if (audioUrls.length() >= audioLimit) {
                break;
            }
        }
        if (audioUrls.length() > 0) {
            body.put("audio_urls", audioUrls);
        }
        return body;
    }

    /**
     * Reads a finished TaskOutbox snapshot, preferring its result object and otherwise using the
     * snapshot itself. A snapshot without a URL throws IOException. The asset id prefers id, then
     * task_id, then any id found while parsing, and no raw JSON is kept.
     */
    AssetRef buildResultFromTask(JSONObject snapshot) throws IOException {
        JSONObject result = snapshot.optJSONObject("result");
        ParsedResult parsed = parseResultFields(result == null ? snapshot : result);
        if (parsed.videoUrl.isEmpty()) throw new IOException("视频结果正在同步");
        return new AssetRef(parsed.videoUrl, snapshot.optString("id", snapshot.optString("task_id", parsed.taskId)), "");
    }


    /**
     * Keeps compact forms such as 720p or 4k as given, lowercased. Anything containing 1080 maps
     * to 1080p, then anything containing 720 maps to 720p, and everything else defaults to 480p.
     * For example, 1920x1080 gives 1080p, 720P gives 720p, and blank or null gives 480p.
     */
    private String normalizeResolution(String value) {
        String compact = value == null ? "" : value.trim().toLowerCase(Locale.US);
        if (compact.matches("\\d{1,5}(p|k)")) return compact;
        if (compact.contains("1080")) return "1080p";
        if (compact.contains("720")) return "720p";
        return "480p";
    }

    /**
     * Adapter used as TaskOutbox's two-argument listener; the label is not passed on.
     */
    private static void notifyTaskId(TaskIdCallback callback, String label, String taskId) {
        if (callback != null) callback.onTaskId(taskId);
    }

    /**
     * Trims before testing, so a whitespace-only device id also falls back.
     */
    private String firstNonBlank(String value, String fallback) {
        String text = value == null ? "" : value.trim();
        return text.isEmpty() ? fallback : text;
    }

    private int clampDurationSeconds(int value) {
        return Math.min(Math.max(4, value), 30);
    }

    /**
     * Shared setup for every JSON request: timeoutSeconds is converted to milliseconds and used
     * for both connect and read. The apiKey header is set after SessionStore.applySession, and
     * setRequestProperty replaces an existing value, so a non-empty key wins over any
     * Authorization header set there.
     */
    private HttpURLConnection openConnection(String url, ApiConfig config) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(config.timeoutSeconds * 1000);
        connection.setReadTimeout(config.timeoutSeconds * 1000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("User-Agent", "okhttp/4.12.0");
        if (!config.clientId.isEmpty()) connection.setRequestProperty("X-Yunshu-Client-Id", config.clientId);
        SessionStore.applySession(connection);
        if (!config.apiKey.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + config.apiKey);
        return connection;
    }

    /**
     * Accepts either name after trimming, ignoring case; only these models get reference_videos
     * entries with a probed duration.
     */
    private boolean isH3Model(String model) {
        String value = model == null ? "" : model.trim();
        return "MiniMax-H3".equalsIgnoreCase(value) || "h3".equalsIgnoreCase(value);
    }

    /**
     * MediaMetadataRetriever is given a file path here, so the bytes are first written to a
     * temporary .mp4 file. METADATA_KEY_DURATION is in milliseconds: 7500 gives 7.5 s, while a
     * missing value gives 0 and is rejected like any length outside 2–15 s.
     */
    private double probeVideoDuration(ImageBytes video) throws IOException {
        File temporary = File.createTempFile("clip-reference-", ".mp4");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(video.bytes);
            }
            retriever.setDataSource(temporary.getAbsolutePath());
            String raw = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            double duration = raw == null ? 0 : Double.parseDouble(raw) / 1000.0;
            if (duration < 2 || duration > 15) throw new IllegalArgumentException("H3 参考视频每段必须为 2–15 秒");
            return duration;
        } finally {
            // The nested finally deletes the temporary file even if release throws.
            try {
                retriever.release();
            } finally {
                temporary.delete();
            }
        }
    }

    /**
     * Order matters: sd-2.0 is tested before sd-2 because every sd-2.0 name also starts with sd-2.
     * For example, sd-2.0-pro gives sd-2.0 and sd-2-fast gives sd-2. Other names pass through
     * trimmed, and a blank name gives video.
     */
    private String normalizeModelFamily(String model) {
        String value = model == null ? "" : model.trim();
        if (value.startsWith("sd-2.0")) return "sd-2.0";
        if (value.startsWith("sd-2")) return "sd-2";
        return value.isEmpty() ? "video" : value;
    }

    /**
     * Looks up a per-model cap in config.models for image, video or audio references; any kind
     * other than video or audio reads the image cap.
     */
    private int resolveItemLimit(ApiConfig config, String model, String kind, int fallback) {
        for (ApiConfig.ModelSpec spec : config.models) {
            if (!spec.name.equals(model)) continue;
            // The name match is exact and case-sensitive, and a zero or negative value keeps
            // scanning before falling back.
            int value = "video".equals(kind) ? spec.maxReferenceVideos : "audio".equals(kind) ? spec.maxReferenceAudios : spec.maxReferenceImages;
            if (value > 0) return value;
        }
        return fallback;
    }
    private int defaultVideoLimit(String model) { return isSeedance25Model(model) ? 10 : 3; }

    /**
     * Gives 10 for models isSeedance25Model accepts and 3 only for the exact names sd-2 and
     * sd-2.0. Everything else gets 1, including sd-2 names with suffixes.
     */
    private int defaultAudioLimit(String model) {
        if (isSeedance25Model(model)) return 10;
        return (!"sd-2".equals(model) && !"sd-2.0".equals(model)) ? 1 : 3;
    }

    /**
     * Makes up to three POST attempts. A RetryableHttpException waits its server-advised delay of
     * 3–60 s. Other errors are retried only when their message looks like a dropped or timed-out
     * connection, waiting 3 s and then 6 s. On the third retryable failure the exception becomes
     * an IllegalStateException noting the retries.
     */
    private JSONObject postWithRetry(String url, ApiConfig config, JSONObject payload) throws IOException, InterruptedException {
        RetryableHttpException lastRetryable = null;
        for (int attempt = 1; attempt <= 3; attempt++) {
            try {
                return postJson(url, config, payload);
            } catch (RetryableHttpException e) {
                lastRetryable = e;
                if (attempt == 3) break;
                Thread.sleep(lastRetryable.retryAfterSeconds * 1000L);
            } catch (Exception e) {
                // String.valueOf turns a null message into the text null, so such errors match no
                // pattern and are thrown at once.
                String text = String.valueOf(e.getMessage()).toLowerCase(Locale.US);
                boolean connectionAbort = text.contains("connection abort") || text.contains("connection reset") || text.contains("broken pipe") || text.contains("timed out");
                if (!connectionAbort || attempt == 3) throw e;
                Thread.sleep(Math.min(60, attempt * 3) * 1000L);
            }
        }
        throw lastRetryable == null ? new IllegalStateException("视频接口请求失败") : lastRetryable.toStateException();
    }

    /**
     * Fixed-length streaming sends the UTF-8 body with a known Content-Length; readResponse then
     * reads the status and body.
     */
    private JSONObject postJson(String url, ApiConfig config, JSONObject payload) throws IOException, RetryableHttpException {
        HttpURLConnection connection = openConnection(url, config);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        byte[] encoded = payload.toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(encoded.length);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(encoded);
        }
        return readResponse(connection, url);
    }

    private JSONObject getJson(String url, ApiConfig config) throws IOException, RetryableHttpException {
        HttpURLConnection connection = openConnection(url, config);
        connection.setRequestMethod("GET");
        return readResponse(connection, url);
    }

    /**
     * Makes two GET attempts, retrying only RetryableHttpException after its advised delay; any
     * other failure propagates on the first attempt. Checked exceptions leave through sneakyThrow,
     * so pollTask need not declare them.
     */
    private JSONObject getJsonWithRetry(String url, ApiConfig config) {
        try {
            RetryableHttpException lastRetryable = null;
            for (int attempt = 1; attempt <= 2; attempt++) {
                try {
                    return getJson(url, config);
                } catch (RetryableHttpException e) {
                    lastRetryable = e;
                    if (attempt == 2) break;
                    Thread.sleep(lastRetryable.retryAfterSeconds * 1000L);
                }
            }
            throw lastRetryable == null ? new IllegalStateException("视频任务查询失败") : lastRetryable.toStateException();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Classifies a reply in a fixed order. 429 and 502–504 become RetryableHttpException first,
     * even with an HTML body. Next, any body starting with < is a format error, and other error
     * statuses fail with describeHttpError. An empty success body becomes an empty object, which
     * the submit path reports as having neither a URL nor a task id.
     */
    private JSONObject readResponse(HttpURLConnection connection, String url) throws IOException, RetryableHttpException {
        int statusCode = connection.getResponseCode();
        // Error statuses read the error stream, which may be null; readAllBytes turns that into an
        // empty body.
        InputStream stream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String raw = new String(readAllBytes(stream), StandardCharsets.UTF_8).trim();
        if (isRetryableStatus(statusCode)) throw buildHttpError(statusCode, connection, raw);
        if (raw.startsWith("<")) throw new IllegalStateException("视频服务返回格式异常（HTTP " + statusCode + "）");
        if (statusCode >= 400) throw new IllegalStateException(describeHttpError(statusCode, raw));
        if (raw.isEmpty()) return new JSONObject();
        try { return new JSONObject(raw); } catch (Exception e) { throw new IllegalStateException("视频服务返回格式异常（HTTP " + statusCode + "）", e); }
    }

    private boolean isRetryableStatus(int statusCode) {
        return statusCode == 429 || statusCode == 502 || statusCode == 503 || statusCode == 504;
    }

    /**
     * Takes the Retry-After header, then a JSON retry_after field, then 10, and clamps the result
     * to 3–60 s. For example, header 120 gives 60, and no header with retry_after 1 gives 3. A
     * non-numeric header, such as an HTTP date, counts as absent.
     */
    private int retryDelaySeconds(HttpURLConnection connection, String raw) {
        int delay = parseIntOr(connection.getHeaderField("Retry-After"), 0);
        if (delay <= 0 && raw != null && raw.trim().startsWith("{")) {
            try { delay = new JSONObject(raw).optInt("retry_after", 0); } catch (Exception ignored) { }
        }
        return Math.max(3, Math.min(delay > 0 ? delay : 10, 60));
    }

    private RetryableHttpException buildHttpError(int statusCode, HttpURLConnection connection, String raw) {
        int delay = retryDelaySeconds(connection, raw);
        String description = describeHttpError(statusCode, raw);
        return new RetryableHttpException(statusCode, delay, description);
    }

    private static boolean isPendingStatus(String status) {
        // Trimmed and lowercased, so RUNNING and In_Progress match too.
        String value = status == null ? "" : status.trim().toLowerCase(Locale.ROOT);
        return "queued".equals(value) || "pending".equals(value) || "running".equals(value)
                || "processing".equals(value) || "in_progress".equals(value)
                || "in-progress".equals(value)
                || "submitted".equals(value)
                || "waiting".equals(value)
                || "started".equals(value);
    }

    /**
     * Searches status-like keys, including message, then recurses into the data and result
     * objects; a match at any depth makes the whole reply pending.
     */
    private static boolean isPendingObject(JSONObject object) {
        if (object == null) return false;
        for (String key : new String[] { "status", "state", "task_status", "legacy_status", "legacyState", "message" }) {
            if (isPendingStatus(object.optString(key, ""))) return true;
        }
        JSONObject data = object.optJSONObject("data");
        if (data != null && isPendingObject(data)) return true;
        JSONObject result = object.optJSONObject("result");
        return result != null && isPendingObject(result);
    }

    private static boolean isFailedStatus(String status) {
        String value = status == null ? "" : status.trim().toLowerCase(Locale.ROOT);
        return "failure".equals(value) || "failed".equals(value) || "fail".equals(value)
                || "error".equals(value) || "rejected".equals(value)
                || "cancelled".equals(value) || "canceled".equals(value);
    }

    /**
     * Pending always wins: {status: failed, data: {status: running}} is not failed. Otherwise it
     * checks the status from readTaskStatus and then the top-level legacy_status.
     */
    private static boolean isFailedObject(JSONObject object) {
        if (isPendingObject(object)) return false;
        if (isFailedStatus(readTaskStatus(object))) return true;
        return isFailedStatus(object.optString("legacy_status", ""));
    }

    /**
     * Runs one poll. A video URL returns an asset even if the reply also reports failure. A failed
     * status throws TaskFailedException with a message from extractErrorMessage. Null means still
     * running or unknown, so the caller keeps polling.
     */
    AssetRef pollTask(ApiConfig config, String taskId) throws JSONException {
        String queryUrl = config.buildQueryUrl(taskId);
        if (queryUrl.isEmpty()) throw new IllegalStateException("视频接口返回 task_id，但没有任务查询模板");
        JSONObject snapshot = getJsonWithRetry(queryUrl, config);
        ParsedResult parsed = parseResultFields(snapshot);
        // Falls back to the queried task id when the reply carries none.
        if (!parsed.videoUrl.isEmpty()) return new AssetRef(parsed.videoUrl, parsed.taskId.isEmpty() ? taskId : parsed.taskId, snapshot.toString(2));
        if (isFailedObject(snapshot)) throw new TaskFailedException("视频任务失败: " + extractErrorMessage(snapshot));
        return null;
    }

    /**
     * Each collector skips once videoUrl is set, and taskId is filled only while empty, so the
     * first match in this order wins. The order is: top-level fields, the data object with its
     * arrays and nested result, a data array, the result object with its arrays, a result array,
     * then top-level arrays.
     */
    private ParsedResult parseResultFields(JSONObject object) {
        ParsedResult parsed = new ParsedResult();
        collectResultFields(object, parsed);
        JSONObject data = object.optJSONObject("data");
        if (data != null) {
            collectResultFields(data, parsed);
            collectUrlsFromArray(data.optJSONArray("videos"), parsed);
            collectUrlsFromArray(data.optJSONArray("result_urls"), parsed);
            collectUrlsFromArray(data.optJSONArray("resultUrls"), parsed);
            collectUrlsFromArray(data.optJSONArray("output_urls"), parsed);
            collectUrlsFromArray(data.optJSONArray("urls"), parsed);
            collectFileUrls(data.optJSONArray("files"), parsed);
            JSONObject nested = data.optJSONObject("result");
            if (nested != null) collectResultFields(nested, parsed);
            collectUrlsFromArray(data.optJSONArray("result"), parsed);
        }
        collectUrlsFromArray(object.optJSONArray("data"), parsed);
        JSONObject nested = object.optJSONObject("result");
        if (nested != null) {
            collectResultFields(nested, parsed);
            collectUrlsFromArray(nested.optJSONArray("videos"), parsed);
            collectUrlsFromArray(nested.optJSONArray("result_urls"), parsed);
            collectUrlsFromArray(nested.optJSONArray("resultUrls"), parsed);
            collectUrlsFromArray(nested.optJSONArray("output_urls"), parsed);
            collectUrlsFromArray(nested.optJSONArray("urls"), parsed);
            collectFileUrls(nested.optJSONArray("files"), parsed);
        }
        collectUrlsFromArray(object.optJSONArray("result"), parsed);
        collectUrlsFromArray(object.optJSONArray("videos"), parsed);
        collectUrlsFromArray(object.optJSONArray("result_urls"), parsed);
        collectUrlsFromArray(object.optJSONArray("resultUrls"), parsed);
        collectUrlsFromArray(object.optJSONArray("output_urls"), parsed);
        collectUrlsFromArray(object.optJSONArray("urls"), parsed);
        collectFileUrls(object.optJSONArray("files"), parsed);
        return parsed;
    }

    /**
     * Scalar keys are tried in the listed order, so video_url beats url and task_id beats id. The
     * candidate URL arrays are then searched, which does nothing once a URL is set.
     */
    private void collectResultFields(JSONObject object, ParsedResult parsed) {
        if (object == null) return;
        if (parsed.videoUrl.isEmpty()) {
            parsed.videoUrl = firstStringValue(object, "video_url", "videoUrl", "url", "output_url", "output_urls", "result_url", "resultUrl", "result_urls", "resultUrls", "download_url", "output");
        }
        if (parsed.taskId.isEmpty()) {
            // name is accepted here too, so a reply with a name field and none of the earlier id
            // keys yields that name as the task id.
            parsed.taskId = firstStringValue(object, "task_id", "taskId", "operationName", "operation_name", "name", "id", "job_id", "jobId", "data_id");
        }
        collectUrlsFromArray(object.optJSONArray("result_urls"), parsed);
        collectUrlsFromArray(object.optJSONArray("resultUrls"), parsed);
        collectUrlsFromArray(object.optJSONArray("output_urls"), parsed);
        collectUrlsFromArray(object.optJSONArray("urls"), parsed);
        collectFileUrls(object.optJSONArray("files"), parsed);
    }

    /**
     * Object elements are searched with collectResultFields, which may also fill taskId; string
     * elements are taken as the URL. The loop stops at the first element that yields a URL.
     */
    private void collectUrlsFromArray(JSONArray values, ParsedResult parsed) {
        if (values == null || !parsed.videoUrl.isEmpty()) return;
        for (int index = 0; index < values.length(); index++) {
            Object value = values.opt(index);
            if (value instanceof JSONObject) collectResultFields((JSONObject) value, parsed);
            else if (value instanceof String && parsed.videoUrl.isEmpty()) parsed.videoUrl = String.valueOf(value);
            if (!parsed.videoUrl.isEmpty()) break;
        }
    }

    /**
     * Takes the first file entry with a non-blank URL, either from an object's url-like field or
     * from a plain string.
     */
    private void collectFileUrls(JSONArray files, ParsedResult parsed) {
        if (files == null || !parsed.videoUrl.isEmpty()) return;
        for (int index = 0; index < files.length(); index++) {
            Object value = files.opt(index);
            if (value instanceof JSONObject) {
                String url = firstStringValue((JSONObject) value, "url", "videoUrl", "video_url", "download_url");
                if (!url.isEmpty()) { parsed.videoUrl = url; return; }
            } else if (value instanceof String) {
                String url = String.valueOf(value).trim();
                if (!url.isEmpty()) { parsed.videoUrl = url; return; }
            }
        }
    }

    /**
     * Returns the first non-blank value, trimmed; an array value gives its first element. The
     * literal text null is skipped, so a JSON null never becomes a URL or id. Returns an empty
     * string when no key matches.
     */
    private String firstStringValue(JSONObject object, String... keys) {
        for (String key : keys) {
            Object value = object.opt(key);
            if (value instanceof JSONArray) {
                String first = ((JSONArray) value).optString(0, "").trim();
                if (!first.isEmpty()) return first;
            } else {
                String text = object.optString(key, "").trim();
                if (!text.isEmpty() && !"null".equalsIgnoreCase(text)) return text;
            }
        }
        return "";
    }

    /**
     * Uses the exception message, or its simple class name when the message is null.
     */
    private String buildFailureMessage(Exception e) {
        StringBuilder builder = new StringBuilder();
        builder.append("视频接口请求失败");
        builder.append("\n原因: ").append(e == null ? "unknown" : (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        builder.append("\n请求已安全终止，未提交可重试任务。");
        return builder.toString();
    }

    /**
     * Any parse failure, including null or blank input, gives the fallback.
     */
    private static int parseIntOr(String value, int fallback) {
        try { return Integer.parseInt(value == null ? "" : value.trim()); } catch (Exception ignored) { return fallback; }
    }

    private int defaultImageLimit(String model) {
        return isSeedance25Model(model) ? 30 : 9;
    }

    /**
     * Removes spaces and lowercases before matching, so spacing and capitals in the model name do
     * not matter.
     */
    private boolean isSeedance25Model(String model) {
        return model != null && model.replace(" ", "").toLowerCase(Locale.US).contains("seedance2.5");
    }

    /**
     * Uses the top-level status first; only when that is empty does it read data.status, then
     * data.task_status. Lowercases with the default locale.
     */
    private static String readTaskStatus(JSONObject obj) {
        String status = obj.optString("status", "");
        JSONObject data = obj.optJSONObject("data");
        if (status.isEmpty() && data != null) status = data.optString("status", data.optString("task_status", ""));
        return status.toLowerCase();
    }

    /**
     * Looks in error.message, then error.detail, then the top-level message-like keys, then
     * recursively in data, truncating what it finds. The default text from data is ignored, so the
     * outer default is returned only when no level has a value.
     */
    private static String extractErrorMessage(JSONObject obj) {
        if (obj == null) return "任务失败，服务未提供更多信息";
        JSONObject error = obj.optJSONObject("error");
        if (error != null) {
            String errorMessage = error.optString("message", error.optString("detail", "")).trim();
            if (!errorMessage.isEmpty()) return truncateMessage(errorMessage);
        }
        for (String key : new String[] { "message", "detail", "failure_reason", "failureReason", "error_message" }) {
            String message = obj.optString(key, "").trim();
            if (!message.isEmpty()) return truncateMessage(message);
        }
        JSONObject data = obj.optJSONObject("data");
        if (data != null && data != obj) {
            String message = extractErrorMessage(data);
            if (!message.isEmpty() && !"任务失败，服务未提供更多信息".equals(message)) return message;
        }
        return "任务失败，服务未提供更多信息";
    }

    /**
     * A JSON error.message wins for any status. Otherwise 502–504 and 429 get service-unavailable
     * or rate-limit wording, with a retry_after hint when it is positive, and other statuses use
     * title and detail. Bodies that are not JSON objects, or that fail to parse, fall through to
     * the plain per-status wording.
     */
    private static String describeHttpError(int statusCode, String raw) {
        if (raw != null && raw.trim().startsWith("{")) {
            try {
                JSONObject obj = new JSONObject(raw);
                JSONObject errorObject = obj.optJSONObject("error");
                if (errorObject != null) {
                    String nestedMessage = errorObject.optString("message", "");
                    if (!nestedMessage.isEmpty()) return "视频接口错误 HTTP " + statusCode + ": " + truncateMessage(nestedMessage);
                }
                String title = obj.optString("title", "");
                String detail = obj.optString("detail", "");
                int retryAfter = obj.optInt("retry_after", 0);
                if (statusCode == 502 || statusCode == 503 || statusCode == 504) return "视频生成服务暂时不可用（HTTP " + statusCode + "）" + (retryAfter > 0 ? "，建议等待 " + retryAfter + " 秒后再试" : "，稍后再试");
                if (statusCode == 429) return "视频接口限流了（HTTP 429）" + (retryAfter > 0 ? "，请等待 " + retryAfter + " 秒后再试" : "，请稍后再试");
                if (!title.isEmpty() || !detail.isEmpty()) return "视频接口错误 HTTP " + statusCode + ": " + truncateMessage((title + " " + detail).trim());
            } catch (Exception ignore) {
            }
        }
        if (statusCode == 502 || statusCode == 503 || statusCode == 504) return "视频生成服务暂时不可用（HTTP " + statusCode + "），稍后再试";
        if (statusCode == 429) return "视频接口限流了（HTTP 429），稍后再试";
        return "视频接口错误 HTTP " + statusCode;
    }

    /**
     * Flattens line breaks to spaces and keeps at most 220 characters, so a 300-character message
     * keeps its first 220.
     */
    private static String truncateMessage(String value) {
        String cleaned = value == null ? "" : value.replace('\n', ' ').replace('\r', ' ').trim();
        if (cleaned.length() > 220) return cleaned.substring(0, 220);
        return cleaned;
    }

    /**
     * Reads in 8 KB chunks until end of stream; a null stream gives an empty array.
     */
    private static byte[] readAllBytes(InputStream input) throws IOException {
        if (input == null) return new byte[0];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        while (true) {
            int read = input.read(chunk);
            if (read == -1) break;
            buffer.write(chunk, 0, read);
        }
        return buffer.toByteArray();
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Marks a terminal task failure reported by the service; the poll loop rethrows it instead of
     * backing off.
     */
    static final class TaskFailedException extends IllegalStateException {
        TaskFailedException(String message) { super(message); }
    }

    /**
     * Checked signal for 429 and 502–504 replies. retryAfterSeconds is already clamped to 3–60 by
     * retryDelaySeconds, and the retry helpers sleep that long before the next attempt.
     */
    private static final class RetryableHttpException extends Exception {
        final int statusCode;
        final int retryAfterSeconds;

        RetryableHttpException(int statusCode, int retryAfterSeconds, String message) {
            super(message);
            this.statusCode = statusCode;
            this.retryAfterSeconds = retryAfterSeconds;
        }

        /**
         * Used once retries are exhausted; it keeps the described message and appends a note that
         * retries were already made.
         */
        IllegalStateException toStateException() {
            return new IllegalStateException(getMessage() + "。已自动重试，仍未恢复。");
        }
    }

    /**
     * Empty strings mean not found; the collectors fill each field only while it is empty, so the
     * first match wins.
     */
    private static final class ParsedResult {
        String videoUrl = "";
        String taskId = "";
    }
}
