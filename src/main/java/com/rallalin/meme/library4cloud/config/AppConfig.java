/*
 * Gathers one application's settings. The key, secret, base URL and project ID are taken as given,
 * and further values are parsed from a JSON config string. That same string is handed to
 * CloudConfig and to LogConfig, and each parses it again. The version comes from the plist instead
 * of the JSON. getLogConfig then picks out the entry for a single log type.
 */
package com.rallalin.meme.library4cloud.config;

import com.rallalin.meme.library4cloud.common.util.JsonUtil;
import com.rallalin.meme.library4cloud.common.util.PlistConfig;

import java.util.List;

import org.json.JSONObject;

public class AppConfig {

    private String appKey;
    private String appSecret;
    private String baseUrl;
    private String projectId;
    private String version;
    private String aesKey;
    private CloudConfig cloudConfig;

    private List<LogConfig> logConfigs;

    public AppConfig(String appKey, String appSecret, String baseUrl, String projectId, String config) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.baseUrl = baseUrl;
        this.projectId = projectId;

        // Malformed JSON throws JSONException here, before any of the nested parsers run.
        JSONObject jsonObject = new JSONObject(config);
        this.version = PlistConfig.getValue("version");
        this.aesKey = JsonUtil.getStringOrNull(jsonObject, "aes_key");
        this.cloudConfig = new CloudConfig(config);
        // Throws if the JSON has no "puree" array, so that array is required for an AppConfig.
        this.logConfigs = LogConfig.parseLogConfigs(config);
    }


    /**
     * Linear search that returns the first entry whose type is equal, or null if none matches; a
     * null logType throws NullPointerException.
     */
    public LogConfig getLogConfig(String logType) {

        for (LogConfig logConfig : logConfigs) {
            if (logType.equals(logConfig.getLogType())) {
                return logConfig;
            }
        }
        return null;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getVersion() {
        return version;
    }

    public String getAesKey() {
        return aesKey;
    }

    public CloudConfig getCloudConfig() {
        return cloudConfig;
    }
}
