/*
 * Turns one dictation result JSON into plain text and builds the small maps that carry a status
 * code, with an optional message, in every callback to script code. parseResult joins the first
 * candidate word of each segment.
 */
package com.fentero.xf;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ResultHelper {
    public static String parseResult(String json) {
        StringBuffer sb = new StringBuffer();
        try {
            JSONTokener tokener = new JSONTokener(json);
            JSONObject joResult = new JSONObject(tokener);
            
            JSONArray words = joResult.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                // 转写结果词，默认使用第一个结果
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                // Only the first candidate is used, so
                // {"ws":[{"cw":[{"w":"你好"}]},{"cw":[{"w":"。"}]}]} gives "你好。". A missing key or an
                // empty cw array throws, and the whole result becomes an empty string.
                JSONObject obj = items.getJSONObject(0);
                sb.append(obj.getString("w"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return sb.toString();
    }

    public static HashMap<String, Integer> createMessage(int code) {
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        map.put("code", code);
        return map;
    }

    public static HashMap<String, Object> createMessage(int code, String msg) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("code", code);
        map.put("msg", msg);
        return map;
    }

}
