/*
 * Null-tolerant readers for org.json objects: a null object, a missing key or a JSON null each
 * give null instead of an exception, so lookups can be nested one inside another.
 */
package com.rallalin.meme.library4cloud.common.util;

import org.json.JSONObject;

public class JsonUtil {

    public static String getStringOrNull(JSONObject json, String key) {
        if (json != null && !json.isNull(key)) {
            return json.getString(key);
        } else {
            return null;
        }
    }

    public static JSONObject getJsonObjectOrNull(JSONObject json, String key) {
        if (json != null && !json.isNull(key)) {
            return json.getJSONObject(key);
        } else {
            return null;
        }
    }
}
