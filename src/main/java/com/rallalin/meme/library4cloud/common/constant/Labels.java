/*
 * Holds two fixed lookup tables that are built once in static initializers. One maps status codes
 * to display messages and the other maps log type keys to display names. Both are wrapped as
 * unmodifiable maps, so callers can read them but not change them. An unknown key gives null from
 * either getter.
 */
package com.rallalin.meme.library4cloud.common.constant;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Labels {

    public static final Map<String, String> codeMessages;
    static {
        Map<String, String> states = new HashMap<String, String>();
        states.put("0", "成功");
        states.put("1", "エラー");
        states.put("2", "エラー（リトライ）");
        codeMessages = Collections.unmodifiableMap(states);
    }

    public static String getCodeMessage(String code) {
        return codeMessages.get(code);
    }


    public static Map<String, String> logNames;
    static {
        // This local variable shadows the static field, so the assignment below has to qualify the
        // field as Labels.logNames.
        Map<String, String> logNames = new HashMap<String, String>();
        logNames.put("memelog", "スタンダードモードログ");
        logNames.put("calcdata", "APP演算データ");
        logNames.put("syslog", "システムログ");
        Labels.logNames = Collections.unmodifiableMap(logNames);
    }

    public static String getLogName(String logType) {
        return logNames.get(logType);
    }
}
