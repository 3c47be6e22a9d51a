/*
 * Per-log-type settings read from the "puree" array of a JSON config, with each array element
 * becoming one LogConfig. log_type may be absent, which gives null. The six numeric fields are
 * required. The list keeps the array's order, so when two entries share a type,
 * AppConfig.getLogConfig returns the first of them.
 */
package com.rallalin.meme.library4cloud.config;

import java.util.ArrayList;
import java.util.List;

import com.rallalin.meme.library4cloud.common.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogConfig {

    /**
     * Matched by equals in AppConfig.getLogConfig; null when log_type is missing or a JSON null.
     */
    private String logType;
    /**
     * ログの蓄積間隔
     */
    private int flushInterval;
    /**
     * メモリに置けるログ分量の上限
     */
    private int logLimit;
    /**
     * 再送のリトライがmaxRetryCount回以上になると、ログの再送処理が行われなくなる。
     */
    private int maxRetryCount;
    /**
     * ログ発生からretentionPeriod秒を経過したログは、再送されない。
     */
    private int retentionPeriod;
    /**
     * 1ファイルに対する上限値
     */
    private int logSize;
    /**
     * サーバーからの設定値読み込み。
     */
    private int configAcquisitionInterval;

    public static List<LogConfig> parseLogConfigs(String response) {
        List<LogConfig> logConfigs = new ArrayList<LogConfig>();
        JSONObject jsonObject = new JSONObject(response);
        // getJSONArray throws JSONException when "puree" is missing or is not an array.
        JSONArray array = jsonObject.getJSONArray("puree");
        for (int i = 0; i < array.length(); i++) {
            // Every element must be a JSON object, or getJSONObject throws.
            JSONObject object = array.getJSONObject(i);
            logConfigs.add(new LogConfig(object));
        }
        return logConfigs;
    }

    public LogConfig(JSONObject jsonObject) {
        this.logType = JsonUtil.getStringOrNull(jsonObject, "log_type");
        // getInt throws JSONException if the key is missing or cannot be read as a number, so one
        // bad entry fails the whole parse.
        this.flushInterval = jsonObject.getInt("flush_interval");
        this.logLimit = jsonObject.getInt("log_limit");
        this.maxRetryCount = jsonObject.getInt("max_retry_count");
        this.retentionPeriod = jsonObject.getInt("retention_period");
        this.logSize = jsonObject.getInt("log_size");
        this.configAcquisitionInterval = jsonObject.getInt("config_acquisition_interval");
    }

    public String getLogType() {
        return logType;
    }

    public int getFlushInterval() {
        return flushInterval;
    }

    public int getLogLimit() {
        return logLimit;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public int getRetentionPeriod() {
        return retentionPeriod;
    }

    public int getLogSize() {
        return logSize;
    }

    public int getConfigAcquisitionInterval() {
        return configAcquisitionInterval;
    }

}
