/*
 * Tests the music rules below the workbench screen, with no UI involved. StylePicks.togglePick
 * edits the picks and gender of a settings object against a small tag library and a model's list
 * of voices. buildStylePrompt turns those settings into a comma-joined style line.
 * AudioRefs.encodeAudioRefs checks the type, duration and size of picked audio before turning it
 * into base64 data URLs. Failures are checked by message through expect, so a wording change in
 * the code must also be made here.
 */
package com.pellerio.gptimage2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.util.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Rules the music workbench rests on: StylePicks' picks and prompt, AudioRefs' checks. */
public class MusicRulesTest extends AppTest {
    /**
     * Builds the smallest library the rules need, written in org.json's relaxed syntax with
     * unquoted keys and values. Vocal values differ from their ids ('Female vocal' for
     * female-vocal), so the prompt test can show that the value text is what gets used.
     */
    private static JSONObject library() throws Exception {
        return new JSONObject("{groups:{"
            + "genre:[{id:pop,value:pop},{id:rock,value:rock},{id:folk,value:folk}],"
            + "instrument:[{id:piano,value:piano},{id:guitar,value:guitar},{id:strings,value:strings},{id:drums,value:drums}],"
            + "vocal:[{id:male-vocal,value:'Male vocal'},{id:female-vocal,value:'Female vocal'},{id:male-and-female-duet,value:'Male and female duet'},"
            + "{id:high-pitched-vocal,value:'high-pitched vocal'},{id:deep-vocal,value:'deep vocal'},{id:breathy-vocal,value:'breathy vocal'},{id:choir,value:choir}],"
            + "tempo:[{id:slow-tempo,value:'slow tempo'},{id:fast-tempo,value:'fast tempo'},{id:accelerando,value:accelerando},{id:ritardando,value:ritardando}]},"
            + "languages:[{id:yue,prompt:'Cantonese vocals'}]}");
    }

    /**
     * Reads one category's picks through getOrCreatePicks and turns them into compact JSON text,
     * so each assertion checks both the members and their order.
     */
    private static String picks(JSONObject settings, String key) {
        return StylePicks.getOrCreatePicks(settings).optJSONArray(key).toString();
    }

    @Test
    public void togglePickKeepsLimitsExclusionsAndTheModelsVoices() throws Exception {
        // The model offers auto, m and f, so every voice in the library can be picked here.
        JSONObject lib = library(), s = new JSONObject(), model = new JSONObject("{audioVocalGenders:[auto,m,f]}");
        StylePicks.togglePick(s, lib, "genre", "pop", model);
        StylePicks.togglePick(s, lib, "genre", "rock", model);
        expect("此分类最多选 2 项，请先移除一个选项", () -> StylePicks.togglePick(s, lib, "genre", "folk", model));
        assertEquals("[\"pop\",\"rock\"]", picks(s, "genre"));
        // Toggling a pick that is already there removes it: [pop, rock] becomes [rock].
        StylePicks.togglePick(s, lib, "genre", "pop", model);
        assertEquals("[\"rock\"]", picks(s, "genre"));
        for (String id : new String[] {"piano", "guitar", "strings"}) StylePicks.togglePick(s, lib, "instrument", id, model);
        expect("此分类最多选 3 项，请先移除一个选项", () -> StylePicks.togglePick(s, lib, "instrument", "drums", model));
        // A speed replaces a speed, a speed change replaces a speed change.
        for (String id : new String[] {"slow-tempo", "accelerando", "fast-tempo", "ritardando"}) StylePicks.togglePick(s, lib, "tempo", id, model);
        // Trace: slow-tempo and accelerando are kept; fast-tempo then takes slow-tempo's place and
        // ritardando takes accelerando's, which leaves one speed and one speed change.
        assertEquals("[\"fast-tempo\",\"ritardando\"]", picks(s, "tempo"));
        // A voice replaces a voice and sets the gender; a pitch replaces a pitch.
        for (String id : new String[] {"high-pitched-vocal", "male-vocal", "female-vocal", "deep-vocal"}) StylePicks.togglePick(s, lib, "vocal", id, model);
        // Trace: high-pitched and male are kept; female replaces male and deep replaces
        // high-pitched, giving [female-vocal, deep-vocal].
        assertEquals("[\"female-vocal\",\"deep-vocal\"]", picks(s, "vocal"));
        // The gender follows the last voice picked, here female-vocal.
        assertEquals("f", s.optString("gender"));
        // Voices the model does not offer are refused; a duet needs auto.
        JSONObject femaleOnly = new JSONObject("{audioVocalGenders:[f]}");
        expect("当前模型未开放此声线，请选择已开放的人声", () -> StylePicks.togglePick(s, lib, "vocal", "male-vocal", femaleOnly));
        expect("当前模型未开放此声线，请选择已开放的人声", () -> StylePicks.togglePick(s, lib, "vocal", "male-and-female-duet", femaleOnly));
        // A voice refused by the category's limit leaves the gender as it was.
        for (String id : new String[] {"female-vocal", "breathy-vocal", "choir"}) StylePicks.togglePick(s, lib, "vocal", id, model);
        expect("此分类最多选 3 项，请先移除一个选项", () -> StylePicks.togglePick(s, lib, "vocal", "male-vocal", model));
        assertEquals("f", s.optString("gender"));
        // An id that is not in the library's group is refused even when the category has room.
        expect("请选择当前词库中的选项", () -> StylePicks.togglePick(s, lib, "genre", "polka", model));
    }

    @Test
    public void stylePromptFollowsModeGenderDuetLanguageAndInstrumental() throws Exception {
        JSONObject lib = library();
        JSONObject s = new JSONObject("{creationMode:idea,idea:'海边',prompt:lofi,picks:{genre:[pop],vocal:[female-vocal]}}");
        // In idea mode the order is idea, free prompt, genre picks, then vocal picks, using the
        // library's value text.
        assertEquals("海边, lofi, pop, Female vocal", StylePicks.buildStylePrompt(s, lib));
        s.put("creationMode", "lyrics").put("gender", "m");
        // Lyrics mode drops the idea, and a set gender replaces the picked voice's text: "Female
        // vocal" gives way to "male vocal".
        assertEquals("lofi, pop, male vocal", StylePicks.buildStylePrompt(s, lib));
        s.put("gender", "duet").put("singingLanguage", "yue");
        // A duet adds three duet phrases, and singingLanguage yue appends the prompt text of the
        // matching languages entry.
        assertEquals("lofi, pop, male and female duet, alternating male and female verses, duet chorus, Cantonese vocals", StylePicks.buildStylePrompt(s, lib));
        s.put("instrumental", true);
        // Instrumental removes every voice and language phrase and ends the line with
        // "instrumental, no vocal".
        assertEquals("lofi, pop, instrumental, no vocal", StylePicks.buildStylePrompt(s, lib));
        JSONObject empty = new JSONObject("{instrumental:true}");
        // With no idea, prompt or picks the result is empty, and the instrumental phrases are not
        // added on their own.
        assertEquals("", StylePicks.buildStylePrompt(empty, lib));
        empty.put("instrumental", false).put("gender", "duet");
        // The duet phrases alone make a full line when nothing else is set.
        assertEquals("male and female duet, alternating male and female verses, duet chorus", StylePicks.buildStylePrompt(empty, lib));
    }

    @Test
    public void audioRefsCheckTypeDurationAndSize() throws Exception {
        start();
        byte[] bytes = AudioPagesTest.wav(500);
        // Two references are served with the same bytes: a.wav reports the type audio/x-wav and
        // 12500 ms, b.ogg reports 30000 ms.
        JSONArray out = AudioRefs.encodeAudioRefs(activity, refs(MusicWorkbenchTest.document(activity, "a.wav", "audio/x-wav", "12500", bytes),
            MusicWorkbenchTest.document(activity, "b.ogg", "audio/ogg", "30000", bytes)));
        String data = out.getJSONObject(0).getString("data");
        // audio/x-wav is written as audio/wav in the data URL. The prefix "data:audio/wav;base64,"
        // is 22 characters, so the payload starts at index 22.
        assertEquals("data:audio/wav;base64,", data.substring(0, 22));
        assertArrayEquals(bytes, Base64.decode(data.substring(22), Base64.DEFAULT));
        // The duration is the reported milliseconds divided by 1000: 12500 gives 12.5.
        assertEquals(12.5, out.getJSONObject(0).getDouble("duration"), 0);
        // Exactly 30000 ms is accepted, so the 30-second limit includes its end.
        assertEquals(30.0, out.getJSONObject(1).getDouble("duration"), 0);
        Uri good = MusicWorkbenchTest.document(activity, "c.mp3", "audio/mpeg", "1000", bytes);
        // One unsupported type (audio/mp4) fails the whole call, even though the MP3 before it is
        // valid.
        expect("参考音频支持 MP3、WAV、PCM 或 OGG，请重新选择",
            () -> AudioRefs.encodeAudioRefs(activity, refs(good, MusicWorkbenchTest.document(activity, "d.m4a", "audio/mp4", "1000", bytes))));
        expect("参考音频须在 30 秒以内，请剪辑后重新选择",
            () -> AudioRefs.encodeAudioRefs(activity, refs(MusicWorkbenchTest.document(activity, "e.wav", "audio/wav", "30001", bytes))));
        // A reported duration of 0 ms is refused with the same message as one that is too long.
        expect("参考音频须在 30 秒以内，请剪辑后重新选择",
            () -> AudioRefs.encodeAudioRefs(activity, refs(MusicWorkbenchTest.document(activity, "f.wav", "audio/wav", "0", bytes))));
        // 10 × 1024 × 1024 + 1 = 10485761 bytes, one byte over the size limit.
        expect("单条参考音频须小于 10MB",
            () -> AudioRefs.encodeAudioRefs(activity, refs(MusicWorkbenchTest.document(activity, "g.wav", "audio/wav", "1000", new byte[10 * 1024 * 1024 + 1]))));
    }

    /**
     * Wraps each Uri as {uri: "..."} in an array, the input shape encodeAudioRefs reads.
     */
    private static JSONArray refs(Uri... uris) throws Exception {
        JSONArray raw = new JSONArray();
        for (Uri uri : uris) raw.put(new JSONObject().put("uri", uri.toString()));
        return raw;
    }
}
