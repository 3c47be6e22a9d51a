/*
 * Holds process-wide state in static fields: authorization flags, the connected device's identity
 * and version data, the unscrambling key, calibration status and the logging switch. Setters for
 * the authorization and identity fields are synchronized, while the version, model and calibration
 * accessors are not. The connected BluetoothDevice and a DeviceInfo snapshot are stored as Gson
 * JSON in the "MEMELib" SharedPreferences file through PrefsStore, one entry per class. reset puts
 * fwVersion back to "0", and loadDeviceInfo restores a saved snapshot only when fwVersion is "0".
 */
package com.velnotor.meme;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

final class MemeState {
    // Global variables for general use
    private static boolean authenticated = false;
    private static String deviceName = "";
    private static String deviceAddress = "";
    private static String pairingKey = "";
    private static String deviceId = "";
    private static String deviceSerial = "";
    private static String deviceModelName = "";
    private static boolean appAuthorized = false;
    private static boolean sdkAuthorized = false;
    /**
     * Built on the first getKey call and reused afterwards.
     */
    private static Byte[] keyBytes;
    private static String deviceTag = "";
    private static String deviceCode = "";
    /**
     * "0" also marks the version as not yet known, which is what loadDeviceInfo tests before
     * restoring saved values.
     */
    private static String fwVersion = "0";
    private static int hwVersion = 0;
    /**
     * These two are package-visible, so other classes may write them directly as well as through
     * their setters.
     */
    static boolean verboseMode = false;
    static boolean firmwareUpdateNeeded = false;

    private static int modelNo = 0;
    private static int subCategory = 0;
    private static MemeCalibStatus calibStatus = MemeCalibStatus.CALIB_NOT_FINISHED;

    private static MemeStdDataAverage stdDataAverage = null;
    private static boolean calibrating = false;
    private static boolean loggingEnabled = true;

    // Check on the flags of authorization
    static synchronized boolean isAuthenticated() {
        // Only logs which conditions fail, and the result is the separate authenticated flag.
        // Example: with the app authorized but not the SDK, this logs the SDK failure and returns
        // whatever setAuthenticated last stored.
        if (!authenticated) {
            if (!appAuthorized) {
                MemeLog.logDebug("Application Authentication Failed");
            }

            if (!sdkAuthorized) {
                MemeLog.logDebug("SDK Authentication Failed");
            }

            if (firmwareUpdateNeeded) {
                MemeLog.logDebug("FW Needs Update");
            }
        }
        return authenticated;
    }

    static synchronized MemeStatus getAuthStatus() {
        // Checks in a fixed order and reports only the first failure. If neither the app nor the
        // SDK is authorized, the result is MEME_ERROR_APP_AUTH.
        if (!appAuthorized) {
            return MemeStatus.MEME_ERROR_APP_AUTH;
        } else if (!sdkAuthorized) {
            return MemeStatus.MEME_ERROR_SDK_AUTH;
        } else if (firmwareUpdateNeeded) {
            return MemeStatus.MEME_ERROR_FW_CHECK;
        } else {
            return MemeStatus.MEME_OK;
        }
    }

    // Generate a key for deobfuscation
    static synchronized Byte[] getKey() {
        // synchronized, so concurrent first calls build the array only once.
        if (keyBytes == null) {
            // placeholder key bytes
            int[] key = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            int offset = 0;
            List<Byte> converted = new ArrayList<>();

            // Each entry is shifted by offset and masked to 0..255, and index 3 of the big-endian
            // buffer is its low byte. Example: 0x1A5 masks to 0xA5 and is stored as (byte)0xA5 =
            // -91.
            for (int k : key) {
                // Generate an integer
                int tmp = k + offset;
                // Use the last part only
                tmp = tmp & 0xFF;
                // Convert the integer into a byte array
                byte[] bytes = ByteBuffer.allocate(4).putInt(tmp).array();
                // Use the last part only
                converted.add(bytes[3]);
            }

            // Holds one element per key entry, and MemePacket uses this length to bound how many
            // bytes it unscrambles.
            keyBytes = converted.toArray(new Byte[converted.size()]);
        }

        return keyBytes;
    }

    static String getDeviceName() {
        return deviceName;
    }

    static synchronized void setDeviceName(String deviceName) {
        MemeState.deviceName = deviceName;
    }

    static String getDeviceAddress() {
        return deviceAddress;
    }

    static synchronized void setDeviceAddress(String deviceAddress) {
        MemeState.deviceAddress = deviceAddress;
    }

    static String getDeviceId() {
        return deviceId;
    }

    static synchronized void setDeviceId(String deviceId) {
        MemeState.deviceId = deviceId;
    }

    static String getDeviceSerial() {
        return deviceSerial;
    }

    static synchronized void setDeviceSerial(String deviceSerial) {
        MemeState.deviceSerial = deviceSerial;
    }

    static synchronized void setAppAuthorized(boolean appAuthorized) {
        MemeState.appAuthorized = appAuthorized;
    }

    static synchronized void setSdkAuthorized(boolean sdkAuthorized) {
        MemeState.sdkAuthorized = sdkAuthorized;
    }

    static synchronized void setAuthenticated(boolean authenticated) {
        MemeState.authenticated = authenticated;
    }

    static String getFwVersion() {
        return fwVersion;
    }

    static void setFwVersion(String fwVersion) {
        MemeState.fwVersion = fwVersion;
    }

    static int getHwVersion() {
        return hwVersion;
    }

    static void setHwVersion(int hwVersion) {
        MemeState.hwVersion = hwVersion;
    }

    static void setVerboseMode(boolean verboseMode) {
        MemeState.verboseMode = verboseMode;
    }

    static boolean isFirmwareUpdateNeeded() {
        return firmwareUpdateNeeded;
    }

    static void setFirmwareUpdateNeeded(boolean firmwareUpdateNeeded) {
        MemeState.firmwareUpdateNeeded = firmwareUpdateNeeded;
    }

    static int getModelNo() {
        return modelNo;
    }

    static void setModelNo(int modelNo) {
        MemeState.modelNo = modelNo;
    }

    static MemeCalibStatus getCalibStatus() {
        return calibStatus;
    }

    static void setCalibStatus(MemeCalibStatus calibStatus) {
        MemeState.calibStatus = calibStatus;
    }

    static int getSubCategory() {
        return subCategory;
    }

    static void setSubCategory(int subCategory) {
        MemeState.subCategory = subCategory;
    }

    static MemeStdDataAverage getStdDataAverage() {
        // Creates an instance lazily and keeps it until setStdDataAverage replaces it. Storing
        // null makes the next call create a new one.
        if (stdDataAverage == null) {
            stdDataAverage = new MemeStdDataAverage();
        }
        return stdDataAverage;
    }

    static void setStdDataAverage(MemeStdDataAverage stdDataAverage) {
        MemeState.stdDataAverage = stdDataAverage;
    }

    static String getDeviceCode() {
        return deviceCode;
    }

    static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    static void setLoggingEnabled(boolean loggingEnabled) {
        MemeState.loggingEnabled = loggingEnabled;
    }

    // Reset the variables
    static void reset() {
        setFwVersion("0");
        setHwVersion(0);
        setModelNo(0);
        setSubCategory(0);
        setCalibStatus(MemeCalibStatus.CALIB_NOT_FINISHED);
    }

    static boolean isAutoConnect(Context context) {
        // Mode 0 is Context.MODE_PRIVATE. PrefsStore keys begin with "class ", so they never clash
        // with "AutoConnect" in the same file.
        return context.getSharedPreferences("MEMELib", 0).getBoolean("AutoConnect", false);
    }

    static void setAutoConnect(Context context, boolean autoconnect) {
        // apply() writes asynchronously, unlike the commit() used by PrefsStore.
        context.getSharedPreferences("MEMELib", 0).edit().putBoolean("AutoConnect", autoconnect).apply();
    }

    static BluetoothDevice loadDevice(Context context) {
        // Only the saved address is read back, since the saved AttributionSource holds a Binder
        // token that Gson cannot create; the adapter gives the device for that address.
        JsonObject saved = new Gson().fromJson(PrefsStore.getString(context, BluetoothDevice.class.toString()), JsonObject.class);
        // getRemoteDevice needs a valid Bluetooth address string and otherwise throws
        // IllegalArgumentException.
        return saved == null ? null
                : BleUtils.getBluetoothManager(context).getAdapter().getRemoteDevice(saved.get("mAddress").getAsString());
    }

    // Save BluetoothDevice information locally
    static void saveDevice(Context context, BluetoothDevice device) {
        // The runtime class of a BluetoothDevice is BluetoothDevice itself, so this key equals the
        // one loadDevice and clearDevice build from BluetoothDevice.class.
        PrefsStore.saveObject(context, device);
    }

    static void clearDevice(Context context) {
        PrefsStore.removeObject(context, BluetoothDevice.class);
    }

    static void saveDeviceInfo(Context context) {
        // Snapshots the current static values, and PrefsStore's commit() writes them synchronously
        // before this returns.
        DeviceInfo device = new DeviceInfo(getFwVersion(), getHwVersion(), getModelNo(), getSubCategory(), getCalibStatus());
        PrefsStore.saveObject(context, device);

        MemeLog.logDebug("Save FW Version : " + device.getFwVersion());
        MemeLog.logDebug("Save HW Version : " + device.getHwVersion());
        MemeLog.logDebug("Save Model No : " + device.getModelNo());
        MemeLog.logDebug("Save Sub category : " + device.getSubCategory());
        MemeLog.logDebug("Save Calibration status : " + device.getCalibStatus());
    }

    static void loadDeviceInfo(Context context) {
        DeviceInfo device = PrefsStore.loadObject(context, DeviceInfo.class);

        if (device != null) {
            // only set parameters when they have not changed already
            if (getFwVersion().equals("0")) {
                setFwVersion(device.getFwVersion());
                setHwVersion(device.getHwVersion());
                setModelNo(device.getModelNo());
                setSubCategory(device.getSubCategory());
                setCalibStatus(device.getCalibStatus());

                MemeLog.logDebug("Load FW Version : " + device.getFwVersion());
                MemeLog.logDebug("Load HW Version : " + device.getHwVersion());
                MemeLog.logDebug("Load Model No : " + device.getModelNo());
                MemeLog.logDebug("Load Sub category : " + device.getSubCategory());
                MemeLog.logDebug("Load Calibration status : " + device.getCalibStatus());
            }

        }
    }

    static void clearDeviceInfo(Context context) {
        PrefsStore.removeObject(context, DeviceInfo.class);
    }

    /**
     * Gson stores these private fields under their Java names, so renaming one leaves earlier
     * saved JSON without that value.
     */
    static class DeviceInfo {
        private String fwVersion = "0";
        private int hwVersion = 0;
        private int modelNo = 0;
        private int subCategory = 0;
        private MemeCalibStatus calibStatus = MemeCalibStatus.CALIB_NOT_FINISHED;

        DeviceInfo(String fwVersion, int hwVersion, int modelNo, int subCategory, MemeCalibStatus calibStatus){
            this.fwVersion = fwVersion;
            this.hwVersion = hwVersion;
            this.modelNo = modelNo;
            this.subCategory = subCategory;
            this.calibStatus = calibStatus;
        }

        public String getFwVersion() {
            return fwVersion;
        }

        public int getHwVersion() {
            return hwVersion;
        }

        public int getModelNo() {
            return modelNo;
        }

        public int getSubCategory() {
            return subCategory;
        }

        public MemeCalibStatus getCalibStatus() {
            return calibStatus;
        }
    }

    static class PrefsStore {
        public static SharedPreferences getPrefs(Context context) {
            return context.getSharedPreferences("MEMELib", 0);
        }

        public static SharedPreferences.Editor getEditor(Context context) {
            return getPrefs(context).edit();
        }

        public static void saveObject(Context context, Object object) {
            // Key is Class.toString(), e.g. "class com.velnotor.meme.MemeState$DeviceInfo". There
            // is one slot per class, and renaming or moving the class orphans saved data.
            String key = object.getClass().toString();
            putObject(context, key, object);
        }

        public static <T> T loadObject(Context context, Class<T> clazz) {
            String key = clazz.toString();
            String json = getString(context, key);
            return new Gson().fromJson(json, clazz);
        }

        public static void removeObject(Context context, Class clazz) {
            String key = clazz.toString();
            removeKey(context, key);
        }

        private static void putObject(Context context, String key, Object obj) {
            final SharedPreferences.Editor editor = getEditor(context);
            putObjectInEditor(editor, key, obj);
            // commit() writes synchronously, so the entry is on disk when this returns.
            editor.commit();
        }

        private static void putObjectInEditor(SharedPreferences.Editor editor, String key, Object obj) {
            editor.putString(key, toJson(obj));
        }

        private static String toJson(Object obj) {
            return new Gson().toJson(obj);
        }

        private static String getString(Context context, String key) {
            return getPrefs(context).getString(key, "");
        }

        private static void removeKey(Context context, String key) {
            final SharedPreferences.Editor editor = getEditor(context);
            // Removes only the entry for one class, leaving other classes' entries and AutoConnect
            // in place.
            editor.remove(key);
            editor.commit();
        }
    }
}
