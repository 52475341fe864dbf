/*
 * Checks the rules generation rests on, without the UI. It covers how TaskOutbox decides a state
 * is terminal and answers status queries from stored fields, and when it submits a task, searches
 * for it or hands it back with ReconnectPendingException. It also covers how ApiConfig and
 * ModelSpec clean up settings, and how VideoGenerationClient builds request bodies, reads results,
 * spots failures and picks retry delays. Some tests set up an account directly, by writing
 * account_phone, initialising TaskOutbox and storing a session. Others start the activity and sign
 * up, so requests reach a backend. Private VideoGenerationClient methods are reached through
 * reflection.
 */
package com.pellerio.gptimage2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules generation rests on: task states and lookups, settings and model specs, the video client. */
public class GenerationRulesTest extends AppTest {
    /**
     * The image endpoint that settings() and the tasks created here point at.
     */
    private static final String IMAGES = "https://studio-backend.example/apk/v1/images/generations";

    @Test
    public void terminalStatesPreferStateAndNormaliseSpellings() throws Exception {
        // The test expects mixed case, surrounding spaces, hyphens and trailing words to be read
        // as terminal. An empty state and in-progress words, including completing, are not
        // terminal.
        for (String state : new String[] {"completed", " Timed-Out ", "cancelled by user", "succeeded", "permanently_failed"})
            assertTrue(state, TaskOutbox.isTerminalState(new JSONObject().put("state", state)));
        for (String state : new String[] {"queued", "running", "", "completing"})
            assertFalse(state, TaskOutbox.isTerminalState(new JSONObject().put("state", state)));
        // With no state field, status decides. An empty state that is present still wins over a
        // completed status, because state is preferred.
        assertTrue(TaskOutbox.isTerminalState(new JSONObject().put("status", "done")));
        assertFalse(TaskOutbox.isTerminalState(new JSONObject().put("state", "").put("status", "completed")));
    }

    @Test
    public void storedEndsAndRejectionsAreAnsweredLocallyAndOtherAccountsAreHandedBack() throws Exception {
        String phone = freshPhone();
        // Sets up the account without the activity: the phone, the outbox preferences, and a
        // session whose token is built from the phone.
        RuntimeEnvironment.getApplication().getSharedPreferences("gpt_image2_assets", 0).edit().putString("account_phone", phone).commit();
        TaskOutbox.init(RuntimeEnvironment.getApplication(), "gpt_image2_assets");
        SessionStore.storeSession("token-" + phone, phone);
        ApiConfig config = settings();

        JSONObject refused = TaskOutbox.createTask(TaskOutbox.newRequestId("gen"), "image", "image", IMAGES, new JSONObject(), null);
        // Ready plus terminalState and terminalError make queryTaskStatus answer from the stored
        // fields, reporting rejected with the stored message.
        refused.put("ready", true).put("terminalState", "rejected").put("terminalError", "内容不合规").put("taskId", "gen_" + "a".repeat(32));
        TaskOutbox.saveTask(refused);
        JSONObject answer = TaskOutbox.queryTaskStatus(config, refused, "token-" + phone);
        assertEquals("rejected", answer.getString("state"));
        assertEquals("内容不合规", answer.getString("error"));

        JSONObject rejected = TaskOutbox.createTask(TaskOutbox.newRequestId("gen"), "image", "image", IMAGES, new JSONObject(), null);
        // A task flagged rejected is reported as failed with its own error. The stored copy is
        // marked ready afterwards, as the loadTask check shows.
        rejected.put("rejected", true).put("error", "余额不足");
        answer = TaskOutbox.queryTaskStatus(config, rejected, "token-" + phone);
        assertEquals("failed", answer.getString("state"));
        assertEquals("余额不足", answer.getString("error"));
        assertTrue(TaskOutbox.loadTask(phone, rejected.getString("requestId")).getBoolean("ready"));
        // Any success spelling ends the polling with the result, as isTerminalState reads it.
        JSONObject succeeded = TaskOutbox.createTask(TaskOutbox.newRequestId("gen"), "image", "image", IMAGES, new JSONObject(), null);
        // Saving it as ready with a success spelling lets pollUntilDone return the end state at
        // once, with null as its last argument.
        TaskOutbox.saveTask(succeeded.put("ready", true).put("terminalState", "succeeded"));
        assertEquals("succeeded", TaskOutbox.pollUntilDone(config, succeeded, null).getString("state"));

        // A copy under another account, and the same task queried with a stale token, must both be
        // handed back instead of answered.
        assertHandedBack(config, new JSONObject(rejected.toString()).put("phone", freshPhone()), "token-" + phone);
        assertHandedBack(config, rejected, "stale-token");
    }

    @Test
    public void lookupsFetchKnownIdsSearchByRequestIdAndSubmitOnlyFreshTasks() throws Exception {
        start();
        signUp();
        String token = SessionStore.getToken();
        ApiConfig config = activity.config;
        JSONObject payload = new JSONObject().put("prompt", "雪山").put("size", "64x64").put("n", 1);

        JSONObject fresh = TaskOutbox.createTask(TaskOutbox.newRequestId("gen"), "image", "image", IMAGES, payload, null);
        // A fresh task with no taskId is submitted. The returned id is written into the task's
        // taskId, as the next two lines check.
        JSONObject submitted = TaskOutbox.queryTaskStatus(config, fresh, token);
        assertEquals("completed", submitted.getString("state"));
        String taskId = fresh.getString("taskId");
        assertEquals(submitted.getString("id"), taskId);
        // Too old to be submitted again, so only the search by request id can find it.
        fresh.put("taskId", "").put("createdAt", System.currentTimeMillis() - 130000L);
        assertEquals(taskId, TaskOutbox.queryTaskStatus(config, fresh, token).getString("id"));
        fresh.put("taskId", taskId);
        assertEquals(taskId, TaskOutbox.queryTaskStatus(config, fresh, token).getString("id"));

        JSONObject stale = TaskOutbox.createTask(TaskOutbox.newRequestId("gen"), "image", "image", IMAGES, new JSONObject(payload.toString()), null);
        // A task that was never submitted and is 130 seconds old is handed back, and its taskId
        // stays empty, showing nothing was sent for it.
        stale.put("createdAt", System.currentTimeMillis() - 130000L);
        assertHandedBack(config, stale, token);
        assertEquals("", stale.getString("taskId"));
    }

    @Test
    public void settingsNormaliseKeysUrlsAndDefaultsAndPickPerType() {
        // Messy inputs and what they become, per the assertions below: the image URL is trimmed
        // and loses its trailing slash; the JSON setting supplies a query template with {id}; the
        // Bearer prefix is stripped; a key is read from JSON; a blank model becomes gpt-image-2;
        // an ftp text URL is replaced; unknown names and presets fall back to Agent and
        // image_default; 0, -1, 0 become 180, 5, 60; an invalid config URL becomes empty; the
        // client id is trimmed; and only the m1 spec survives, shown under its id.
        ApiConfig config = new ApiConfig(" https://img.example/v1/ ", "{\"taskEndpointTemplate\":\"https://q.example/t?id={id}\"}", "", "Bearer image-key",
                "{\"key\":\"video-key\"}", "", " ", "ftp://text.example", "Other", "shape", "", 0, -1, 0, "not a url", " client ",
                Arrays.asList(null, new ApiConfig.ModelSpec(" ", "blank", 1), new ApiConfig.ModelSpec("m1", "", 1)));
        assertEquals("https://img.example/v1", config.imageUrl);
        assertEquals("https://q.example/t?id=gen_1", config.buildQueryUrl("gen_1"));
        assertEquals("image-key", config.apiKey);
        assertEquals("video-key", config.videoApiKey);
        assertEquals("gpt-image-2", config.model);
        assertEquals("https://api.example/apk/api/text-proxy", config.textUrl);
        assertEquals("Agent", config.agentName);
        assertEquals("image_default", config.defaultPreset);
        assertEquals("high", config.quality);
        assertEquals(Arrays.asList(180, 5, 60), Arrays.asList(config.timeoutSeconds, config.pollSeconds, config.maxPollCount));
        assertEquals("", config.configUrl);
        assertEquals("client", config.clientId);
        assertEquals(1, config.models.size());
        assertEquals("m1", config.models.get(0).displayName);

        // The video view of the config swaps in the default video create URL and the video key. An
        // endpoint that already ends in video/create is kept as it is, as the next line shows.
        ApiConfig video = config.forType("video");
        assertEquals("https://api.example/apk/v1/video/create", video.imageUrl);
        assertEquals("video-key", video.apiKey);
        assertEquals("https://studio.example/v/video/create", new ApiConfig("https://studio.example/v/video/create", "", "", "", "", "", "", "", "", "", "", 0, 0, 0, "", "").forType("video").imageUrl);
        // The text view of the config uses the text URL as its endpoint and the agent name as its
        // model, and keeps the image key.
        ApiConfig text = config.forType("text");
        assertEquals(config.textUrl, text.imageUrl);
        assertEquals("Agent", text.model);
        assertEquals("image-key", text.apiKey);
    }

    @Test
    public void modelSpecsKeepKnownResolutionsRatiosAndBillingModes() {
        // Of these entries, only 1K and 4K are kept, and they come out ordered 1K then 4K. 540P
        // and the negative 720P entry are dropped.
        LinkedHashMap<String, Integer> points = new LinkedHashMap<>();
        points.put("4K", 9);
        points.put("540P", 3);
        points.put("720P", -1);
        points.put("1K", 2);
        // Per the assertions: names and billing modes are trimmed; resolutions are uppercased and
        // duplicates removed, and 900P is dropped; 100:1 and 16/9 are dropped and ADAPTIVE is
        // lowercased; negative points and reference counts become 0.
        ApiConfig.ModelSpec spec = new ApiConfig.ModelSpec(" sd ", "", -3, points, Arrays.asList("2k", "720p", "2K", "900P", " auto "),
                Arrays.asList("5", "hd", "5"), Arrays.asList("16:9", "ADAPTIVE", "100:1", "16/9", "16:9"), -1, 2, 3, " PER_SECOND ");
        assertEquals("sd", spec.displayName);
        assertEquals(0, spec.points);
        assertEquals(Arrays.asList("1K", "4K"), Arrays.asList(spec.resolutionPoints.keySet().toArray()));
        assertEquals(Arrays.asList("2K", "720P", "AUTO"), spec.resolutions);
        assertEquals(Arrays.asList("5", "HD"), spec.durations);
        assertEquals(Arrays.asList("16:9", "adaptive"), spec.aspectRatios);
        assertEquals(Arrays.asList(0, 2, 3), Arrays.asList(spec.maxReferenceImages, spec.maxReferenceVideos, spec.maxReferenceAudios));
        assertEquals("per_second", spec.billingMode);
        // A billing mode outside the known set falls back to per_generation.
        assertEquals("per_generation", new ApiConfig.ModelSpec("m", "M", 1, null, null, null, null, 0, 0, 0, "monthly").billingMode);
    }

    @Test
    public void videoBodiesCarryTheJobUnderEveryKeyTheServicesRead() throws Exception {
        VideoGenerationClient client = new VideoGenerationClient();
        // Worked case: the prompt is trimmed; model_family drops the -pro suffix; 45 seconds
        // becomes 30, sent as 30 in duration_seconds and "30s" in inputs; 720P appears lowercased
        // as outputResolution. With a blank device field the body carries android-client.
        JSONObject body = client.buildRequestBody(settings(), new VideoJobParams(" 海浪 ", "sd-2.0-pro", "16:9", "1280x720", "720P", 45, null, null, null, "", "video_abc"));
        assertEquals("android-client", body.getString("device_id"));
        assertEquals("video_abc", body.getString("request_id"));
        assertEquals(Arrays.asList("sd-2.0-pro", "sd-2.0-pro", "sd-2.0-pro", "sd-2.0"),
                Arrays.asList(body.get("model"), body.get("video_model"), body.get("ui_model"), body.get("model_family")));
        assertEquals(Arrays.asList("海浪", "video", "16:9", "16:9", "1280x720", "1280x720", "720P", 30, false),
                Arrays.asList(body.get("prompt"), body.get("feature"), body.get("aspect_ratio"), body.get("ratio"), body.get("size"),
                        body.get("pixel_size"), body.get("resolution"), body.get("duration_seconds"), body.get("async_submit")));
        JSONObject inputs = body.getJSONObject("inputs");
        assertEquals(Arrays.asList("30s", "1280x720", "720p"), Arrays.asList(inputs.get("duration"), inputs.get("resolution"), inputs.get("outputResolution")));
        // metadata and parameters hold the same object. With no reference media,
        // reference_image_urls is left out.
        assertSame(body.getJSONObject("metadata"), body.getJSONObject("parameters"));
        assertFalse(body.has("reference_image_urls"));

        // With an empty request id, request_id is left out. With an empty model, the config model
        // is used. A 1920x1080 resolution becomes 1080p, and 2 seconds is raised to 4.
        body = client.buildRequestBody(settings(), new VideoJobParams("海浪", "", "9:16", "1080x1920", "1920x1080", 2, null, null, null, "pad-7", ""));
        assertFalse(body.has("request_id"));
        assertEquals("pad-7", body.getString("device_id"));
        assertEquals("gpt-image-2", body.getString("model"));
        assertEquals("1080p", body.getJSONObject("inputs").getString("outputResolution"));
        assertEquals(4, body.getInt("duration_seconds"));
        assertEquals("sd-2", client.buildRequestBody(settings(), new VideoJobParams("海浪", "sd-2-fast", null, null, null, 5, null, null, null, null, null)).getString("model_family"));
    }

    @Test
    public void videoResultsAreReadInTheirLookupOrder() throws Exception {
        VideoGenerationClient client = new VideoGenerationClient();
        // Inside result, video_url is preferred over url, and the task's id becomes taskId.
        AssetRef ref = client.buildResultFromTask(new JSONObject("{\"id\":\"gen_1\",\"result\":{\"url\":\"u\",\"video_url\":\"v\"}}"));
        assertEquals(Arrays.asList("v", "gen_1"), Arrays.asList(ref.videoUrl, ref.taskId));
        // Each case names the URL expected: output_urls beats files; the literal text "null" is
        // skipped for the next field; data.videos beats the top-level videos; data may be a list;
        // top-level files with videoUrl are read, and task_id also gives the taskId.
        String[][] cases = {
                {"{\"result\":{\"files\":[{\"download_url\":\"f\"}],\"output_urls\":[\"o\"]}}", "o"},
                {"{\"result\":{\"video_url\":\"null\",\"url\":\"real\"}}", "real"},
                {"{\"videos\":[\"top\"],\"data\":{\"videos\":[\"inner\"]}}", "inner"},
                {"{\"videos\":[\"top\"],\"data\":[{\"video_url\":\"listed\"}]}", "listed"},
                {"{\"files\":[{\"videoUrl\":\"file\"}],\"task_id\":\"t\"}", "file"}};
        for (String[] c : cases) assertEquals(c[0], c[1], client.buildResultFromTask(new JSONObject(c[0])).videoUrl);
        assertEquals("t", client.buildResultFromTask(new JSONObject(cases[4][0])).taskId);
        try {
            // A completed task with no URL yet raises an IOException saying the result is still
            // syncing.
            client.buildResultFromTask(new JSONObject("{\"state\":\"completed\",\"result\":{}}"));
            fail("no URL yet");
        } catch (java.io.IOException expected) {
            assertEquals("视频结果正在同步", expected.getMessage());
        }
    }

    @Test
    public void pendingMarkersOutrankFailuresWhichOnlyStatusFieldsCarry() throws Exception {
        // isFailedObject is static, so it is invoked with a null receiver.
        Method failed = VideoGenerationClient.class.getDeclaredMethod("isFailedObject", JSONObject.class);
        failed.setAccessible(true);
        // Failure comes only from status-like fields, in any case, nested under data, or in
        // legacy_status even beside a done status. A bare state field, a pending message or nested
        // result state, and a timeout status do not count as failure.
        String[] yes = {"{\"status\":\"FAILED\"}", "{\"data\":{\"task_status\":\"error\"}}", "{\"status\":\"done\",\"legacy_status\":\"canceled\"}"};
        String[] no = {"{\"state\":\"failed\"}", "{\"status\":\"failed\",\"message\":\"queued\"}",
                "{\"status\":\"failed\",\"result\":{\"state\":\"running\"}}", "{\"status\":\"timeout\"}"};
        for (String json : yes) assertTrue(json, (Boolean) failed.invoke(null, new JSONObject(json)));
        for (String json : no) assertFalse(json, (Boolean) failed.invoke(null, new JSONObject(json)));
    }

    @Test
    public void retryDelaysComeFromTheHeaderThenTheBodyWithinThreeToSixtySeconds() throws Exception {
        // The Retry-After header is used before retry_after in the body, and the result is kept
        // within 3 to 60 seconds: 120 becomes 60, 1 becomes 3, and 900 in the body becomes 60. An
        // HTTP-date header with a non-JSON body falls back to 10.
        Method delay = VideoGenerationClient.class.getDeclaredMethod("retryDelaySeconds", HttpURLConnection.class, String.class);
        delay.setAccessible(true);
        VideoGenerationClient client = new VideoGenerationClient();
        Object[][] cases = {{"120", null, 60}, {"1", null, 3}, {"20", "{\"retry_after\":7}", 20}, {null, "{\"retry_after\":7}", 7},
                {"Wed, 21 Oct 2026 07:28:00 GMT", "<html>", 10}, {null, "{\"retry_after\":900}", 60}};
        for (Object[] c : cases) assertEquals(Arrays.toString(c), c[2], delay.invoke(client, retryAfter((String) c[0]), c[1]));
    }

    @Test
    public void directVideoJobsAreQueuedThenPolledUntilTheirUrlAppears() throws Exception {
        start();
        signUp();
        // A direct video endpoint with a 30-second timeout and 1-second polling. isSameOrigin is
        // false for it.
        ApiConfig direct = new ApiConfig("https://api.example/apk/v1/video/create", "", "", "", "", "", "sd-2.0", "", "", "", "", 30, 1, 0,
                activity.config.configUrl, activity.config.clientId);
        assertFalse(TaskOutbox.isSameOrigin(direct, direct.imageUrl));
        List<String> ids = new ArrayList<>();
        // The callback receives the task id exactly once, and the final URL is a task-result link
        // containing that id.
        AssetRef video = new VideoGenerationClient().generateWithCallback(direct, new VideoJobParams("极光", "", "16:9", null, "720P", 5, null, null, null, null, null), ids::add);
        assertTrue(video.videoUrl, video.videoUrl.startsWith("https://studio.example/api/task-result/" + video.taskId + "/"));
        assertEquals(Arrays.asList(video.taskId), ids);
        try {
            // A prompt of only a space is refused with IllegalArgumentException before any request
            // is made.
            new VideoGenerationClient().generate(direct, new VideoJobParams(" ", "", null, null, null, 5, null, null, null, null, null));
            fail("an empty prompt is refused before sending");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** A connection that only answers the Retry-After header. */
    private static HttpURLConnection retryAfter(String value) throws Exception {
        // connect and disconnect do nothing, so retryDelaySeconds can read the header without
        // opening a connection.
        return new HttpURLConnection(new URL("https://api.example/")) {
            @Override public String getHeaderField(String name) { return "Retry-After".equals(name) ? value : null; }
            @Override public void disconnect() {}
            @Override public boolean usingProxy() { return false; }
            @Override public void connect() {}
        };
    }

    /**
     * Passes only on ReconnectPendingException. A normal return fails the test, and any other
     * exception propagates.
     */
    private static void assertHandedBack(ApiConfig config, JSONObject task, String token) throws Exception {
        try {
            TaskOutbox.queryTaskStatus(config, task, token);
            fail("handed back");
        } catch (TaskOutbox.ReconnectPendingException expected) {
        }
    }

    private static ApiConfig settings() {
        // All zeros and empty strings, so every default applies, with the test config URL and
        // client id.
        return new ApiConfig(IMAGES, "", "", "", "", "", "", "", "", "", "", 0, 0, 0, "https://studio-backend.example/apk/client/api-config", "client");
    }
}
