package com.pellerio.gptimage2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.LinkedHashMap;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules generation rests on: task states and lookups, settings and model specs, the video client. */
public class GenerationRulesTest extends AppTest {
    private static final String IMAGES = "https://studio-backend.example/apk/v1/images/generations";

    @Test
    public void terminalStatesPreferStateAndNormaliseSpellings() throws Exception {
        for (String state : new String[] {"completed", " Timed-Out ", "cancelled by user", "succeeded", "permanently_failed"})
            assertTrue(state, TaskOutbox.isTerminalState(new JSONObject().put("state", state)));
        for (String state : new String[] {"queued", "running", "", "completing"})
            assertFalse(state, TaskOutbox.isTerminalState(new JSONObject().put("state", state)));
        assertTrue(TaskOutbox.isTerminalState(new JSONObject().put("status", "done")));
        assertFalse(TaskOutbox.isTerminalState(new JSONObject().put("state", "").put("status", "completed")));
    }

    @Test
    public void storedEndsAndRejectionsAreAnsweredLocallyAndOtherAccountsAreHandedBack() throws Exception {
        String phone = freshPhone();
        RuntimeEnvironment.getApplication().getSharedPreferences("gpt_image2_assets", 0).edit().putString("account_phone", phone).commit();
        TaskOutbox.init(RuntimeEnvironment.getApplication(), "gpt_image2_assets");
        SessionStore.storeSession("token-" + phone, phone);
        ApiConfig config = settings();

        JSONObject refused = TaskOutbox.createTask(TaskOutbox.newRequestId("gen"), "image", "image", IMAGES, new JSONObject(), null);
        refused.put("ready", true).put("terminalState", "rejected").put("terminalError", "内容不合规").put("taskId", "gen_" + "a".repeat(32));
        TaskOutbox.saveTask(refused);
        JSONObject answer = TaskOutbox.queryTaskStatus(config, refused, "token-" + phone);
        assertEquals("rejected", answer.getString("state"));
        assertEquals("内容不合规", answer.getString("error"));

        JSONObject rejected = TaskOutbox.createTask(TaskOutbox.newRequestId("gen"), "image", "image", IMAGES, new JSONObject(), null);
        rejected.put("rejected", true).put("error", "余额不足");
        answer = TaskOutbox.queryTaskStatus(config, rejected, "token-" + phone);
        assertEquals("failed", answer.getString("state"));
        assertEquals("余额不足", answer.getString("error"));
        assertTrue(TaskOutbox.loadTask(phone, rejected.getString("requestId")).getBoolean("ready"));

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
        stale.put("createdAt", System.currentTimeMillis() - 130000L);
        assertHandedBack(config, stale, token);
        assertEquals("", stale.getString("taskId"));
    }

    @Test
    public void settingsNormaliseKeysUrlsAndDefaultsAndPickPerType() {
        ApiConfig config = new ApiConfig(" https://img.example/v1/ ", "{\"taskEndpointTemplate\":\"https://q.example/t?id={id}\"}", "", "Bearer image-key",
                "{\"key\":\"video-key\"}", "", " ", "ftp://text.example", "Other", "shape", "", 0, -1, 0, "not a url", " client ",
                Arrays.asList(null, new ApiConfig.ModelSpec(" ", "blank", 1), new ApiConfig.ModelSpec("m1", "", 1)));
        assertEquals("https://img.example/v1", config.imageUrl);
        assertEquals("https://q.example/t?id=gen_1", config.buildQueryUrl("gen_1"));
        assertEquals("image-key", config.apiKey);
        assertEquals("video-key", config.secondaryKey);
        assertEquals("gpt-image-2", config.model);
        assertEquals("https://api.example/apk/api/text-proxy", config.textUrl);
        assertEquals("Agent", config.agentName);
        assertEquals("image_default", config.defaultPreset);
        assertEquals("high", config.quality);
        assertEquals(Arrays.asList(180, 5, 60), Arrays.asList(config.timeoutSeconds, config.maxRetries, config.pollIntervalSeconds));
        assertEquals("", config.agentUrl);
        assertEquals("client", config.extraConfig);
        assertEquals(1, config.models.size());
        assertEquals("m1", config.models.get(0).displayName);

        ApiConfig video = config.forType("video");
        assertEquals("https://api.example/apk/v1/video/create", video.imageUrl);
        assertEquals("video-key", video.apiKey);
        assertEquals("https://studio.example/v/video/create", new ApiConfig("https://studio.example/v/video/create", "", "", "", "", "", "", "", "", "", "", 0, 0, 0, "", "").forType("video").imageUrl);
        ApiConfig text = config.forType("text");
        assertEquals(config.textUrl, text.imageUrl);
        assertEquals("Agent", text.model);
        assertEquals("image-key", text.apiKey);
    }

    @Test
    public void modelSpecsKeepKnownResolutionsRatiosAndBillingModes() {
        LinkedHashMap<String, Integer> points = new LinkedHashMap<>();
        points.put("4K", 9);
        points.put("540P", 3);
        points.put("720P", -1);
        points.put("1K", 2);
        ApiConfig.ModelSpec spec = new ApiConfig.ModelSpec(" sd ", "", -3, points, Arrays.asList("2k", "720p", "2K", "900P", " auto "),
                Arrays.asList("5", "hd", "5"), Arrays.asList("16:9", "ADAPTIVE", "100:1", "16/9", "16:9"), -1, 2, 3, " PER_SECOND ");
        assertEquals("sd", spec.displayName);
        assertEquals(0, spec.maxImages);
        assertEquals(Arrays.asList("1K", "4K"), Arrays.asList(spec.resolutionLimits.keySet().toArray()));
        assertEquals(Arrays.asList("2K", "720P", "AUTO"), spec.resolutions);
        assertEquals(Arrays.asList("5", "HD"), spec.qualities);
        assertEquals(Arrays.asList("16:9", "adaptive"), spec.aspectRatios);
        assertEquals(Arrays.asList(0, 2, 3), Arrays.asList(spec.baseCost, spec.extraCost, spec.unitCost));
        assertEquals("per_second", spec.billingMode);
        assertEquals("per_generation", new ApiConfig.ModelSpec("m", "M", 1, null, null, null, null, 0, 0, 0, "monthly").billingMode);
    }

    private static void assertHandedBack(ApiConfig config, JSONObject task, String token) throws Exception {
        try {
            TaskOutbox.queryTaskStatus(config, task, token);
            fail("handed back");
        } catch (TaskOutbox.ReconnectPendingException expected) {
        }
    }

    private static ApiConfig settings() {
        return new ApiConfig(IMAGES, "", "", "", "", "", "", "", "", "", "", 0, 0, 0, "https://studio-backend.example/apk/client/api-config", "client");
    }
}
