/*
 * Covers the asset library, the task centre and the recovery of unfinished tasks through
 * MainActivity, plus the direct rules of AssetStore and TaskOutbox.matchRecoveredTasks. The UI
 * tests generate images or text, then open the library or task centre and act on rows found by
 * their titles. The recovery test closes the activity between creating tasks and starting it
 * again. The direct tests set their own asset root or account state, and build their remote lists
 * by hand.
 */
package com.pellerio.gptimage2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 16, 17 and the recovery of job 1: the asset library, the task centre, unfinished tasks on start; their rules. */
public class LibraryTest extends AppTest {
    @Test
    public void aDeletedImageStaysGoneAndSyncBringsBackOnlyTheOther() {
        start();
        String phone = signUp();
        waitUntil("image models", () -> find("3 个可用图片模型") != null);
        fill("描述想要生成的画面", "林间小屋");
        ((Spinner) described("生成数量")).setSelection(1);
        click("开始生成");
        waitUntil("two images", () -> find("生成完成") != null);

        click("资产库");
        List<ImageView> thumbnails = thumbnails();
        assertEquals(2, thumbnails.size());
        // The second thumbnail's content description is its gen_ id; it is kept to compare after
        // the sync.
        String kept = thumbnails.get(1).getContentDescription().toString();
        thumbnails.get(0).performClick();
        click("删除");
        waitUntil("deleted", () -> find("已删除") != null);
        assertEquals(1, thumbnails().size());
        // A fresh install: no local files, so only the server's list decides what comes back.
        for (File file : new File(activity.getFilesDir(), "image-assets/" + phone).listFiles()) file.delete();
        click("同步云端资产");
        // The sync restores just one image, so the one deleted here stays gone even though the
        // server still lists it.
        waitUntil("sync", () -> find("同步完成，新增 1 张") != null);
        assertEquals(kept, thumbnails().get(0).getContentDescription().toString());
        assertEquals(1, AssetStore.listAssets(phone).size());
    }

    @Test
    public void theTaskCentreOpensFinishedTasksFiltersAndRemovesRows() throws Exception {
        start();
        String phone = signUp();
        ApiConfig config = activity.config;
        String token = SessionStore.getToken();
        // An image made in the web studio (no local record), and a replication prompt whose draft is gone.
        new TaskApiClient().requestUrl(config, config.imageUrl, new JSONObject().put("request_id", TaskOutbox.newRequestId("gen")).put("prompt", "远山").put("size", "64x64"), token);
        JSONObject continuation = new JSONObject().put("model", "sd-2.0").put("aspect_ratio", "16:9").put("resolution", "1080P").put("duration_seconds", 10);
        String prompt = new TextClient().generateText(config, "雨夜街头慢镜头", "Agent", TaskOutbox.newRequestId("replicate-prompt"), new JSONObject().put("continuation", continuation));

        openTaskCentre();
        ((Spinner) described("任务类型")).setSelection(1);
        waitUntil("image rows only", () -> find("文本任务 · 已完成") == null && find("图片任务 · 已完成") != null);
        ((Spinner) described("任务类型")).setSelection(4);
        waitUntil("the web studio's list", () -> find("文本任务 · 已完成") != null);
        clickIn("图片任务 · 已完成", "查看结果");
        waitUntil("image stored", () -> AssetStore.listAssets(phone).size() == 1 && find("已存入资产库") != null);

        openTaskCentre();
        // Opening the text result puts the prompt back in the replication field and rebuilds a
        // prompt_ready draft. Its aspect comes from the continuation's aspect_ratio.
        clickIn("文本任务 · 已完成", "查看结果");
        assertEquals(prompt, ((EditText) find("复刻提示词（生成后可修改）")).getText().toString());
        JSONObject draft = ReplicationDrafts.loadDraft(phone);
        assertEquals("prompt_ready", draft.getString("phase"));
        assertEquals("16:9", draft.getJSONObject("settings").getString("aspect"));

        click("返回首页");
        openTaskCentre();
        // Removing the row also empties the outbox.
        clickIn("文本任务 · 已完成", "移除");
        assertNull(find("文本任务 · 已完成"));
        assertTrue(TaskOutbox.listTasks().isEmpty());
    }

    @Test
    public void tasksLeftUnfinishedAreFinishedOnTheNextStart() throws Exception {
        start();
        String phone = signUp();
        ApiConfig config = activity.config;
        JSONObject payload = new JSONObject().put("prompt", "晨雾").put("size", "64x64").put("n", 1);
        // The app closed after submitting one task but before polling it, and before submitting the other.
        JSONObject submitted = TaskOutbox.createTask(TaskOutbox.newRequestId("gen"), "image", "image", config.imageUrl, payload, null);
        new TaskApiClient().requestUrl(config, submitted.getString("endpoint"), submitted.getJSONObject("payload"), SessionStore.getToken());
        JSONObject unsent = TaskOutbox.createTask(TaskOutbox.newRequestId("gen"), "image", "image", config.imageUrl, new JSONObject(payload.toString()), null);
        controller.pause().stop().destroy();

        start();
        // The next start finishes both: two assets exist, and each stored task is ready with a
        // gen_ id of 32 hex characters.
        waitUntil("both images", () -> AssetStore.listAssets(phone).size() == 2);
        for (JSONObject task : new JSONObject[] {submitted, unsent}) {
            JSONObject stored = TaskOutbox.loadTask(phone, task.getString("requestId"));
            assertTrue(stored.getBoolean("ready"));
            assertTrue(stored.getString("taskId").matches("gen_[a-f0-9]{32}"));
        }
        waitUntil("both slots", () -> views(root()).stream().filter(v -> v instanceof TextView && "已存入资产库".equals(((TextView) v).getText().toString())).count() == 2);
    }

    @Test
    public void assetsNeedValidIdsAndAnAccountListNewestFirstAndStayDeleted() throws Exception {
        // A temporary root keeps these files separate from the activity's folders.
        AssetStore.setAssetRoot(Files.createTempDirectory("assets").toFile());
        String phone = freshPhone(), older = "gen_" + "1".repeat(32), newer = "gen_" + "2".repeat(32), gone = "gen_" + "3".repeat(32);
        byte[] png = {1, 2, 3};
        File first = AssetStore.saveAsset(phone, older, png);
        // Dating the first file 60 seconds back makes it the older one, so the list comes out
        // newest first.
        first.setLastModified(System.currentTimeMillis() - 60000);
        File second = AssetStore.saveAsset(phone, newer, png);
        assertEquals(List.of(second, first), AssetStore.listAssets(phone));
        // Saving again under an existing id returns the same file and keeps its original bytes.
        assertEquals(first, AssetStore.saveAsset(phone, older, new byte[] {9}));
        assertArrayEquals(png, Files.readAllBytes(first.toPath()));

        // Deleting an id that was never saved is accepted. Both ids then refuse later saves,
        // returning null.
        AssetStore.deleteAsset(phone, older);
        AssetStore.deleteAsset(phone, gone);
        assertEquals(List.of(second), AssetStore.listAssets(phone));
        assertNull(AssetStore.findAsset(phone, older));
        assertNull(AssetStore.saveAsset(phone, older, png));
        assertNull(AssetStore.saveAsset(phone, gone, png));

        // Refused with IOException: uppercase hex, another prefix, empty bytes, and a phone with
        // its first digit removed. An invalid phone also lists nothing.
        assertThrows(IOException.class, () -> AssetStore.saveAsset(phone, "gen_" + "A".repeat(32), png));
        assertThrows(IOException.class, () -> AssetStore.saveAsset(phone, "img_" + "1".repeat(32), png));
        assertThrows(IOException.class, () -> AssetStore.saveAsset(phone, "gen_" + "4".repeat(32), new byte[0]));
        assertThrows(IOException.class, () -> AssetStore.saveAsset(phone.substring(1), newer, png));
        assertTrue(AssetStore.listAssets("not-a-phone").isEmpty());
        // A file in the folder with the .image suffix is not listed.
        new File(second.getParentFile(), "gen_" + "5".repeat(32) + ".image").createNewFile();
        assertEquals(List.of(second), AssetStore.listAssets(phone));
    }

    @Test
    public void recoveryMatchesEndedImageAndVideoTasksByTaskIdElseRequestIdForTheSignedInAccount() throws Exception {
        String phone = freshPhone(), token = "token-" + phone;
        RuntimeEnvironment.getApplication().getSharedPreferences("gpt_image2_assets", 0).edit().putString("account_phone", phone).commit();
        TaskOutbox.init(RuntimeEnvironment.getApplication(), "gpt_image2_assets");
        SessionStore.storeSession(token, phone);
        // Six local tasks, each paired with a remote entry below, cover matching by request id, by
        // task id, a running task, the text kind, a different request id, and a success spelled
        // under status.
        JSONObject byRequest = localTask("image", ""), byId = localTask("video", id('b')), running = localTask("image", "");
        JSONObject text = localTask("text", ""), otherRequest = localTask("image", id('e')), spelled = localTask("image", id('f'));
        JSONArray remote = new JSONArray()
                .put(remote(id('a'), byRequest.getString("requestId"), "image", "completed"))
                .put(remote(id('b'), "", "video", "failed").put("error", "视频超时"))
                .put(remote(id('c'), running.getString("requestId"), "image", "running"))
                .put(remote(id('d'), text.getString("requestId"), "text", "completed"))
                .put(remote(id('e'), "another-request", "image", "completed"))
                .put(new JSONObject().put("id", id('f')).put("kind", "image").put("status", "Succeeded"));

        // A stale token, or an account other than the signed-in one, matches nothing.
        assertTrue(TaskOutbox.matchRecoveredTasks(remote, phone, "stale-token").isEmpty());
        assertTrue(TaskOutbox.matchRecoveredTasks(remote, freshPhone(), token).isEmpty());
        List<String> matched = new ArrayList<>();
        for (JSONObject task : TaskOutbox.matchRecoveredTasks(remote, phone, token)) matched.add(task.getString("requestId"));
        // Both lists are sorted because the match order is not part of the rule.
        matched.sort(null);
        List<String> expected = new ArrayList<>(List.of(byRequest.getString("requestId"), byId.getString("requestId"), spelled.getString("requestId")));
        expected.sort(null);
        assertEquals(expected, matched);
        JSONObject stored = TaskOutbox.loadTask(phone, byRequest.getString("requestId"));
        assertEquals(id('a'), stored.getString("taskId"));
        assertEquals("completed", stored.getString("terminalState"));
        stored = TaskOutbox.loadTask(phone, byId.getString("requestId"));
        assertEquals("failed", stored.getString("terminalState"));
        assertEquals("视频超时", stored.getString("terminalError"));
        // A success reported under "status" in another spelling is stored as completed.
        assertEquals("completed", TaskOutbox.loadTask(phone, spelled.getString("requestId")).getString("terminalState"));
        // Left unmatched: the running task, the text task, and the task whose id matches entry e
        // while the remote carries another request id.
        for (JSONObject left : new JSONObject[] {running, text, otherRequest})
            assertFalse(TaskOutbox.loadTask(phone, left.getString("requestId")).optBoolean("ready"));
        // A second pass matches nothing, since the matched tasks are now stored as ended.
        assertTrue(TaskOutbox.matchRecoveredTasks(remote, phone, token).isEmpty());
    }

    private static String id(char c) {
        // For example, 'a' gives gen_ followed by 32 a's.
        return "gen_" + String.valueOf(c).repeat(32);
    }

    private static JSONObject localTask(String kind, String taskId) throws Exception {
        // Every kind is given the image endpoint, and the task is saved with the taskId passed in.
        JSONObject task = TaskOutbox.createTask(TaskOutbox.newRequestId(kind), kind, kind, "https://studio-backend.example/apk/v1/images/generations", new JSONObject(), null);
        task.put("taskId", taskId);
        TaskOutbox.saveTask(task);
        return task;
    }

    private static JSONObject remote(String id, String requestId, String kind, String state) throws Exception {
        return new JSONObject().put("id", id).put("requestId", requestId).put("kind", kind).put("state", state);
    }

    private void openTaskCentre() {
        click("任务中心");
        waitUntil("task rows", () -> find("文本任务 · 已完成") != null || find("图片任务 · 已完成") != null);
    }

    /** Clicks the button labelled so in the task row whose title is the row label. */
    private void clickIn(String row, String button) {
        // Searches the views under the title's parent, clicks the first text view with the button
        // label, then settles so the click takes effect.
        for (View v : views((View) find(row).getParent())) {
            if (v instanceof TextView && button.equals(((TextView) v).getText().toString())) {
                v.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no '" + button + "' in row '" + row + "'");
    }

    private List<ImageView> thumbnails() {
        List<ImageView> out = new ArrayList<>();
        // Only image views whose description is gen_ plus 32 lowercase hex characters count as
        // thumbnails.
        for (View v : views(root())) if (v instanceof ImageView && String.valueOf(v.getContentDescription()).matches("gen_[a-f0-9]{32}")) out.add((ImageView) v);
        return out;
    }
}
