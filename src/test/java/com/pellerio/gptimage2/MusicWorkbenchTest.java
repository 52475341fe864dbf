/*
 * Drives the music workbench end to end under Robolectric, from picking a style to saving the
 * finished track. Documents is a content provider that only reports MIME types, and document()
 * registers a Uri with that provider, a byte stream on the resolver and a duration in the media
 * metadata shadow; MusicRulesTest reuses it too. The UI test signs up, builds a style from a
 * template and a tag, adds a reference through the picker, and generates music. It then checks the
 * saved WAV file, playback through MediaPlayer, and the copy into the media store's Music folder.
 */
package com.pellerio.gptimage2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Job 14: the music workbench composes a draft, generates music and keeps the work. */
public class MusicWorkbenchTest extends AppTest {
    /** The device's document provider: it only names the picked files' types. */
    public static class Documents extends ContentProvider {
        /**
         * A static map shared by every test in the run: document() fills it and getType reads it,
         * and nothing here clears it.
         */
        static final Map<Uri, String> TYPES = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        /**
         * A Uri that was never registered gets a null type.
         */
        @Override public String getType(Uri uri) { return TYPES.get(uri); }
        /**
         * The other operations do nothing; the bytes come from streams registered on the resolver,
         * not from this provider.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /** Serves a picked audio file whose type and duration the device reports. */
    static Uri document(Activity activity, String name, String type, String millis, byte[] bytes) {
        // Sets the provider up under the documents.test authority on each call, before the Uri
        // built below is resolved.
        Robolectric.setupContentProvider(Documents.class, "documents.test");
        Uri uri = Uri.parse("content://documents.test/" + name);
        Documents.TYPES.put(uri, type);
        // A supplier builds a new stream for each open, so the app can read the same file more
        // than once.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        // With millis null no duration is registered; the duration is stored under the Uri's
        // string.
        if (millis != null) ShadowMediaMetadataRetriever.addMetadata(uri.toString(), MediaMetadataRetriever.METADATA_KEY_DURATION, millis);
        return uri;
    }

    @Test
    public void aTemplateAndATagMakeTheStyleAndTheGeneratedWorkIsKept() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer source reports 3000 ms of duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Records each player the app creates, so the test can check the one that plays.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        start();
        signUp();
        click("音乐工作台");
        waitUntil("models", () -> texts().contains("音乐模型已就绪"));

        click("曲风模板");
        clickInDialog("城市民谣\n木吉他与温暖男声，适合叙事");
        click("风格搭配");
        clickInDialog("流行");
        clickInDialog("完成");
        fill("灵感主题", "夏夜的海边");
        // The style line puts the idea first, then the template's tags, then the added pop genre.
        assertNotNull(texts(), find("风格提示：夏夜的海边, folk, acoustic guitar, warm, male vocal, pop"));

        // The reference reports a duration of 2000 ms, inside the 30-second limit.
        Uri reference = document(activity, "hum.wav", "audio/x-wav", "2000", AudioPagesTest.wav(32000));
        click("添加参考音频");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Returns the file as the picker's result, as if the user had chosen it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(reference));
        waitUntil("reference", () -> find("参考音频 1 条（选填，每条30秒、10MB以内）") != null);

        click("生成音乐");
        waitUntil("work", () -> texts().contains("音乐已生成，已加入作品"));
        assertNotNull(find("夏夜的海边\n夏夜的海边, folk, acoustic guitar, warm, male vocal, pop"));
        // Generated tracks are stored as files whose names start with music-, and exactly one is
        // expected.
        File[] works = activity.getFilesDir().listFiles((dir, name) -> name.startsWith("music-"));
        assertEquals(1, works.length);
        byte[] work = Files.readAllBytes(works[0].toPath());
        // The first four bytes "RIFF" show that WAV data was written.
        assertEquals("RIFF", new String(work, 0, 4, "US-ASCII"));

        click("播放");
        waitUntil("playing", () -> players.size() == 1 && players.get(0).isPlaying());
        click("停止");
        // Stopping releases the player, which leaves it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        // The device's media store takes the copy into its Music folder (its file stream is kept here).
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Captures what is written to the media row with id 1, the id the app's insert is expected
        // to get.
        shadowOf(activity.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), saved);
        click("保存到音乐目录");
        waitUntil("saved", () -> texts().contains("已保存到手机音乐目录"));
        // The copy saved to the media store matches the stored work byte for byte.
        assertArrayEquals(work, saved.toByteArray());
        try (Cursor row = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getLong(0));
            // The row's relative path is the shared Music directory.
            assertEquals(Environment.DIRECTORY_MUSIC, row.getString(1));
        }
    }
}
