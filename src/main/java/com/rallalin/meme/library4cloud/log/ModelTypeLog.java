/*
 * Log record that adds a ciphered model type to the common device and log fields.
 */
package com.rallalin.meme.library4cloud.log;

import com.google.gson.annotations.SerializedName;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

public class ModelTypeLog extends Library4CloudLog {
    @SerializedName("model_type")
    private String modelType;

    public ModelTypeLog(
            String osVersion,
            String macAddress,
            String deviceUuid,
            String deviceFwVersion,
            String deviceHwVersion,
            String logData,
            String modelType,
            String id,
            String encryptKey) throws UnsupportedEncodingException, GeneralSecurityException {
        super(osVersion, macAddress, deviceUuid, deviceFwVersion, deviceHwVersion, logData, id, encryptKey);
        // Runs after super so the parent's cipher, built from the same key, already exists;
        // modelType always goes to encryptHex, with no null branch like the optional device fields
        // have.
        this.modelType = getEncryptor().encryptHex(modelType);
    }
}
