package com.pellerio.gptimage2;

import java.util.HashMap;
import java.util.Map;

/**
 * Options of the main form: the item string a spinner holds is the key, label is what is shown.
 * The lists here are the defaults, used where the selected model's spec gives none.
 */
final class Catalog {
    static final class Option {
        final String label;

        Option(String label) {
            this.label = label;
        }
    }

    static final String[] TYPES = {"image", "video"};
    static final String[] SIZES = {"1024x1024", "1536x1024", "1024x1536"};
    static final String[] QUALITIES = {"high", "medium", "low"};
    static final String[] STYLES = {"vivid", "natural"};
    static final String[] FORMATS = {"png", "jpeg", "webp"};
    static final String[] COUNTS = {"1", "2", "3", "4"};
    static final String[] ASPECT_RATIOS = {"9:16", "16:9", "1:1"};
    static final String[] RESOLUTIONS = {"480P", "720P", "1080P"};
    static final String[] DURATIONS = {"5s", "10s"};

    private static final Map<String, String> LABELS = new HashMap<>();
    static {
        String[] pairs = {"image", "图片", "video", "视频", "high", "高清画质", "medium", "标准画质", "low", "快速出图",
                "vivid", "鲜明风格", "natural", "自然风格", "png", "PNG 格式", "jpeg", "JPEG 格式", "webp", "WEBP 格式",
                "auto", "自动背景", "transparent", "透明背景", "opaque", "不透明背景"};
        for (int i = 0; i < pairs.length; i += 2) LABELS.put(pairs[i], pairs[i + 1]);
    }

    /** The option of an item: a known label, else one read from its form (size, count, ratio, resolution, duration). */
    static Option option(String key) {
        if (LABELS.containsKey(key)) return new Option(LABELS.get(key));
        if (key.matches("\\d+x\\d+")) return new Option(key.replace('x', '×') + " 像素");
        if (key.matches("\\d")) return new Option(key + " 张");
        if (key.matches("\\d+:\\d+|adaptive")) return new Option("画幅 " + key);
        if (key.matches("\\d+[PK]|AUTO")) return new Option("分辨率 " + key);
        if (key.matches("\\d+s")) return new Option(key.substring(0, key.length() - 1) + " 秒");
        return new Option(key);
    }
}
