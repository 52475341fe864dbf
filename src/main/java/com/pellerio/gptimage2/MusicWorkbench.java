/*
 * Drives the music screen: it keeps a per-account draft of creation settings in a JSON object
 * saved to shared preferences, and renders it as editable entries. Once the /audio-models library
 * arrives from a background thread, it adds model, voice, language and style pickers. Edits go
 * through change or the field listeners, which store the value, save the draft and refresh the
 * screen. Generation snapshots the draft and references into a request run on the executor.
 * generationEnded then puts the finished work at the front of the account's works list and clears
 * the busy flag on whichever workbench is current.
 */
package com.pellerio.gptimage2;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The music workbench (音乐工作台): the audio pages (speech, transcription, music-reference upload) and music creation. The
 * music draft is the settings JSON StylePicks and TagPickerPanel read and write, kept per account; the
 * models and style library come from StudioApi /audio-models. Generation runs GenerateRunnable →
 * MainActivity.generateMusic, which reports back through generationEnded; the works are the downloaded files.
 */
final class MusicWorkbench {
    /**
     * Request code passed to startActivityForResult for the audio document picker; onResult drops
     * any result that carries another code.
     */
    private static final int PICK_REFERENCE = 1450;

    private final MainActivity activity;
    private final DialogBuilder ui;
    private final SharedPreferences prefs;
    /**
     * Account key from accountPhone; it prefixes both the draft key and the works key, so each
     * account keeps its own draft and its own works list.
     */
    private final String scope;
    /**
     * The live draft, changed in place by the field listeners, change and TagPickerPanel, and
     * written back whole by saveDraft.
     */
    private final JSONObject settings;
    /** The /audio-models response: models plus the style library (groups, common, families, languages, templates). */
    private JSONObject library;
    /**
     * Encoded reference audio entries, held only in memory: they are not part of the saved draft
     * and are copied into each request.
     */
    private final JSONArray references = new JSONArray();
    private View screenView;
    private LinearLayout draftSection;
    private LinearLayout worksSection;
    private TextView styleText;
    private TextView status;
    private MediaPlayer player;
    /**
     * True from generate until generationEnded; while set, generate refuses to start another run.
     */
    private boolean generating;

    MusicWorkbench(MainActivity activity) {
        this.activity = activity;
        this.ui = activity.ui;
        prefs = activity.getSharedPreferences("gpt_image2_music", Context.MODE_PRIVATE);
        scope = activity.accountPhone();
        // readJson falls back to an empty object when nothing is stored or the stored text is not
        // valid JSON, so the defaults below then fill every field.
        settings = readJson("draft:" + scope);
        // Only missing keys are filled, so saved values survive: a stored gender of female stays,
        // while a draft without model gets an empty string.
        for (String[] field : new String[][] {{"creationMode", "idea"}, {"idea", ""}, {"prompt", ""}, {"lyrics", ""},
                {"gender", "auto"}, {"singingLanguage", "auto"}, {"model", ""}}) {
            if (!settings.has(field[0])) StylePicks.putUnchecked(settings, field[0], field[1]);
        }
        if (!settings.has("instrumental")) StylePicks.putUnchecked(settings, "instrumental", false);
        StylePicks.getOrCreatePicks(settings);
    }

    void show() {
        LinearLayout column = activity.showColumn();
        // The column's parent is kept so isShown can tell whether this screen is still attached
        // after the user navigates away.
        screenView = (View) column.getParent();
        // A generation started from an earlier workbench is still running.
        if (activity.music != null && activity.music != this) generating = activity.music.generating;
        activity.music = this;
        // Routes activity results to this instance so that a picked reference file reaches
        // onResult.
        activity.resultListener = this::onResult;
        // Playback is stopped before leaving, since the player belongs to this workbench.
        activity.addEntry(column, "返回首页", () -> { releasePlayer(); activity.showHome(); });
        column.addView(ui.createTitle("音乐工作台"));
        ui.addSpaced(column, ui.createText("配音、转写与音乐参考上传；完成后回到这里。", 13, MainActivity.HINT));
        activity.addEntry(column, "文字配音", () -> openPage("speech"));
        activity.addEntry(column, "音频转文字", () -> openPage("transcript"));
        activity.addEntry(column, "上传音乐参考", () -> openPage("upload"));
        column.addView(ui.createTitle("音乐创作"));
        draftSection = ui.createColumn();
        column.addView(draftSection);
        status = ui.createText("", 13, MainActivity.HINT);
        ui.addSpaced(column, status);
        worksSection = ui.createColumn();
        column.addView(worksSection);
        renderDraft();
        renderWorks();
        // The model library is fetched once per workbench; later calls to show reuse it.
        if (library == null) loadModels();
    }

    private void openPage(String type) {
        // Stops playback and hands the screen to AudioTaskPage, whose last argument brings the
        // user back to show.
        releasePlayer();
        activity.showPanel(new AudioTaskPage(activity, activity.config, activity.executor, activity.handler, activity.ui, type, this::show));
    }

    private boolean isShown() {
        // Both checks are needed: another workbench may have replaced this one, or this screen may
        // have been detached while a background task ran.
        return activity.music == this && screenView.isAttachedToWindow();
    }

    private void loadModels() {
        ApiConfig config = activity.config;
        String token = SessionStore.getToken();
        status.setText("正在读取音乐模型…");
        // The request runs off the main thread; its results are posted back to the handler,
        // because views may only be touched there.
        activity.executor.execute(() -> {
            try {
                JSONObject result = StudioApi.requestJson(config, "/audio-models", null, token);
                activity.handler.post(() -> {
                    // The library is stored even when the screen is gone, so the next show of this
                    // workbench skips the fetch.
                    library = result;
                    if (!isShown()) return;
                    renderDraft();
                    status.setText("音乐模型已就绪");
                });
            } catch (Exception e) {
                activity.handler.post(() -> { if (isShown()) status.setText("音乐模型读取失败：" + e.getMessage()); });
            }
        });
    }

    // ---- the draft ----

    private void renderDraft() {
        // The section is rebuilt from scratch on every change, so each entry's label reflects the
        // current settings.
        draftSection.removeAllViews();
        boolean idea = "idea".equals(settings.optString("creationMode"));
        // The entry toggles between the two modes, and the text field below follows the mode: idea
        // gets 3 lines, lyrics gets 8.
        activity.addEntry(draftSection, "创作方式：" + (idea ? "灵感创作" : "专业创作（歌词）"), () -> change("creationMode", idea ? "lyrics" : "idea"));
        if (idea) addField("灵感主题", "idea", 3);
        else addField("歌词", "lyrics", 8);
        addField("音乐描述", "prompt", 2);
        boolean instrumental = settings.optBoolean("instrumental");
        activity.addEntry(draftSection, "纯音乐：" + (instrumental ? "是" : "否"), () -> change("instrumental", !instrumental));
        // Before the library arrives, only the text fields and the instrumental toggle are
        // offered, because the pickers below read the library.
        if (library == null) {
            ui.addSpaced(draftSection, ui.createText("风格提示：读取音乐模型后可选择风格", 13, MainActivity.HINT));
            return;
        }
        addModelChoice();
        activity.addEntry(draftSection, "声线：" + StylePicks.displayLabel(settings.optString("gender", "auto")), this::nextGender);
        // An auto or unknown language id yields null, which is shown as automatic.
        JSONObject language = StylePicks.findById(library.optJSONArray("languages"), settings.optString("singingLanguage", "auto"));
        activity.addEntry(draftSection, "演唱语种：" + (language == null ? "自动" : language.optString("label")), () -> openPicker("language"));
        activity.addEntry(draftSection, "曲风模板", () -> openPicker("templates"));
        activity.addEntry(draftSection, "风格搭配", () -> openPicker("vocabulary"));
        activity.addEntry(draftSection, "风格预设", () -> openPicker("presets"));
        activity.addEntry(draftSection, "创作指南", () -> openPicker("help"));
        // styleText is recreated on each render, and updateStyle writes into whichever instance is
        // current.
        styleText = ui.createText("", 14, MainActivity.TEXT);
        ui.addSpaced(draftSection, styleText);
        updateStyle();
        ui.addSpaced(draftSection, ui.createText("参考音频 " + references.length() + " 条（选填，每条30秒、10MB以内）", 13, MainActivity.HINT));
        activity.addEntry(draftSection, "添加参考音频", this::pickReference);
        // Entries are removed from the end so that the indices stay valid while the array shrinks.
        if (references.length() > 0) activity.addEntry(draftSection, "清除参考音频", () -> { for (int i = references.length() - 1; i >= 0; i--) references.remove(i); renderDraft(); });
        Button generate = ui.createButton("生成音乐", true);
        generate.setOnClickListener(v -> generate());
        ui.addSpaced(draftSection, generate);
    }

    /**
     * Binds a text field to one settings key. Each edit stores the text, saves the draft and
     * refreshes the style line. It does not re-render, because that would replace the field being
     * typed in.
     */
    private void addField(String label, String key, int minLines) {
        EditText field = ui.createEditText(label, minLines);
        field.setText(settings.optString(key));
        TaskPanel.addChangeListener(field, () -> {
            StylePicks.putUnchecked(settings, key, field.getText().toString());
            saveDraft();
            updateStyle();
        });
        ui.addSpaced(draftSection, field);
    }

    /**
     * Builds the model spinner from the library's models and selects the entry whose id matches
     * the saved model, falling back to the first entry.
     */
    private void addModelChoice() {
        JSONArray models = library.optJSONArray("models");
        int count = models == null ? 0 : models.length();
        String[] labels = new String[count];
        int selected = 0;
        for (int i = 0; i < count; i++) {
            JSONObject model = models.optJSONObject(i);
            // The label is the model's name, or a display form of its id when the model has no
            // name.
            labels[i] = model.optString("name", StylePicks.displayLabel(model.optString("id")));
            if (model.optString("id").equals(settings.optString("model"))) selected = i;
        }
        Spinner spinner = new Spinner(activity);
        spinner.setMinimumHeight(ui.dp(48));
        spinner.setBackground(ui.roundedBox(MainActivity.FILL));
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
        if (count > 0) spinner.setSelection(selected);
        // Writes the selected id back into the draft, so a saved model missing from the list
        // becomes the first model's id: for example, saved id x with models [a, b] gives a.
        if (count > 0) StylePicks.putUnchecked(settings, "model", models.optJSONObject(selected).optString("id"));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports the initial selection; comparing with the stored id
                // keeps that report from calling change, which would re-render and rebuild the
                // spinner.
                if (!models.optJSONObject(position).optString("id").equals(settings.optString("model"))) change("model", models.optJSONObject(position).optString("id"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        ui.addSpaced(draftSection, ui.createText("音乐模型", 13, MainActivity.HINT));
        ui.addSpaced(draftSection, spinner);
    }

    /** The chosen model's entry (TagPickerPanel's modelInfo); an empty object before the models are read. */
    private JSONObject modelInfo() {
        // A model id not found in the list also yields an empty object.
        JSONObject model = library == null ? null : StylePicks.findById(library.optJSONArray("models"), settings.optString("model"));
        return model == null ? new JSONObject() : model;
    }

    /** Cycles through the model's vocal genders, plus a duet when it allows auto. */
    private void nextGender() {
        // Example: genders [male, female, auto] give the choices [male, female, auto, duet]. From
        // female the next choice is auto, and from duet it wraps around to male.
        JSONArray genders = modelInfo().optJSONArray("audioVocalGenders");
        JSONArray choices = new JSONArray();
        for (int i = 0; genders != null && i < genders.length(); i++) choices.put(genders.optString(i));
        if (StylePicks.containsString(genders, "auto")) choices.put("duet");
        // A model without a gender list leaves the gender unchanged.
        if (choices.length() == 0) return;
        int at = 0;
        while (at < choices.length() && !choices.optString(at).equals(settings.optString("gender", "auto"))) at++;
        // If the current value is not among the n choices, at ends at n, so (n + 1) % n picks the
        // second choice, or the only choice when n is 1.
        change("gender", choices.optString((at + 1) % choices.length()));
    }

    /**
     * Single path for entry-style edits: store the value, save the draft, then redraw so the
     * labels update.
     */
    private void change(String key, Object value) {
        StylePicks.putUnchecked(settings, key, value);
        saveDraft();
        renderDraft();
    }

    private void openPicker(String mode) {
        // The picker edits settings directly, and its callback saves and redraws; the last
        // argument shows the picker body in a dialog and returns that dialog.
        new TagPickerPanel(ui, library, settings, modelInfo(), mode, () -> { saveDraft(); renderDraft(); }, (title, body) -> {
            Dialog dialog = ui.createDialog(title, body);
            dialog.show();
            return dialog;
        }).build();
    }

    private void updateStyle() {
        // Skipped while there is no style line or no library to build it from, as happens in the
        // first renders.
        if (styleText == null || library == null) return;
        String style = StylePicks.buildStylePrompt(settings, library);
        styleText.setText("风格提示：" + (style.isEmpty() ? "（未选择）" : style));
    }

    private void saveDraft() {
        // The whole draft is serialized on every save; apply writes it in the background.
        prefs.edit().putString("draft:" + scope, settings.toString()).apply();
    }

    // ---- reference audio ----

    private void pickReference() {
        // The picker is limited to openable audio documents so that the chosen file can be read as
        // a stream.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/*");
        activity.startActivityForResult(intent, PICK_REFERENCE);
    }

    private void onResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes, cancellations and results without data are dropped.
        if (requestCode != PICK_REFERENCE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;
        JSONObject picked = new JSONObject();
        StylePicks.putUnchecked(picked, "uri", data.getData().toString());
        status.setText("正在检查参考音频…");
        activity.executor.execute(() -> {
            try {
                // Encoding reads the chosen file, so it runs on the executor; on any exception,
                // its message is shown in the status line.
                JSONArray encoded = AudioRefs.encodeAudioRefs(activity, new JSONArray().put(picked));
                activity.handler.post(() -> {
                    // The reference is kept even when the screen is gone, so it appears when this
                    // workbench is shown again.
                    references.put(encoded.optJSONObject(0));
                    if (!isShown()) return;
                    renderDraft();
                    status.setText("参考音频已添加");
                });
            } catch (Exception e) {
                activity.handler.post(() -> { if (isShown()) status.setText(e.getMessage()); });
            }
        });
    }

    // ---- generation and works ----

    private void generate() {
        // Only one generation runs at a time; generationEnded clears the flag.
        if (generating) {
            status.setText("音乐生成中，请稍候");
            return;
        }
        // In idea mode lyrics are ignored, so an empty style prompt is refused even if lyrics were
        // typed earlier in lyrics mode.
        String style = StylePicks.buildStylePrompt(settings, library);
        boolean lyricsMode = "lyrics".equals(settings.optString("creationMode"));
        String lyrics = lyricsMode ? settings.optString("lyrics").trim() : "";
        if (style.isEmpty() && lyrics.isEmpty()) {
            status.setText("请先填写灵感、音乐描述或歌词");
            return;
        }
        JSONObject request = new JSONObject();
        StylePicks.putUnchecked(request, "model", modelInfo().optString("id"));
        StylePicks.putUnchecked(request, "creationMode", settings.optString("creationMode"));
        StylePicks.putUnchecked(request, "prompt", style);
        StylePicks.putUnchecked(request, "lyrics", lyrics);
        StylePicks.putUnchecked(request, "instrumental", settings.optBoolean("instrumental"));
        // References are copied so that later adding or clearing does not change the request that
        // has been sent.
        JSONArray refs = new JSONArray();
        for (int i = 0; i < references.length(); i++) refs.put(references.opt(i));
        StylePicks.putUnchecked(request, "audioRefs", refs);
        generating = true;
        status.setText("正在生成音乐，完成后出现在作品中…");
        // The runnable gets a copy of the draft, which generationEnded receives back to title the
        // work, together with a unique identifier prefixed with music-.
        activity.executor.execute(new GenerateRunnable(activity, activity.config, request, StylePicks.copyJson(settings), style, "music-" + UUID.randomUUID()));
    }

    /** MainActivity.generateMusic's report, on the main thread: a finished work is recorded for the account; error is null on success. */
    static void generationEnded(MainActivity activity, JSONObject draft, String prompt, String fileName, String error) {
        // Only a success adds a work; an error just ends the busy state below.
        if (error == null) {
            SharedPreferences prefs = activity.getSharedPreferences("gpt_image2_music", Context.MODE_PRIVATE);
            String key = "works:" + activity.accountPhone();
            // The title comes from the idea or the lyrics, depending on the mode, and keeps the
            // first line: lyrics "Verse one\nChorus" give "Verse one", and blank text gives a
            // default title.
            String title = "idea".equals(draft.optString("creationMode")) ? draft.optString("idea") : draft.optString("lyrics");
            JSONObject work = new JSONObject();
            StylePicks.putUnchecked(work, "file", fileName);
            StylePicks.putUnchecked(work, "title", title.trim().isEmpty() ? "未命名作品" : title.trim().split("\n")[0]);
            StylePicks.putUnchecked(work, "prompt", prompt);
            StylePicks.putUnchecked(work, "createdAt", System.currentTimeMillis());
            // The new work goes first, followed by the stored ones, so the list stays newest
            // first.
            JSONArray works = new JSONArray().put(work);
            try {
                JSONArray old = new JSONArray(prefs.getString(key, "[]"));
                for (int i = 0; i < old.length(); i++) works.put(old.get(i));
            } catch (Exception ignored) {
                // An unreadable list starts again with this work.
            }
            prefs.edit().putString(key, works.toString()).apply();
        }
        // The busy flag belongs to the current workbench, which inherited it in show; without a
        // current workbench, nothing more happens.
        MusicWorkbench bench = activity.music;
        if (bench == null) return;
        bench.generating = false;
        if (!bench.isShown()) return;
        bench.renderWorks();
        bench.status.setText(error == null ? "音乐已生成，已加入作品" : error);
    }

    /**
     * Rebuilds the works list from preferences each time; an unreadable list is shown as empty.
     */
    private void renderWorks() {
        worksSection.removeAllViews();
        ui.addSpaced(worksSection, ui.createTitle("作品"));
        JSONArray works;
        try {
            works = new JSONArray(prefs.getString("works:" + scope, "[]"));
        } catch (Exception e) {
            works = new JSONArray();
        }
        if (works.length() == 0) ui.addSpaced(worksSection, ui.createText("还没有作品，生成后在这里试听和保存。", 13, MainActivity.HINT));
        for (int i = 0; i < works.length(); i++) {
            JSONObject work = works.optJSONObject(i);
            // Each work is stored by a file name relative to the app's files directory.
            File file = new File(activity.getFilesDir(), work.optString("file"));
            ui.addSpaced(worksSection, ui.createText(work.optString("title") + "\n" + work.optString("prompt"), 14, MainActivity.TEXT));
            activity.addEntry(worksSection, "播放", () -> play(file));
            activity.addEntry(worksSection, "停止", () -> { releasePlayer(); status.setText("已停止播放"); });
            activity.addEntry(worksSection, "保存到音乐目录", () -> saveToMusic(file));
        }
    }

    private void play(File file) {
        // Only one player is held at a time, so any earlier one is released first.
        releasePlayer();
        try {
            // A missing file throws into the catch, which reports that the work cannot be played.
            if (!file.isFile()) throw new IOException();
            player = new MediaPlayer();
            player.setDataSource(file.getAbsolutePath());
            // Playback starts once the asynchronous preparation finishes, and completion releases
            // the player.
            player.setOnPreparedListener(MediaPlayer::start);
            player.setOnCompletionListener(done -> releasePlayer());
            player.prepareAsync();
            status.setText("正在播放作品");
        } catch (Exception e) {
            releasePlayer();
            status.setText("作品暂不能播放，请重新生成");
        }
    }

    private void releasePlayer() {
        // Does nothing when no player is held, so it can be called on every exit path.
        if (player == null) return;
        try {
            player.release();
        } catch (Exception ignored) {
            // Release failures are ignored.
        }
        player = null;
    }

    /** Copies the work into the device's Music folder through MediaStore. */
    private void saveToMusic(File file) {
        status.setText("正在保存到音乐目录…");
        activity.executor.execute(() -> {
            String message;
            try (InputStream input = new FileInputStream(file)) {
                // The first four bytes decide the format: RIFF means WAV, and anything else is
                // saved as MP3. These bytes are consumed from the stream here, so they are written
                // out first below.
                byte[] head = new byte[4];
                // read returns -1 on an empty file; clamping it to 0 keeps the later write of the
                // head valid.
                int headLength = Math.max(0, input.read(head));
                boolean wav = headLength == 4 && new String(head, StandardCharsets.US_ASCII).equals("RIFF");
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, "KESTREL-" + file.getName() + (wav ? ".wav" : ".mp3"));
                // The media provider knows WAV as audio/x-wav (it refuses audio/wav).
                values.put(MediaStore.MediaColumns.MIME_TYPE, wav ? "audio/x-wav" : "audio/mpeg");
                // Places the file under the shared Music folder; RELATIVE_PATH is a MediaStore
                // column available from API level 29.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC);
                Uri uri = activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // insert returns null when the provider does not create the row.
                if (uri == null) throw new IOException("音乐目录暂不可用");
                try (OutputStream output = activity.getContentResolver().openOutputStream(uri)) {
                    // The header bytes read earlier go out before the rest of the stream.
                    output.write(head, 0, headLength);
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                }
                message = "已保存到手机音乐目录";
            } catch (Exception e) {
                message = "保存失败：" + e.getMessage();
            }
            // The message is copied into an effectively final variable so the lambda can capture
            // it.
            String shownMessage = message;
            activity.handler.post(() -> { if (isShown()) status.setText(shownMessage); });
        });
    }

    private JSONObject readJson(String key) {
        try {
            return new JSONObject(prefs.getString(key, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
