/*
 * Reads settings from the classpath property list /Library4CloudConf.plist and keeps them in a
 * static dictionary. The file is loaded lazily on the first getValue call that has a non-empty
 * key. Dotted keys walk down through nested dictionaries. If loading fails, the error is logged
 * and an empty dictionary takes the place of the file, so every lookup then returns the empty
 * default instead of failing.
 */
package com.rallalin.meme.library4cloud.common.util;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.rallalin.meme.library4cloud.internal.Logger;

import java.io.InputStream;

public final class PlistConfig {

    private static NSDictionary config = null;

    private PlistConfig() {
    }


    private static void loadConfig() {
        InputStream is = null;
        try {
            is = PlistConfig.class.getResourceAsStream("/Library4CloudConf.plist");
            // Any exception here, including a root element that is not a dictionary, lands in the
            // catch below.
            config = (NSDictionary) PropertyListParser.parse(is);
        } catch (Exception e) {
            // プロパティファイルでエラーが発生した場合は、すべてのプロパティ値が取得できないようにする。
            Logger.error(e.getMessage(), e);
            config = new NSDictionary();
        } finally {
            try {
                if (is != null) is.close();
            } catch (Exception e) {
                Logger.error(e.getMessage(), e);
            }
        }
    }

    public static String getValue(String key) {
        String val = "";
        // A null or empty key returns the default without loading the config.
        if (key == null || key.isEmpty()) {
            return val;
        }

        if (config == null) {
            PlistConfig.loadConfig();
        }

        // Example: "a.b.c" splits into three segments; a key without dots is looked up directly at
        // the root.
        String[] keys = key.split("\\.");
        int cnt = keys.length;
        if (cnt == 1) {
            if (config.containsKey(key)) {
                return config.get(key).toString();
            }
            return val;
        }

        if (config.containsKey(keys[0])) {
            // Each segment before the last must name a dictionary; any other value type throws
            // ClassCastException.
            NSDictionary d = (NSDictionary) config.get(keys[0]);
            for (int i = 1; i < cnt; i++) {
                String k = keys[i];
                if (!d.containsKey(k)) {
                    return val;
                }
                // Only the value of the last segment is turned into a string; a missing segment at
                // any depth returns the default.
                if (i == cnt - 1) {
                    return d.get(k).toString();
                } else {
                    d = (NSDictionary) d.get(k);
                }
            }
        }
        return val;
    }
}
