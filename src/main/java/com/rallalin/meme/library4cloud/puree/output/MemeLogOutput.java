/*
 * Turns buffered meme log entries into upload records for the memelog type. Each entry's log_data
 * field is AES-decrypted from hex. buildRecords parses that JSON into a map and wraps it with base
 * parameters under a data key, while buildParameters attaches the decrypted text through
 * putJsonParam without base parameters. Both add device parameters and a model_type value through
 * parent helpers. describeLog decrypts one entry to give a readable summary of its capture and
 * creation times.
 */
package com.rallalin.meme.library4cloud.puree.output;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rallalin.meme.library4cloud.crypto.AesCipher;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.codec.DecoderException;
import org.json.JSONException;
import org.json.JSONObject;

public class MemeLogOutput extends CloudLogSender {
    @Override
    public String type() {
        // Storage key under which LogBufferOutput inserts and selects these records.
        return "memelog";
    }

    @Override
    public String getFormatVersion() {
        return "0";
    }

    @Override
    public List<Map<String, Object>> buildRecords(String userId, String applicationId,
                                                  String applicationVersion,
                                                  String libraryVersion,
                                                  String cloudVersion,
                                                  JsonArray logDataArray,
                                                  String aesKey)
            throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException,
            InvalidAlgorithmParameterException, InvalidKeyException, DecoderException,
            JsonParseException, JsonMappingException, IOException {
        List<Map<String, Object>> dataList = new ArrayList<>();
        // One cipher per call, built from the given key, decrypts every entry in the batch.
        AesCipher cipher = new AesCipher(aesKey);
        for (JsonElement element : logDataArray) {
            Map<String, Object> params = buildBaseParams(userId, applicationId, applicationVersion, libraryVersion, cloudVersion);

            // The cast assumes every array element is a JSON object; any other element raises
            // ClassCastException.
            JsonObject logDataObject = (JsonObject) element;
            Map<String, Object> dataParam = buildDeviceParams(logDataObject, cipher);
            // ログデータはmapとして投入する。
            String logJsonStr = cipher.decryptHex(logDataObject.getAsJsonPrimitive("log_data").getAsString());
            ObjectMapper converter = new ObjectMapper();
            // Parses the decrypted text into a HashMap so the log is nested as a structured map
            // rather than a string; text that is not a JSON object makes readValue throw.
            Map logDataMap = converter.readValue(logJsonStr, new TypeReference<HashMap<String, Object>>(){});
            dataParam.put("json_log", logDataMap);
            // 機種区分を加える。
            putIntParam(logDataObject, dataParam, "model_type", cipher);
            params.put("data", dataParam);

            dataList.add(params);
        }
        return dataList;
    }

    @Override
    protected List<Map<String, Object>> buildParameters(JsonArray logDataArray, AesCipher cipher)
            throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException,
            InvalidAlgorithmParameterException, InvalidKeyException, DecoderException, IOException {
        List<Map<String, Object>> dataList = new ArrayList<>();

        for (JsonElement element : logDataArray) {
            JsonObject logDataObject = (JsonObject) element;
            // Unlike buildRecords, each list element here is the device map itself, with no base
            // parameters and no data wrapper.
            Map<String, Object> dataMap = buildDeviceParams(logDataObject, cipher);

            String jsonLog = cipher.decryptHex(logDataObject.getAsJsonPrimitive("log_data").getAsString());
            putJsonParam(dataMap, jsonLog, "json_log");
            // 機種区分を加える。
            putIntParam(logDataObject, dataMap, "model_type", cipher);
            dataList.add(dataMap);
        }

        return dataList;
    }

    /**
     * Nothing extra is done after a batch is sent or fails; both hooks are empty for this log
     * type.
     */
    @Override
    protected void onSendSuccess(JsonArray jsonLogs) {

    }

    @Override
    protected void onSendFailure(JsonArray jsonLogs) {

    }

    @Override
    protected String describeLog(JsonObject targetLog)
            throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException,
            InvalidAlgorithmParameterException, InvalidKeyException, DecoderException, JSONException {
        // Decrypts with the key from getConfig, because this method receives only the entry and no
        // key.
        String decryptedLog = new AesCipher(getConfig().getAesKey())
                .decryptHex(targetLog.getAsJsonPrimitive("log_data").getAsString());
        JSONObject logJson = new JSONObject(decryptedLog);
        // created_at is passed to new Date as epoch milliseconds; a missing capturedAt field makes
        // getString throw JSONException.
        long logCreatedAt = targetLog.getAsJsonPrimitive("created_at").getAsLong();
        String capturedAt = logJson.getString("capturedAt");
        return String.format("capturedAt = %s(作成日時 = %s)", capturedAt, new Date(logCreatedAt));
    }
}
