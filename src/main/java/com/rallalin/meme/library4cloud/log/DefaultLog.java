/*
 * Concrete log type with no fields of its own; the constructor passes every argument straight to
 * the parent, which ciphers the values, so both checked exceptions come from there.
 */
package com.rallalin.meme.library4cloud.log;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

public class DefaultLog extends Library4CloudLog {
    public DefaultLog(
            String osVersion,
            String macAddress,
            String deviceUuid,
            String deviceFwVersion,
            String deviceHwVersion,
            String logData,
            String id,
            String encryptKey) throws UnsupportedEncodingException, GeneralSecurityException {
        super(osVersion, macAddress, deviceUuid, deviceFwVersion, deviceHwVersion, logData, id, encryptKey);
    }
}
