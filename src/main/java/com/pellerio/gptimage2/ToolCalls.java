/*
 * Packs a tool id and its arguments into {"kestrelTool":{"version":1,"id":...,"args":[...]}} as a
 * string, writing each null argument as an empty string.
 */
package com.pellerio.gptimage2;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class ToolCalls {
    static String toolCallJson(String id, Object... values) {
        try {
            JSONArray args = new JSONArray();
            for (Object v : values) args.put(v == null ? "" : v);
            return new JSONObject().put("kestrelTool", new JSONObject().put("version", 1).put("id", id).put("args", args)).toString();
        } catch (Exception e) {
            throw new IllegalStateException("工具参数整理失败，请重试");
        }
    }
}
