/*
 * Sends buffered Puree logs to a Kinesis stream and turns each attempt into a string result code.
 * emit hands a JSON array to sendLogs, which drops logs past their retention period, groups the
 * rest by decrypted id and checks connectivity; sendBatch then refreshes the cloud configuration
 * if its cache interval has passed, builds records through the subclass's buildRecords and puts
 * them all at once, and handleSendResult maps errors to codes and runs the subclass success or
 * failure hooks. The per-instance config fields set by applyConfig feed every step, so applyConfig
 * must run before configure or emit. Failures are logged locally and, unless the format version is
 * "2", also sent back through Puree as an error log.
 */
package com.rallalin.meme.library4cloud.puree.output;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import bolts.Continuation;
import bolts.Task;

import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.cookpad.puree.Puree;
import com.cookpad.puree.async.AsyncResult;
import com.cookpad.puree.outputs.OutputConfiguration;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.util.ISO8601Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rallalin.meme.library4cloud.LogRegistrar;
import com.rallalin.meme.library4cloud.internal.Logger;
import com.rallalin.meme.library4cloud.crypto.AesCipher;
import com.rallalin.meme.library4cloud.internal.kinesis.KinesisSender;
import com.rallalin.meme.library4cloud.common.constant.Labels;
import com.rallalin.meme.library4cloud.common.util.PlistConfig;
import com.rallalin.meme.library4cloud.common.util.Stopwatch;
import com.rallalin.meme.library4cloud.config.AppConfig;
import com.rallalin.meme.library4cloud.config.LogConfig;
import com.rallalin.meme.library4cloud.dao.AccessToken;
import com.rallalin.meme.library4cloud.dao.AccessTokenDao;
import com.rallalin.meme.library4cloud.dao.DaoMaster;
import com.rallalin.meme.library4cloud.dao.SDKSQLiteOpenHelper;
import com.rallalin.meme.library4cloud.http.HttpApiClient;
import com.rallalin.meme.library4cloud.log.DefaultLog;
import com.path.android.jobqueue.network.NetworkUtil;
import com.path.android.jobqueue.network.NetworkUtilImpl;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.codec.DecoderException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Subclasses supply the type-specific parts: the format version, record building, error
 * parameters, log descriptions and the hooks run after a send succeeds or fails.
 */
public abstract class CloudLogSender extends LogBufferOutput {

    /**
     * Log size per type(), shared by every instance so logSizeOf can be called statically; only
     * applyConfig writes it.
     */
    private static Map<String, Integer> logSizes = new ConcurrentHashMap<String, Integer>();
    /**
     * Seconds added to lastRefreshMillis in refreshConfig to decide whether the cached config is
     * due for refetching.
     */
    private             int             configAcquisitionInterval;
    /**
     * Config currently in force for this output; it is null until applyConfig runs, and configure,
     * filterExpired, groupById and sendBatch all dereference it.
     */
    private             AppConfig       typeConfig;
    /**
     * Epoch millis of the last applyConfig; handleSendResult moves it back to 1970 to force a
     * refresh on the next send.
     */
    private             long            lastRefreshMillis;

    /**
     * Written as data_type in buildBaseParams; the value "2" also stops reportError from queuing
     * an error log.
     */
    public abstract String getFormatVersion();

    /**
     * Returns one map per record for a group of logs that share a decrypted id; sendBatch
     * serializes each map to a JSON string with Jackson.
     */
    abstract List<Map<String, Object>> buildRecords(String userId, String applicationId, String applicationVersion, String libraryVersion, String cloudVersion, JsonArray logs, String aesKey) throws Exception;

    /**
     * Reads the size stored by the most recent applyConfig of any instance with that type.
     */
    public static int logSizeOf(String logType) {
        return logSizes.get(logType);
    }

    public synchronized void applyConfig(AppConfig appConfig) {
        typeConfig = appConfig;
        // logSizeOf reads the stored log size back, and unboxing throws NullPointerException for a
        // type that has not been applied yet.
        logSizes.put(type(), appConfig.getLogConfig(type()).getLogSize());
        // refreshConfig adds the config acquisition interval as seconds to the last refresh time.
        configAcquisitionInterval = appConfig.getLogConfig(type()).getConfigAcquisitionInterval();
        lastRefreshMillis = System.currentTimeMillis();
    }

    /**
     * Copies this type's flush interval, logs per request and max retry count into Puree's output
     * configuration.
     */
    public OutputConfiguration configure(OutputConfiguration config) {
        LogConfig logConfig = typeConfig.getLogConfig(type());
        config.setFlushIntervalMillis(logConfig.getFlushInterval());
        config.setLogsPerRequest(logConfig.getLogLimit());
        config.setMaxRetryCount(logConfig.getMaxRetryCount());
        return config;
    }

    @Override
    public void emit(final JsonArray logs, final AsyncResult result) {
        // continueWith runs whether or not sendLogs faulted, so result is told the outcome in both
        // cases.
        sendLogs(logs).continueWith(new Continuation<String, Void>() {
            @Override
            public Void then(Task<String> task) throws Exception {
                // A fault that escapes sendLogs's own handling is reported, and the batch is still
                // marked successful.
                if (task.getError() != null) {
                    // 送信エラーの場合
                    reportError(logs, task.getError());
                    result.success();
                } else {
                    // 送信エラーでない場合
                    if (isSuccessCode(task.getResult())) {
                        result.success();
                    } else {
                        result.fail();
                    }
                }
                return null;
            }
        });
    }

    /**
     * Starting from forResult(null) with onSuccessTask turns an exception from filterExpired,
     * groupById or sendBatch into a faulted task, which handleSendResult still receives through
     * continueWithTask.
     */
    protected Task<String> sendLogs(final JsonArray logs) {
        Logger.info(String.format("%sのクラウド送信処理を開始します。", displayName()));
        final Stopwatch stopwatch = new Stopwatch();

        return Task.<Void>forResult(null)
                .onSuccessTask(new Continuation<Void, Task<String>>() {
                    @Override
                    public Task<String> then(Task<Void> task) throws Exception {
                        Map<String, JsonArray> records;

                        // 保存期間切れログを削除
                        JsonArray notExpiredLogs = filterExpired(logs);
                        // Expiry filtering runs before the network check, so a batch whose logs
                        // are all expired returns "0" even offline, and handleSendResult then
                        // calls onSendSuccess with the original logs.
                        if (notExpiredLogs.size() == 0) {
                            return Task.forResult("0");
                        } else {
                            records = groupById(notExpiredLogs);
                        }

                        // インターネット未接続の場合
                        NetworkUtil networkUtil = new NetworkUtilImpl(LogRegistrar.getContext());
                        // Offline yields "2" without any send attempt, which emit turns into
                        // result.fail().
                        if (!networkUtil.isConnected(LogRegistrar.getContext())) {
                            Logger.debug("インターネット接続がオフラインのようです。");
                            return Task.forResult("2");
                        }

                        // records maps each decrypted id to its logs; for example, five logs
                        // carrying two distinct ids give a map with two entries.
                        return sendBatch(records);
                    }
                })
                .continueWithTask(new Continuation<String, Task<String>>() {
                    @Override
                    public Task<String> then(Task<String> task) throws Exception {
                        return handleSendResult(task, logs);
                    }
                })
                .continueWithTask(new Continuation<String, Task<String>>() {
                    @Override
                    public Task<String> then(Task<String> task) throws Exception {
                        // Logs the original batch size rather than the filtered count, and returns
                        // the same task so its result or error passes on to emit.
                        Logger.info(String.format("%sのクラウド送信処理を終了します。 処理件数: %d件, 処理結果: %s, 処理時間: %dms"
                                , displayName(), logs.size()
                                , Labels.getCodeMessage(task.getResult())
                                , stopwatch.getElapsedMillis()));
                        return task;
                    }
                });
    }

    /**
     * Refreshes the config, serializes every group, then issues one putRecords for all of them;
     * the PutRecordsResult content is not inspected, so any put that does not fault gives "0".
     */
    private Task<String> sendBatch(final Map<String, JsonArray> records) {

        return Task.<Void>forResult(null)
                .onSuccessTask(new Continuation<Void, Task<PutRecordsResult>>() {
                    @Override
                    public Task<PutRecordsResult> then(Task<Void> task) throws Exception {

                        // 設定ファイルキャッシュの有効期限切れの場合は再取得
                        AppConfig appConfig = refreshConfig(typeConfig, lastRefreshMillis, configAcquisitionInterval);
                        if (appConfig != null) {
                            applyConfig(appConfig);
                        }

                        int total = records.size();
                        Logger.debug("total = %d", total);

                        KinesisSender sender = new KinesisSender(typeConfig.getCloudConfig().getCredentials().getAccessKeyId()
                                , typeConfig.getCloudConfig().getCredentials().getSecretAccessKey()
                                , typeConfig.getCloudConfig().getCredentials().getSessionToken());
                        String streamName = typeConfig.getCloudConfig().getKinesis().getStreamName();
                        Map<String, List<String>> allKinesisLogList = new HashMap<String, List<String>>();
                        ObjectMapper mapper = new ObjectMapper();

                        for (String key : records.keySet()) {
                            JsonArray calculateLogs = records.get(key);
                            // Each key is a decrypted id from groupById and goes in as
                            // buildRecords's first argument, together with settings and the AES
                            // key taken from typeConfig.
                            List<Map<String, Object>> kinesisLogList = buildRecords(key
                                    , typeConfig.getAppKey(), typeConfig.getBaseUrl(), typeConfig.getProjectId()
                                    , typeConfig.getVersion(), calculateLogs, typeConfig.getAesKey());
                            List<String> kinesisLogJson = new ArrayList<>();
                            for (Map<String, Object> kinesisLog : kinesisLogList) {
                                String strLog = mapper.writeValueAsString(kinesisLog);
                                Logger.debug(String.format("kinesisLog = %s", strLog));
                                kinesisLogJson.add(strLog);
                            }
                            // The JSON strings stay grouped by id in the map handed to putRecords.
                            allKinesisLogList.put(key, kinesisLogJson);
                        }

                        return sender.putRecords(streamName, allKinesisLogList);
                    }
                })
                .onSuccess(new Continuation<PutRecordsResult, String>() {
                    @Override
                    public String then(Task<PutRecordsResult> task) throws Exception {
                        return "0";
                    }
                });
    }

    /**
     * Maps a faulted send to "2" when ExceptionInfo says it is retryable and to "1" otherwise; a
     * task that did not fault passes through unchanged, and only a "0" result triggers
     * onSendSuccess.
     */
    private Task<String> handleSendResult(Task<String> task, JsonArray logs) {

        if (task.getError() != null) {
            // 再送可能な場合
            ExceptionInfo exceptionInfo = new ExceptionInfo(task.getError());
            if (exceptionInfo.isRetryable()) {
                if (exceptionInfo.isCredentialExpired()) {
                    // 認証切れの場合は次回送信時に設定を再取得させる
                    Calendar calendar = Calendar.getInstance();
                    // 必ず再取得対象となる過去の時刻をセット
                    calendar.set(1970, 1, 1);
                    // refreshConfig refetches once lastRefreshMillis plus the interval lies before
                    // now, which a 1970 time satisfies; for example, a 600-second interval gives a
                    // due time in 1970.
                    lastRefreshMillis = calendar.getTimeInMillis();
                }
                Logger.debug(exceptionInfo.getMessage(), exceptionInfo.getError());
                return Task.forResult("2");
            }
            // 再送不要な場合
            Logger.info(exceptionInfo.getMessage(), exceptionInfo.getError());
            // For a non-retryable error the batch is reported, onSendFailure runs, and "1" lets
            // emit treat the batch as done.
            reportError(logs, task.getError());
            tryFailureHandling(logs);
            return Task.forResult("1");
        } else if (task.getResult().equals("0")) {
            trySuccessHandling(logs);
        }
        return task;
    }

    /**
     * Keeps the logs whose created_at plus the retention period in days is still not before now.
     * For example, a log created at noon with a 7-day retention expires at noon seven days later,
     * and a send one millisecond after that drops it. Each element must be a JsonObject with a
     * numeric created_at, or the cast or the read throws.
     */
    protected JsonArray filterExpired(JsonArray logs) throws Exception {
        JsonArray result = new JsonArray();
        for (JsonElement jsonElement : logs) {
            JsonObject log = (JsonObject) jsonElement;

            long logCreatedAt = log.getAsJsonPrimitive("created_at").getAsLong();
            Calendar createAtCalendar = Calendar.getInstance();
            createAtCalendar.setTimeInMillis(logCreatedAt);
            createAtCalendar.add(Calendar.DATE, typeConfig.getLogConfig(type()).getRetentionPeriod()); // 保存期間を加算
            long limitDate = createAtCalendar.getTimeInMillis();
            long nowDate = System.currentTimeMillis();

            if(Logger.isEnabled()) {
                Logger.debug("現在日時 = %s, ログ作成日時 = %s, 保存期間 = %d, 保存期限 = %s"
                        , ISO8601Utils.format(new Date(nowDate)), ISO8601Utils.format(new Date(logCreatedAt))
                        , typeConfig.getLogConfig(type()).getRetentionPeriod(), ISO8601Utils.format(new Date(limitDate)));
            }

            // A log whose limit equals the current time is kept; it is dropped only when now is
            // strictly later.
            if (nowDate > limitDate) {
                Logger.debug(String.format("保存期間切れによりログを削除します。%s", describeLog(log)));
                continue;
            }
            result.add(log);
        }
        return result;
    }

    /**
     * Groups logs by the decrypted value of their id field, keeping arrival order within each
     * group; one decryption failure aborts the whole grouping.
     */
    protected Map<String, JsonArray> groupById(JsonArray logs) throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException, DecoderException {
        Map<String, JsonArray> records = new HashMap<String, JsonArray>();
        AesCipher aesCipher = new AesCipher(typeConfig.getAesKey());

        for (JsonElement jsonElement : logs) {
            JsonObject record = (JsonObject) jsonElement;
            String id = aesCipher.decryptHex(record.getAsJsonPrimitive("id").getAsString());
            JsonArray recordsById = records.get(id);
            if (recordsById == null) {
                recordsById = new JsonArray();
            }
            recordsById.add(record);
            records.put(id, recordsById);
        }
        return records;
    }

    /**
     * Synchronized on this output, as applyConfig is, so a refresh and an apply of the same
     * instance never interleave. The lastRefreshMillis and configAcquisitionInterval parameters hide
     * the fields of the same name.
     */
    public synchronized AppConfig refreshConfig(AppConfig existingConfig, long lastRefreshMillis, int configAcquisitionInterval) throws Exception {

        AppConfig appConfig = null;
        SQLiteDatabase db = null;

        try {
            HttpApiClient httpApiClient = new HttpApiClient();

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(lastRefreshMillis);
            calendar.add(Calendar.SECOND, configAcquisitionInterval);
            // The refresh is due when lastRefreshMillis plus configAcquisitionInterval seconds is
            // before now; for example, a 300-second interval and a refresh at t make it due after
            // t + 300 s. When it is not due the method returns null without opening the database.
            boolean updateConfigTime = calendar.getTimeInMillis() < System.currentTimeMillis();

            if (updateConfigTime) {
                String accessToken = null;
                String tokenType = null;
                String strCloudConfig = null;
                AesCipher aesCipher = new AesCipher(typeConfig.getAesKey());
                final Context context = LogRegistrar.getContext();
                db = new SDKSQLiteOpenHelper(context).getWritableDatabase();
                AccessTokenDao atDao = new DaoMaster(db).newSession().getAccessTokenDao();

                // Tokens are stored per app key, and the key and every token field are saved
                // encrypted, so the lookup uses the encrypted app key.
                AccessToken at = atDao.load(aesCipher.encryptHex(existingConfig.getAppKey()));
                Date date = new Date();
                boolean isGetToken = true;
                if (at != null) {
                    long updateAt = at.getUpdateDate().getTime();
                    Calendar updateCalendar = Calendar.getInstance();
                    updateCalendar.setTimeInMillis(updateAt);
                    updateCalendar.add(Calendar.SECOND, at.getExpires());
                    updateCalendar.add(Calendar.MINUTE, -5);
                    // For example, a token updated at t with expires of 3600 seconds counts as
                    // stale after t + 55 minutes.
                    long addUpdate = updateCalendar.getTimeInMillis();
                    long nowDate = System.currentTimeMillis();
                    Logger.debug("nowDate = %s, updateAt = %s, addUpdate = %s", new Date(nowDate), new Date(updateAt), new Date(addUpdate));

                    // 有効期限の5分前を過ぎていればトークンを再取得
                    isGetToken = addUpdate < nowDate;
                    // The stored token is decrypted even when it is about to be replaced, so a row
                    // that fails to decrypt aborts the refresh.
                    accessToken = aesCipher.decryptHex(at.getAccessToken());
                    tokenType = aesCipher.decryptHex(at.getTokenType());
                }
                Logger.debug("isGetToken = %b", isGetToken);

                if (isGetToken) {
                    HttpPost httpPost = null;
                    HttpUriRequest request = null;
                    String jsonBody = null;
                    String encryptDomain = PlistConfig.getValue("domain");
                    String domain = new AesCipher(typeConfig.getAesKey()).decryptHex(encryptDomain);
                    String api_url = domain + "/" + "v1" + "/" + "oauth/token";
                    String param = String.format("grant_type=client_credentials&client_id=%s&client_secret=%s"
                            , existingConfig.getAppKey(), existingConfig.getAppSecret());
                    httpPost = new HttpPost(api_url);
                    httpPost.setEntity(new StringEntity(param, "UTF-8"));
                    request = httpPost;
                    request.setHeader("Accept", "application/json");
                    request.setHeader("Accept-Language", "ja");
                    request.setHeader("Content-Type", "application/x-www-form-urlencoded");
                    // The token comes from a client-credentials POST; getString and getInt below
                    // throw if the response lacks access_token, token_type or expires_in.
                    jsonBody = httpApiClient.execute(request).getBody();

                    JSONObject jsonDataObject = new JSONObject(jsonBody);
                    accessToken = jsonDataObject.getString("access_token");
                    tokenType = jsonDataObject.getString("token_type");
                    int expires = jsonDataObject.getInt("expires_in");

                    // A new row gets its key and create date once; an existing row keeps its
                    // create date and changes only its token, type, expiry and update date.
                    if (at == null) {
                        at = new AccessToken();
                        at.setAppId(aesCipher.encryptHex(existingConfig.getAppKey()));
                        at.setCreateDate(date);
                    }
                    at.setAccessToken(aesCipher.encryptHex(accessToken));
                    at.setTokenType(aesCipher.encryptHex(tokenType));
                    at.setExpires(expires);
                    // The update date is the time captured before the POST, so the expiry window
                    // counts from slightly before the token was issued.
                    at.setUpdateDate(date);
                    atDao.insertOrReplace(at);
                }

                if (accessToken != null) {
                    HttpGet httpGet = null;
                    HttpUriRequest request = null;
                    String encryptDomain = PlistConfig.getValue("domain");
                    String domain = new AesCipher(typeConfig.getAesKey()).decryptHex(encryptDomain);
                    String api_url = domain + "/" + "v1" + "/" + "configurations/lib4cloud";
                    httpGet = new HttpGet(api_url);

                    request = httpGet;
                    request.setHeader("Accept", "application/json");
                    request.setHeader("Accept-Language", "ja");
                    request.setHeader("Content-Type", "application/json");
                    // The Authorization value is the token type and the token joined by one space.
                    request.setHeader("Authorization", String.format("%s %s", tokenType, accessToken));
                    strCloudConfig = httpApiClient.execute(request).getBody();
                }

                // 取得したクラウド環境情報から設定を生成
                if (strCloudConfig != null) {
                    Logger.debug("LIB4CLOUDの設定 = %s", strCloudConfig);
                    // The new config keeps the existing app key, secret, base URL and project id,
                    // and takes everything else from the fetched body.
                    appConfig = new AppConfig(existingConfig.getAppKey()
                            , existingConfig.getAppSecret()
                            , existingConfig.getBaseUrl()
                            , existingConfig.getProjectId()
                            , strCloudConfig);
                }
            }
        } finally {
            // Closing here covers both a normal return and any exception from HTTP, JSON or
            // decryption; db stays null when no refresh was due.
            if (db != null) {
                db.close();
            }
        }
        return appConfig;
    }

    /**
     * Common fields for every outgoing record; platform is fixed at "1", and sent_at is the
     * current time in ISO-8601 UTC with milliseconds.
     */
    protected Map<String, Object> buildBaseParams(String userId, String applicationId, String applicationVersion, String libraryVersion, String cloudVersion) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("user_id", userId);
        values.put("application_id", applicationId);
        values.put("application_version", applicationVersion);
        values.put("platform", "1");
        values.put("lib4meme_version", libraryVersion);
        values.put("lib4cloud_version", cloudVersion);
        values.put("sent_at", ISO8601Utils.format(new Date(), true));
        values.put("data_type", getFormatVersion());
        return values;
    }

    /**
     * Collects the five device fields, each passed through putStringParam, so an absent field maps
     * to null.
     */
    protected Map<String, Object> buildDeviceParams(JsonObject content, AesCipher decipher) throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException, DecoderException {
        Map<String, Object> values = new HashMap<String, Object>();

        putStringParam(content, values, "os_version", decipher);
        putStringParam(content, values, "mac_address", decipher);
        putStringParam(content, values, "device_uuid", decipher);
        putStringParam(content, values, "device_fw_version", decipher);
        putStringParam(content, values, "device_hw_version", decipher);

        return values;
    }

    /**
     * Stores null for a missing or JSON-null field, an empty string as it is, and otherwise the
     * decrypted string; the key is put in every case.
     */
    protected void putStringParam(JsonObject content, Map<String, Object> values, String paramName, AesCipher decipher) throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException, DecoderException {
        String value = null;
        if (content.get(paramName) != null && !content.get(paramName).isJsonNull()) {
            value = content.getAsJsonPrimitive(paramName).getAsString();
            if (!value.isEmpty()) {
                value = decipher.decryptHex(value);
            }
        }
        values.put(paramName, value);
    }

    /**
     * Works like putStringParam but parses the decrypted text with Integer.valueOf, so non-numeric
     * plaintext throws NumberFormatException, and an empty string gives null instead of an empty
     * value.
     */
    protected void putIntParam(JsonObject content, Map<String, Object> values, String paramName, AesCipher decipher) throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException, DecoderException {
        Integer value = null;
        if (content.get(paramName) != null && !content.get(paramName).isJsonNull()) {
            String valueStr = content.getAsJsonPrimitive(paramName).getAsString();
            if (!valueStr.isEmpty()) {
                value = Integer.valueOf(decipher.decryptHex(valueStr));
            }
        }
        values.put(paramName, value);
    }

    protected void reportError(JsonArray logs, Exception error) {
        // The stack trace is always written to the local logger; the error log, when one is built,
        // goes back through Puree.send like any other log.
        Logger.error(stackTraceOf(error));
        // Outputs whose getFormatVersion() returns "2" only write the stack trace locally and queue
        // no error log.
        if (!getFormatVersion().equals("2")) {
            DefaultLog errorLog = buildErrorLog(logs, error);
            if (errorLog != null) {
                Puree.send(errorLog);
            }
        }
    }

    /**
     * Builds the error log from the first log's device fields and id, so an empty array fails at
     * get(0); any exception, including a missing os_version, is logged and null is returned.
     */
    protected DefaultLog buildErrorLog(JsonArray logs, Exception error) {
        DefaultLog errorLog = null;
        try {
            AesCipher aesCipher = new AesCipher(typeConfig.getAesKey());

            JsonObject jsonObject = logs.get(0).getAsJsonObject();
            String osVersion = aesCipher.decryptHex(jsonObject.getAsJsonPrimitive("os_version").getAsString());
            String macAddress = decodeField("mac_address", jsonObject, aesCipher);
            String deviceUuid = decodeField("device_uuid", jsonObject, aesCipher);
            String deviceFirmwareVersion = decodeField("device_fw_version", jsonObject, aesCipher);
            String deviceHardwareVersion = decodeField("device_hw_version", jsonObject, aesCipher);
            String applicationId = aesCipher.decryptHex(jsonObject.getAsJsonPrimitive("id").getAsString());

            String log = stackTraceOf(error);

            int limitLength = 10240;

            // UTF-8で上限バイト数を超える場合は切り詰める
            if (log.getBytes("UTF-8").length > limitLength) {
                // For example, a 15000-byte stack trace is cut to its first 10240 bytes before
                // being decoded back into a string.
                log = new String(log.getBytes("UTF-8"), 0, limitLength, "UTF-8");
            }

            Map<String, Object> systemLog = new HashMap<String, Object>();
            systemLog.put("log_level", "ERROR");
            systemLog.put("happened_at", ISO8601Utils.format(new Date(), true));
            systemLog.put("happened_feature", getClass().getName());
            // buildParameters is the subclass's summary of the failed batch.
            systemLog.put("parameter", buildParameters(logs, aesCipher));
            systemLog.put("log", log);
            ObjectMapper mapper = new ObjectMapper();
            String systemLogJson = mapper.writeValueAsString(systemLog);
            Logger.debug(String.format("systemLog = %s", systemLogJson));

            errorLog = new DefaultLog(osVersion, macAddress, deviceUuid, deviceFirmwareVersion, deviceHardwareVersion, systemLogJson, applicationId, typeConfig.getAesKey());
        } catch (Exception ex) {
            Logger.error(stackTraceOf(ex));
        }

        return errorLog;
    }

    /**
     * Renders the full printed stack trace, causes included, into a string.
     */
    private String stackTraceOf(Exception error) {
        StringWriter writer = new StringWriter();
        PrintWriter log = new PrintWriter(writer);
        error.printStackTrace(log);
        log.flush();
        return writer.toString();
    }

    /**
     * Follows the same null, empty and decryption rules as putStringParam but returns the value
     * instead of storing it.
     */
    private String decodeField(String paramName, JsonObject jsonObject, AesCipher aesCipher) throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException, DecoderException {
        String decodedValue = null;
        if (jsonObject.get(paramName) != null && !jsonObject.get(paramName).isJsonNull()) {
            decodedValue = jsonObject.getAsJsonPrimitive(paramName).getAsString();
            if (!decodedValue.isEmpty()) {
                decodedValue = aesCipher.decryptHex(decodedValue);
            }
        }
        return decodedValue;
    }

    protected abstract List<Map<String, Object>> buildParameters(JsonArray array, AesCipher aesCipher) throws Exception;

    protected abstract void onSendSuccess(JsonArray array);

    protected abstract void onSendFailure(JsonArray array);

    protected abstract String describeLog(JsonObject jsonObject) throws Exception;

    /**
     * Puts an empty string for an empty value or one over 10240 bytes in the platform default
     * encoding; otherwise it parses the value as a JSON object into a map and throws on invalid
     * JSON.
     */
    protected void putJsonParam(Map<String, Object> params, String paramValue, String paramName) throws JsonParseException, JsonMappingException, IOException {
        if (paramValue.isEmpty() || 10240 < paramValue.getBytes().length) {
            params.put(paramName, "");
        } else {
            params.put(paramName, new ObjectMapper().readValue(paramValue, new TypeReference<HashMap<String, Object>>() {
            }));
        }
    }

    /**
     * Label used in the start and end log messages of sendLogs.
     */
    private String displayName() {
        return Labels.getLogName(type());
    }

    /**
     * "1" counts as success because handleSendResult has already run onSendFailure for such a
     * batch before emit sees the code.
     */
    private boolean isSuccessCode(String returnCode) {
        return "0".equals(returnCode) || "1".equals(returnCode);
    }

    /**
     * Exceptions from the subclass hook are reported instead of propagated, so they cannot alter
     * the code that handleSendResult returns.
     */
    private boolean trySuccessHandling(JsonArray logs) {
        try {
            onSendSuccess(logs);
            return true;
        } catch (Exception ex) {
            reportError(logs, ex);
            return false;
        }
    }

    /**
     * Wraps onSendFailure the same way, so a failing hook still leaves the "1" code in place.
     */
    private boolean tryFailureHandling(JsonArray logs) {
        try {
            onSendFailure(logs);
            return true;
        } catch (Exception ex) {
            reportError(logs, ex);
            return false;
        }
    }

    /**
     * Returns the config from the last applyConfig, or null before the first one.
     */
    public AppConfig getConfig() {
        return typeConfig;
    }

}
