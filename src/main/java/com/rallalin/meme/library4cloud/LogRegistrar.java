/*
 * Accepts JSON log requests from the app, checks them and hands them to Puree, which was set up by
 * initialize to send each ModelTypeLog through a MemeLogOutput. initialize must run first: it
 * stores the context, user id and key in static fields that registerLog copies into every log.
 * registerLog returns a bolts Task built as a three-step chain: validate and send, map unexpected
 * errors to system_error, then log the outcome and elapsed time. Callers see either a result with
 * status "0" or a Library4CloudException whose code is invalid_param, uninitialized_error or
 * system_error.
 */
package com.rallalin.meme.library4cloud;

import android.content.Context;

import bolts.Continuation;
import bolts.Task;

import com.cookpad.puree.Puree;
import com.cookpad.puree.PureeConfiguration;
import com.cookpad.puree.PureeFilter;
import com.google.gson.JsonObject;
import com.rallalin.meme.library4cloud.internal.Logger;
import com.rallalin.meme.library4cloud.common.exception.Library4CloudException;
import com.rallalin.meme.library4cloud.common.util.ParameterFormatter;
import com.rallalin.meme.library4cloud.common.util.Stopwatch;
import com.rallalin.meme.library4cloud.config.AppConfig;
import com.rallalin.meme.library4cloud.log.ModelTypeLog;
import com.rallalin.meme.library4cloud.puree.output.MemeLogOutput;
import com.rallalin.meme.library4cloud.request.AppCalculationDataRequest;
import com.rallalin.meme.library4cloud.request.Library4CloudRequest;
import com.rallalin.meme.library4cloud.request.MEMEJsonLogRequest;
import com.rallalin.meme.library4cloud.request.MEMEJsonLogResult;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MEME CLOUDへのログデータ登録を集約するクラス
 */
public final class LogRegistrar {

    /**
     * Holds the application context, not the one passed in; null until initialize runs, which is
     * what getContext returns before then.
     */
    private static Context context;
    /**
     * Written only by initialize, after Puree is configured, so a true value means Puree.send can
     * be called.
     */
    private static boolean initialized = false;
    private static String userId = null;
    private static String aesKey = null;
    /**
     * Byte limit for the maxBody branch of validateJson; registerLog never takes that branch.
     */
    private static long maxBodyBytes = 0;

    /**
     * A null error counts as success, e.g. "処理結果: 成功, 処理時間: 12ms".
     */
    private static String formatResultLog(Exception error, Stopwatch stopwatch) {
        return String.format(
                "処理結果: %s, 処理時間: %dms",
                error == null ? "成功" : "失敗",
                stopwatch.getElapsedMillis());
    }

    /**
     * Sets up the library for the app: logs are encrypted with the config's aes_key, stamped with
     * their creation time (epoch ms) and sent through a MemeLogOutput that holds the config.
     */
    public static synchronized void initialize(Context context, String userId, AppConfig appConfig) {
        // Keeping the application context in a static field avoids holding on to a short-lived
        // Activity.
        LogRegistrar.context = context.getApplicationContext();
        LogRegistrar.userId = userId;
        LogRegistrar.aesKey = appConfig.getAesKey();
        MemeLogOutput output = new MemeLogOutput();
        output.applyConfig(appConfig);
        Puree.initialize(new PureeConfiguration(LogRegistrar.context).register(ModelTypeLog.class,
                output.withFilters(new PureeFilter() {
                    @Override
                    public JsonObject apply(JsonObject log) {
                        log.addProperty("created_at", System.currentTimeMillis());
                        return log;
                    }
                })));
        initialized = true;
    }

    /**
     * Runs the work inside a continuation, so anything it throws becomes a faulted task rather
     * than an exception out of registerLog.
     */
    public static Task<MEMEJsonLogResult> registerLog(final MEMEJsonLogRequest request) {
        final Stopwatch stopwatch = new Stopwatch();
        return Task.<Void>forResult(null).onSuccessTask(new Continuation<Void, Task<MEMEJsonLogResult>>() {
            @Override
            public Task<MEMEJsonLogResult> then(Task<Void> task) throws Exception {
                Logger.debug(ParameterFormatter.format(request));
                // Validation runs before the initialize check, so a bad request reports
                // invalid_param even before initialize has been called.
                Map<String, String> invalidProperties = validateLogData(request);
                if (invalidProperties.size() > 0) {
                    return Task.forError(buildInvalidParam(invalidProperties));
                }

                if (!isInitialized()) {
                    return Task.forError(uninitializedError());
                }

                String modelType = Integer.toString(request.getModelType());
                ModelTypeLog modelTypeLog = new ModelTypeLog(request.getOsVersion(),
                        request.getMacAddress(), request.getDeviceUuid(), request.getDeviceFwVersion(),
                        request.getDeviceHwVersion(), request.getJsonLog(), modelType, userId,
                        aesKey);
                // No step here waits for the output to upload the log; the success result below
                // only means the log was handed to Puree.
                Puree.send(modelTypeLog);

                MEMEJsonLogResult result = new MEMEJsonLogResult();
                result.setStatus("0");
                return Task.forResult(result);
            }
        }).continueWithTask(new Continuation<MEMEJsonLogResult, Task<MEMEJsonLogResult>>() {
            @Override
            public Task<MEMEJsonLogResult> then(Task<MEMEJsonLogResult> task) throws Exception {
                // Library4CloudExceptions from the first step pass through unchanged; any other
                // error is logged and replaced by system_error, so callers only ever see the
                // library's codes.
                if (task.getError() != null && !(task.getError() instanceof Library4CloudException)) {
                    Logger.error("スタンダードモードログのL4C登録処理でエラーが発生しました。", task.getError());
                    return Task.forError(systemError());
                }
                return task;
            }
        }).continueWithTask(new Continuation<MEMEJsonLogResult, Task<MEMEJsonLogResult>>() {
            @Override
            public Task<MEMEJsonLogResult> then(Task<MEMEJsonLogResult> task) throws Exception {
                // Runs on success and failure alike; the stopwatch started when registerLog was
                // called, so the time covers validation and the send.
                String resultLog = formatResultLog(task.getError(), stopwatch);
                Logger.info(String.format("スタンダードモードログのL4C登録処理を終了します。 %s", resultLog));
                return task;
            }
        });
    }

    public static Context getContext() {
        return context;
    }

    private static synchronized boolean isInitialized() {
        return initialized;
    }

    private static Library4CloudException uninitializedError() {
        return new Library4CloudException("uninitialized_error", "initializeメソッドを実行してください。");
    }

    /**
     * Collects every problem as field → message; an empty map means valid, and a null request
     * yields its single entry without further checks.
     */
    private static Map<String, String> validateLogData(MEMEJsonLogRequest request) {
        Map<String, String> errors = new HashMap<>();
        if (request == null) {
            errors.put("MEME JSON形式ログデータ送信リクエスト", "未設定です。");
        } else {
            checkDeviceVersions(request, errors);

            if (!reportMissing((request.getJsonLog()), "JSONログ", errors)) {
                // Before initialize the size limit is unknown, so both the size and JSON checks
                // are skipped and the request then fails with uninitialized_error instead.
                if (initialized) {
                    validateJson(request.getJsonLog(), "JSONログ",
                            MemeLogOutput.logSizeOf("memelog"), false, errors);
                }
            }
        }
        return errors;
    }

    private static void checkDeviceVersions(Library4CloudRequest request,
                                            Map<String, String> errors) {
        reportMissing(request.getOsVersion(), "OSバージョン", errors);
        // AppCalculationDataRequest needs only the OS version; other requests also need firmware
        // and hardware versions.
        if (!(request instanceof AppCalculationDataRequest)) {
            reportMissing(request.getDeviceFwVersion(), "デバイスFWバージョン", errors);
            reportMissing(request.getDeviceHwVersion(), "デバイスHWバージョン", errors);
        }
    }

    /**
     * Returns true when the value is null or empty, so callers can skip further checks on a
     * missing field.
     */
    private static boolean reportMissing(String value, String field, Map<String, String> errors) {
        if (value == null || value.isEmpty()) {
            errors.put(field, "未設定です。");
            return true;
        }
        return false;
    }

    private static boolean validateJson(String json, String field,
                                        int limitSize, boolean maxBody, Map<String, String> errors) {
        try {
            // Size is counted in UTF-8 bytes, not characters: 1000 "あ" is 3000 bytes. It is
            // checked before parsing, so an oversized malformed log reports only the size error.
            if ((initialized && !maxBody && json.getBytes("UTF-8").length > limitSize)
                    || (initialized && maxBody && json.getBytes("UTF-8").length > maxBodyBytes)) {
                errors.put(field, "サイズが上限を超えています。");
                return true;
            }
            // Requires a top-level object: "[1]" throws JSONException and is reported as 不正です。
            new JSONObject(json);
        } catch (JSONException e) {
            errors.put(field, "不正です。");
            return true;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported on Java, so this branch is not reached in practice.
            throw rethrow(e);
        }
        return false;
    }

    private static Library4CloudException buildInvalidParam(Map<String, String> errors) {
        // Joins "field:message" pairs with ", ", e.g. "OSバージョン:未設定です。, JSONログ:未設定です。"; HashMap
        // gives no fixed order for the pairs.
        StringBuffer error = new StringBuffer();
        for (String field : errors.keySet()) {
            if (error.length() > 0) {
                error.append(", ");
            }
            error.append(String.format("%s:%s", field, errors.get(field)));
        }
        return new Library4CloudException("invalid_param", error.toString());
    }

    private static Library4CloudException systemError() {
        return new Library4CloudException("system_error", "システムエラーが発生しました。");
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original checked exception is thrown as is; the
        // RuntimeException return type only lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }
}
