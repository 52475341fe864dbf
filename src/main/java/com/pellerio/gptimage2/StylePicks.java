/*
 * Keeps style picks as option ids per category inside a settings JSON, and turns them into one
 * comma-separated style prompt together with free text, gender and singing language. togglePick
 * adds or removes ids against a library's groups and a model spec. buildStylePrompt later resolves
 * the ids back to the library option values. JSON and validation errors are rethrown unchecked, so
 * callers see the original exception and message.
 */
package com.pellerio.gptimage2;

import android.text.TextUtils;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class StylePicks {
    /**
     * This order sets the order in which picked values appear in the prompt.
     */
    static final String[] CATEGORY_KEYS = {"genre", "mood", "instrument", "vocal", "tempo"};

    static void initPicks(JSONObject settings) {
        JSONObject picks = new JSONObject();
        for (String key : CATEGORY_KEYS) putUnchecked(picks, key, new JSONArray());
        putUnchecked(settings, "picks", picks);
    }

    /**
     * Round-trips through text to get a deep copy, and unparsable input gives an empty object.
     */
    static JSONObject copyJson(JSONObject source) {
        try { return new JSONObject(source.toString()); } catch (Exception e) { return new JSONObject(); }
    }

    static boolean containsString(JSONArray array, String value) {
        for(int i=0; array!=null && i<array.length(); i++) if(value.equals(array.optString(i))) return true;
        return false;
    }

    static JSONObject findById(JSONArray array, String id) {
        for(int i=0; array!=null && i<array.length(); i++){JSONObject o=array.optJSONObject(i); if(o!=null && id.equals(o.optString("id"))) return o;}
        return null;
    }

    static String displayLabel(String value) {
        switch (value) {
            case "music": return "音乐";
            case "speech": return "语音";
            case "auto": return "自动";
            case "m": return "男声";
            case "f": return "女声";
            case "duet": return "男女对唱";
            case "zh": return "中文";
            case "en": return "英文";
            case "v6": return "V6 · 标准版";
            case "v6-mini": return "V6 Mini · 快速版";
            case "v6-wild": return "V6 Wild · 创意版";
            default: return value;
        }
    }

    /**
     * Repairs older settings in place by adding the picks object and any missing category array,
     * so later code can call getJSONArray for each key.
     */
    static JSONObject getOrCreatePicks(JSONObject settings) {
        JSONObject picks = settings.optJSONObject("picks");
        if (picks == null) {
            picks = new JSONObject();
            putUnchecked(settings, "picks", picks);
        }
        for (String key : CATEGORY_KEYS) {
            if (picks.optJSONArray(key) == null) putUnchecked(picks, key, new JSONArray());
        }
        return picks;
    }

    static String buildStylePrompt(JSONObject settings, JSONObject librarySnapshot) {
        // A LinkedHashSet drops repeated fragments and keeps first-seen order.
        Set<String> fragments = new LinkedHashSet<>();
        if ("idea".equals(settings.optString("creationMode"))) fragments.add(settings.optString("idea").trim());
        fragments.add(settings.optString("prompt").trim());
        JSONObject picks = getOrCreatePicks(settings);
        JSONObject groups = librarySnapshot.optJSONObject("groups");
        boolean instrumental = settings.optBoolean("instrumental");
        for (String key : CATEGORY_KEYS) {
            if (instrumental && key.equals("vocal")) continue;
            JSONArray ids = picks.optJSONArray(key);
            for (int i = 0; ids != null && i < ids.length(); i++) {
                // Ids with no matching option in the snapshot are skipped. The snapshot must have
                // groups once any ids are picked.
                JSONObject option = findById(groups.optJSONArray(key), ids.optString(i));
                if (option != null) fragments.add(option.optString("value"));
            }
        }
        // Blank idea or prompt text leaves an empty fragment, which is removed here so it adds no
        // stray comma.
        fragments.remove("");
        String styleText = TextUtils.join(", ", fragments);
        String gender = settings.optString("gender", "auto");
        if (instrumental) {
            // Instrumental mode strips vocal terms and appends the no-vocal tag only when text
            // remains, so an empty selection stays empty.
            styleText = styleText.replaceAll("(?i)male and female duet|female vocal|male vocal|soft vocal|powerful vocal|breathy vocal|raspy vocal|vocal harmony|choir|女声|男声|男女对唱|合唱", "");
            if (!styleText.trim().isEmpty()) {
                styleText += ", instrumental, no vocal";
            }
        } else {
            if (gender.equals("m") || gender.equals("f")) {
                // For m or f, every vocal term is replaced with the chosen one, so "pop, female
                // vocal" with gender m becomes "pop, male vocal".
                styleText = styleText.replaceAll("(?i)male and female duet|female vocal|male vocal|男女对唱|女声|男声", gender.equals("m") ? "male vocal" : "female vocal");
            }
            if (gender.equals("duet")) {
                // Duet removes single-voice terms and always appends duet wording, even to empty
                // text. The resulting leading comma is trimmed at the end.
                styleText = styleText.replaceAll("(?i)female vocal|male vocal|女声|男声", "") + ", male and female duet, alternating male and female verses, duet chorus";
            }
            JSONObject language = findById(librarySnapshot.optJSONArray("languages"), settings.optString("singingLanguage", "auto"));
            if (language != null && !language.optString("prompt").isEmpty()) styleText += ", " + language.optString("prompt");
        }
        // Gaps left by removals, such as "pop, , drums", collapse to "pop, drums", and leading or
        // trailing commas and spaces are cut.
        return styleText.replaceAll(",\\s*,", ",").replaceAll("^[,\\s]+|[,\\s]+$", "");
    }

    static void putUnchecked(JSONObject target, String key, Object value) {
        try {
            target.put(key, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An id already picked is removed. Otherwise it is added after the picks it excludes are
     * dropped and the category limit is checked.
     */
    static void togglePick(JSONObject settings, JSONObject library, String key, String id, JSONObject modelSpec) {
        try {
            JSONObject option = findById(library.getJSONObject("groups").optJSONArray(key), id);
            if (option == null) throw new Exception("请选择当前词库中的选项");
            JSONObject picks = getOrCreatePicks(settings);
            JSONArray current = picks.getJSONArray(key);
            JSONArray next = new JSONArray();
            boolean selected = containsString(current, id);
            String label = option.getString("value");
            // The vocal gender is derived from the option's value text, not its id.
            String vocalGender = "Male vocal".equals(label) ? "m" : "Female vocal".equals(label) ? "f" : "Duet".equals(label) || "Male and female duet".equals(label) ? "duet" : "";
            // 只有新增人声选项时才校验并保存本轮声线。
            if(!selected && !vocalGender.isEmpty()){
                // Duet is allowed only when the model lists auto among its vocal genders.
                String required="duet".equals(vocalGender)?"auto":vocalGender;
                if(!containsString(modelSpec.optJSONArray("audioVocalGenders"),required)) throw new Exception("当前模型未开放此声线，请选择已开放的人声");
            }
            for(int i=0;i<current.length();i++){
                String old=current.getString(i);
                // When adding, an old pick is dropped if it shares a gender, pitch, tempo-speed or
                // accelerando/ritardando set with the new id. When removing, only the id itself is
                // dropped.
                if (!old.equals(id)
                        && !(!selected && key.equals("vocal") && !vocalGender.isEmpty() && old.matches("male-vocal|female-vocal|male-and-female-duet|duet"))
                        && !(!selected && key.equals("vocal") && id.matches("high-pitched-vocal|deep-vocal") && old.matches("high-pitched-vocal|deep-vocal"))
                        && !(!selected && key.equals("tempo") && id.matches("slow-tempo|medium-tempo|fast-tempo|very-fast-tempo") && old.matches("slow-tempo|medium-tempo|fast-tempo|very-fast-tempo"))
                        && !(!selected && key.equals("tempo") && id.matches("accelerando|ritardando") && old.matches("accelerando|ritardando"))) next.put(old);
            }
            // The limit counts picks after exclusions. For example, tempo
            // ["slow-tempo","accelerando"] plus fast-tempo becomes ["accelerando","fast-tempo"],
            // which is within 2.
            int max = key.equals("instrument") || key.equals("vocal") ? 3 : 2;
            if (!selected) {
                if (next.length() >= max) throw new Exception("此分类最多选 " + max + " 项，请先移除一个选项");
                next.put(id);
                if (!vocalGender.isEmpty()) putUnchecked(settings, "gender", vocalGender);
            }
            // The array and the gender are replaced only after every check passes, so a rejected
            // toggle leaves the picks and the gender unchanged.
            putUnchecked(picks, key, next);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
