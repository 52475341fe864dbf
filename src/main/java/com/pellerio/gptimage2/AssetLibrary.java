package com.pellerio.gptimage2;

import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The asset library (资产库): the account's generated images, synced with the server.
 * AssetStore holds them newest first; a deleted one is marked locally and deleted on the server, so no sync brings
 * it back; sync downloads the server's assets that are missing here.
 */
final class AssetLibrary {
    private static final Pattern ASSET_URL = Pattern.compile("/api/image-cache/(gen_[a-f0-9]{32})");
    private final MainActivity activity;
    private LinearLayout list;
    private TextView status;

    AssetLibrary(MainActivity activity) {
        this.activity = activity;
    }

    /** The asset id of an image output: the one its image-cache URL names, else a new one. */
    static String assetId(String url) {
        Matcher named = ASSET_URL.matcher(url);
        return named.find() ? named.group(1) : TaskOutbox.newRequestId("gen");
    }

    void show() {
        DialogBuilder ui = activity.ui;
        LinearLayout column = activity.showColumn();
        column.addView(ui.createTitle("资产库"));
        status = ui.createText("", 13, MainActivity.HINT);
        ui.addSpaced(column, status);
        activity.addEntry(column, "同步云端资产", this::sync);
        activity.addEntry(column, "返回首页", activity::showHome);
        list = ui.createColumn();
        ui.addSpaced(column, list);
        refresh();
    }

    /** Thumbnails of the stored images, newest first; each opens full size. */
    private void refresh() {
        list.removeAllViews();
        List<?> files = AssetStore.listAssets(activity.accountPhone());
        status.setText(files.isEmpty() ? "资产库暂无图片" : files.size() + " 张图片");
        BitmapFactory.Options small = new BitmapFactory.Options();
        small.inSampleSize = 4;
        for (Object item : files) {
            File file = (File) item;
            ImageView thumbnail = new ImageView(activity);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail.setImageBitmap(BitmapFactory.decodeFile(file.getPath(), small));
            thumbnail.setContentDescription(file.getName().replace(".image", ""));
            thumbnail.setOnClickListener(v -> open(file));
            activity.ui.addSpaced(list, thumbnail);
            thumbnail.getLayoutParams().height = activity.ui.dp(160);
        }
    }

    private void open(File file) {
        DialogBuilder ui = activity.ui;
        LinearLayout column = activity.showColumn();
        column.addView(ui.createTitle("图片资产"));
        ImageView image = new ImageView(activity);
        image.setAdjustViewBounds(true);
        image.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        ui.addSpaced(column, image);
        String id = file.getName().replace(".image", "");
        activity.addEntry(column, "删除", () -> delete(id));
        activity.addEntry(column, "返回资产库", this::show);
    }

    /** Marks the asset deleted here first (so it stays gone), then deletes it on the server. */
    private void delete(String id) {
        String phone = activity.accountPhone(), token = SessionStore.getToken();
        ApiConfig config = activity.config;
        show();
        status.setText("正在删除…");
        activity.executor.execute(() -> {
            String message;
            try {
                AssetStore.deleteAsset(phone, id);
                new TaskApiClient().deleteAsset(config, id, token);
                message = "已删除";
            } catch (Exception e) {
                message = "删除未完成：" + e.getMessage();
            }
            String shown = message;
            activity.handler.post(() -> { refresh(); status.setText(shown); });
        });
    }

    /** Downloads the server's assets that are not stored here; a deleted one is not stored again. */
    private void sync() {
        String phone = activity.accountPhone(), token = SessionStore.getToken();
        ApiConfig config = activity.config;
        status.setText("正在同步…");
        activity.executor.execute(() -> {
            String message;
            try {
                TaskApiClient client = new TaskApiClient();
                int added = 0;
                JSONObject page = null;
                for (int n = 1; page == null || page.optBoolean("hasMore"); n++) {
                    page = client.listImageAssets(config, n, token);
                    JSONArray assets = page.optJSONArray("assets");
                    for (int i = 0; assets != null && i < assets.length(); i++) {
                        JSONObject asset = assets.getJSONObject(i);
                        String id = asset.getString("id");
                        if (AssetStore.findAsset(phone, id) != null) continue;
                        if (AssetStore.saveAsset(phone, id, CreativeServiceApi.downloadAsset(config, asset.getString("url"), "image", token)) != null) added++;
                    }
                }
                message = "同步完成，新增 " + added + " 张";
            } catch (Exception e) {
                message = "同步未完成：" + e.getMessage();
            }
            String shown = message;
            activity.handler.post(() -> { refresh(); status.setText(shown); });
        });
    }
}
