/*
 * Drives MainActivity through the generation screen: the settings form and model-picker dialog, a
 * two-image run and a video run. Each test signs up, then waits for the model-count text before
 * touching the form, because the models load after start. Controls are found by their content
 * descriptions through described(). Spinner text is read by asking the adapter for a row view, so
 * the check does not depend on what is drawn on screen.
 */
package com.pellerio.gptimage2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 7–9 through MainActivity: the generation settings, generating images and a video. */
public class GenerationTest extends AppTest {
    @Test
    public void settingsFillTheFormAndThePickerSearchNarrowsTheModels() {
        start();
        signUp();
        waitUntil("image models", () -> find("3 个可用图片模型") != null);
        Spinner model = (Spinner) described("选择模型，可按分类和名称查找");
        // The image type starts with three models, GPT Image 2 selected, three sizes, and a
        // transparent background as the second style.
        assertEquals(3, model.getCount());
        assertEquals("GPT Image 2", label(model));
        assertEquals(3, ((Spinner) described("尺寸或画幅")).getCount());
        assertEquals("透明背景", option((Spinner) described("风格、背景或时长"), 1));

        model.performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(find(dialog, "3 个可用模型"));
        ((TextView) find(dialog, "搜索模型名称")).setText("seed");
        assertNotNull(find(dialog, "1 个可用模型"));
        ((View) find(dialog, "Seedream 4.0").getParent()).performClick();
        waitUntil("Seedream's styles", () -> "鲜明风格".equals(label((Spinner) described("风格、背景或时长"))));
        assertEquals("2048×2048 像素", label((Spinner) described("尺寸或画幅")));
    }

    @Test
    public void generatingTwoImagesShowsBothAndSavesThemAndAnEmptyPromptSendsNothing() {
        start();
        String phone = signUp();
        waitUntil("image models", () -> find("3 个可用图片模型") != null);
        // The waiting picture stands above the video, so it shows while the video prepares.
        AnimatedImageView waiting = new AnimatedImageView(activity);
        assertTrue(waiting.getChildAt(0) instanceof VideoView && waiting.getChildAt(1) instanceof ImageView);
        // With an empty prompt, a hint appears and no task is created.
        click("开始生成");
        assertNotNull(find("请先输入提示词"));
        assertTrue(TaskOutbox.listTasks().isEmpty());

        fill("描述想要生成的画面", "海边的灯塔");
        ((Spinner) described("生成数量")).setSelection(1);
        click("开始生成");
        waitUntil("two images", () -> find("生成完成") != null);
        List<View> outputs = outputs();
        assertEquals(2, outputs.size());
        for (View output : outputs) assertNotNull(((BitmapDrawable) ((ImageView) output).getDrawable()).getBitmap());
        assertEquals(2, AssetStore.listAssets(phone).size());
    }

    @Test
    public void choosingVideoLoadsVideoModelsAndGeneratingFinishesTheSlot() {
        start();
        signUp();
        waitUntil("image models", () -> find("3 个可用图片模型") != null);
        ((Spinner) described("创作类型")).setSelection(1);
        waitUntil("video models", () -> find("2 个可用视频模型") != null);
        assertEquals("Seedance 2.0", label((Spinner) described("选择模型，可按分类和名称查找")));
        assertEquals("画幅 16:9", option((Spinner) described("尺寸或画幅"), 0));
        assertEquals(3, ((Spinner) described("画质或分辨率")).getCount());
        assertEquals("10 秒", option((Spinner) described("风格、背景或时长"), 1));

        fill("描述想要生成的画面", "雨夜的霓虹街道");
        click("开始生成");
        waitUntil("the video", () -> find("生成完成") != null);
        assertNotNull(find("视频已生成"));
        // The video slot plays a local .mp4 file, and the check requires the file to be non-empty.
        String path = shadowOf((VideoView) outputs().get(0)).getVideoPath();
        assertTrue(path, path.endsWith(".mp4") && new File(path).length() > 0);
    }

    /** The view shown in each generation slot. */
    private List<View> outputs() {
        // Only FrameLayout children of results are treated as slots. Child 0 of each is the image
        // or video view shown in it.
        List<View> out = new ArrayList<>();
        for (int i = 0; i < activity.results.getChildCount(); i++) {
            View child = activity.results.getChildAt(i);
            if (child instanceof FrameLayout) out.add(((FrameLayout) child).getChildAt(0));
        }
        return out;
    }

    private static String label(Spinner spinner) {
        return option(spinner, spinner.getSelectedItemPosition());
    }

    private static String option(Spinner spinner, int position) {
        // Builds a fresh row view from the adapter, so any position can be read without changing
        // the selection.
        return ((TextView) spinner.getAdapter().getView(position, null, spinner)).getText().toString();
    }
}
