/*
 * Parses the cloud part of a JSON config, all of it found under a top-level "aws" object, into
 * credentials, a Kinesis stream name and an S3 bucket with a byte limit. Each nested class parses
 * the raw string on its own, so the same text is parsed three times. A missing "aws" object or
 * missing sub-object leaves the matching fields null instead of raising an error.
 */
package com.rallalin.meme.library4cloud.config;

import com.rallalin.meme.library4cloud.common.util.JsonUtil;

import org.json.JSONObject;

public class CloudConfig {

    private Credentials credentials;
    private KinesisConfig kinesis;
    private S3Config s3;

    /**
     * Malformed JSON throws JSONException from whichever nested constructor parses it first.
     */
    public CloudConfig(String config) {
        this.credentials = new Credentials(config);
        this.kinesis = new KinesisConfig(config);
        this.s3 = new S3Config(config);
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public KinesisConfig getKinesis() {
        return kinesis;
    }


    public static class Credentials {
        private String accessKeyId;
        private String secretAccessKey;
        private String sessionToken;

        public Credentials(String config) {
            JSONObject jsonObject = new JSONObject(config);
            // When "aws" is absent, the inner lookup returns null and the outer one then returns
            // null as well, so credentialsConfig can be null and each of the three fields becomes
            // null.
            JSONObject credentialsConfig = JsonUtil.getJsonObjectOrNull(JsonUtil.getJsonObjectOrNull(jsonObject, "aws"), "credentials");
            this.accessKeyId = JsonUtil.getStringOrNull(credentialsConfig, "access_key_id");
            this.secretAccessKey = JsonUtil.getStringOrNull(credentialsConfig, "secret_access_key");
            this.sessionToken = JsonUtil.getStringOrNull(credentialsConfig, "session_token");
        }

        public String getAccessKeyId() {
            return accessKeyId;
        }

        public String getSecretAccessKey() {
            return secretAccessKey;
        }

        public String getSessionToken() {
            return sessionToken;
        }
    }

    public static class KinesisConfig {
        private String streamName;

        public KinesisConfig(String config) {
            JSONObject jsonObject = new JSONObject(config);
            JSONObject kinesisConfig = JsonUtil.getJsonObjectOrNull(JsonUtil.getJsonObjectOrNull(jsonObject, "aws"), "kinesis");
            this.streamName = JsonUtil.getStringOrNull(kinesisConfig, "stream_name");
        }

        public String getStreamName() {
            return streamName;
        }
    }


    public static class S3Config {
        private String bucketName;
        private long   maxByteLength;

        public S3Config(String config) {
            JSONObject jsonObject = new JSONObject(config);
            JSONObject s3Config = JsonUtil.getJsonObjectOrNull(JsonUtil.getJsonObjectOrNull(jsonObject, "aws"), "s3");
            this.bucketName = JsonUtil.getStringOrNull(s3Config, "bucket_name");
            // Once an "s3" object exists, max_byte_length is required and getLong throws if it is
            // missing; with no "s3" object the limit is 0.
            this.maxByteLength = s3Config == null ? 0 : s3Config.getLong("max_byte_length");
        }
    }
}
