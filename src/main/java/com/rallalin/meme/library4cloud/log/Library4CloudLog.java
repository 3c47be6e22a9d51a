/*
 * Holds one log record for the Puree logging library, storing each device and log value as the hex
 * ciphertext produced by an AesCipher built from the given key. Gson serializes the fields under
 * their snake_case JSON names, and subclasses reuse the same cipher through the getter to cipher
 * their extra fields.
 */
package com.rallalin.meme.library4cloud.log;

import com.cookpad.puree.PureeLog;
import com.google.gson.annotations.SerializedName;
import com.rallalin.meme.library4cloud.crypto.AesCipher;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import lombok.Getter;

public class Library4CloudLog implements PureeLog {
    @SerializedName("os_version")
    private String osVersion;

    @SerializedName("mac_address")
    private String macAddress;

    @SerializedName("device_uuid")
    private String deviceUuid;

    @SerializedName("device_fw_version")
    private String deviceFwVersion;

    @SerializedName("device_hw_version")
    private String deviceHwVersion;

    @SerializedName("log_data")
    private String logData;

    @SerializedName("id")
    private String logId;

    @Getter
    private AesCipher encryptor;

    public Library4CloudLog(
            String osVersion,
            String macAddress,
            String deviceUuid,
            String deviceFwVersion,
            String deviceHwVersion,
            String logData,
            String logId,
            String encryptKey) throws UnsupportedEncodingException, GeneralSecurityException {
        // The cipher must exist before any field is set, since every assignment below goes through
        // it.
        encryptor = new AesCipher(encryptKey);

        this.osVersion = encryptor.encryptHex(osVersion);

        // Only these four device fields are optional; a null leaves the field null rather than
        // ciphering it.
        if (macAddress != null) {
            this.macAddress = encryptor.encryptHex(macAddress);
        }
        if (deviceUuid != null) {
            this.deviceUuid = encryptor.encryptHex(deviceUuid);
        }
        if (deviceFwVersion != null) {
            this.deviceFwVersion = encryptor.encryptHex(deviceFwVersion);
        }
        if (deviceHwVersion != null) {
            this.deviceHwVersion = encryptor.encryptHex(deviceHwVersion);
        }
        this.logData = encryptor.encryptHex(logData);
        this.logId = encryptor.encryptHex(logId);
    }
}
