/*
 * Static helpers for the BLE side of the library: feature checks, picking out connected or
 * advertising devices whose name and service UUID fit the expected pattern, byte and hex
 * conversions, checksums, and reflective access to the app's Activity. isMemeAdvertisement
 * combines two checks. One is isMemeUuidMatch, which cuts 16 bytes from the scan record with
 * copyRange, reverses them and hex-encodes them with bytesToHex. The other is isPrimaryMemeName,
 * which builds on matchesMemeName. The class keeps no state. getCurrentActivity and getAnyActivity
 * read hidden ActivityThread fields on every call, and runOnUiThread depends on getAnyActivity.
 */
package com.velnotor.meme;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.ArrayMap;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BleUtils {
    static boolean hasBle(Context context){
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    static void requireBle(Context context){
        if(!hasBle(context)){
            throw new RuntimeException("BLE Not Supported.");
        }
    }

    static void checkInitialized(MemeLib memeLib){
        if(memeLib == null){
            throw new RuntimeException("Not initialized.");
        }
    }

    static BluetoothManager getBluetoothManager(Context context){
        return (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    static List<BluetoothDevice> getConnectedMemeDevices(BluetoothManager btManager){
        List<BluetoothDevice> memeDevices = new ArrayList<>();

        // Lists the devices the system has GATT connections to, then keeps only those whose name
        // passes matchesMemeName, so unnamed devices are dropped.
        List<BluetoothDevice> connectedDevices = btManager.getConnectedDevices(BluetoothProfile.GATT);

        for(BluetoothDevice device : connectedDevices){
            if(matchesMemeName(device.getName())) {
                memeDevices.add(device);
            }
        }

        return memeDevices;
    }

    static boolean isMemeAdvertisement(BluetoothDevice device, byte[] scanRecord){
        // Both the advertised UUID and the name must match, and isPrimaryMemeName also requires
        // the fifth character to be '0'. A name that matchesMemeName accepts can still be rejected
        // here.
        return isMemeUuidMatch(scanRecord) && isPrimaryMemeName(device.getName());
    }

    static boolean isMemeUuidMatch(byte[] scanRecord){
        // The UUID is compared as 32 hex digits, so the dashes are stripped to match the shape
        // bytesToHex produces.
        String serviceUuid = "d6f25bd1-5b54-4360-96d8-7aa62e04c7ef".replaceAll("-", "");
        String extracted = "";

        final int offset = 5;

        try {
            // copyRange clamps the range, so a record shorter than 21 bytes yields fewer than 16
            // bytes and a string that cannot match. A null record makes bytesToHex throw, and the
            // catch turns that into false.
            byte[] data = copyRange(scanRecord, offset, offset + 16);
            // 128-bit UUIDs in BLE advertising data are sent least significant byte first, so the
            // bytes are reversed to get the written order.
            reverseInPlace(data);
            extracted = bytesToHex(data);

            return serviceUuid.equalsIgnoreCase(extracted);
        }catch(Exception ignored){}

        return false;
    }

    static boolean matchesMemeName(String name){
        // A device without a name is no match. Because the pattern is anchored with ^ and $,
        // find() only succeeds on a whole-name match.
        if(name == null){
            return false;
        }
        // Example: "ABC-0F12" matches, since after the dash come 0, F and 12. "ABC-2F12" fails on
        // the 2, and "abc-0f12" fails on the lowercase f.
        Pattern pattern = Pattern.compile("^.*-(0|1)[0-9A-F][0-9A-F]{2}$");
        Matcher matcher = pattern.matcher(name);

        return matcher.find();
    }

    static boolean isPrimaryMemeName(String name){
        if(!matchesMemeName(name)){
            return false;
        }

        // Reads the fifth character. For a name shaped like "ABC-0F12" that is the 0 or 1 right
        // after the dash, and only 0 counts.
        return "0".equals(name.substring(4, 5));
    }

    static String bytesToHex(byte[] data){
        // Each byte becomes two uppercase digits, high nibble first: {0x0A, (byte)0xFF} gives
        // "0AFF".
        char[] hexChars = "0123456789ABCDEF".toCharArray();
        char[] cs = new char[data.length * 2];

        for(int i = 0; i < data.length; i++){
            // Masking turns a negative byte such as -1 into 255, so x >>> 4 stays within 0..15.
            int x = data[i] & 0xFF;
            cs[i * 2] = hexChars[x >>> 4];
            cs[i * 2 + 1] = hexChars[x & 0x0F];
        }

        return new String(cs);
    }

    /**
     * Reads the bytes as an unsigned big-endian number: {0x01, 0x02} gives 0x0102 = 258. With more
     * than four bytes, the earliest ones shift out of the int.
     */
    static int bytesToIntBE(byte... bytes) {
        int e = 0;
        for (int i = 0; i < bytes.length; i++) {
            e = (e << 8) + (bytes[i] & 0xFF);
        }
        return e;
    }

    static int bytesToShortBE(byte... bytes){
        int e = 0;
        for (int i = 0; i < bytes.length; i++) {
            e = (e << 8) + (bytes[i] & 0xFF);
        }
        // The cast to short sign-extends bit 15, so {(byte)0xFF, (byte)0xFE} gives -2 rather than
        // 65534. Only the last two bytes affect the result.
        return (short)e;
    }

    static int combineNibbles(byte nibbleHi, byte nibbleLo) {
        // Only the low nibble is masked. With hi 3 and lo 5 the result is 0x35 = 53, narrowed to
        // short and widened back to int.
        return ((short) ((nibbleHi << 4) | (nibbleLo & 0xf)));
    }

    /**
     * Uses the same big-endian fold as bytesToIntBE but in a long, so up to eight bytes fit.
     */
    static long bytesToLong(byte... s) {
        long l = 0;
        for (int i = 0; i < s.length; i++) {
            l = (l << 8) + (s[i] & 0xff);
        }
        return l;
    }

    static byte binaryStringToByte(String str) {
        // Parses base 2, then passes the decimal text to Byte.valueOf, which accepts only
        // -128..127. "01111111" gives 127, while "10000000" (128) throws NumberFormatException.
        return Byte.valueOf(Integer.parseInt(str, 2) + "");
    }

    static byte[] copyRange(byte[] data, int start, int end){
        if(data == null){
            return null;
        }

        if(start < 0){
            start = 0;
        }

        if(end > data.length){
            end = data.length;
        }

        // After clamping, a positive len means 0 <= start < end <= data.length, so arraycopy stays
        // in bounds. Example: 10 bytes with start 5 and end 21 gives end 10 and len 5.
        int len = end - start;

        if(len <= 0){
            return new byte[]{};
        }

        byte[] range = new byte[len];

        System.arraycopy(data, start, range, 0, range.length);

        return range;
    }

    /**
     * Mutates the passed array and ignores null. Swaps from both ends inward, so an odd-length
     * array keeps its middle byte in place.
     */
    static void reverseInPlace(byte[] data){
        if(data == null){
            return;
        }

        for(int head = 0, tail = data.length - 1; tail > head; head++, tail--){
            byte swap = data[tail];
            data[tail] = data[head];
            data[head] = swap;
        }
    }

    /**
     * Compares against the dashed form without regard to case, so a form without dashes does not
     * match.
     */
    static boolean isMemeServiceUuid(String uuid){
        return "d6f25bd1-5b54-4360-96d8-7aa62e04c7ef".equalsIgnoreCase(uuid);
    }

    static boolean isMemeNotifyUuid(String uuid){
        return "d6f25bd4-5b54-4360-96d8-7aa62e04c7ef".equalsIgnoreCase(uuid);
    }

    static UUID getCommandUuid(){
        return UUID.fromString("d6f25bd2-5b54-4360-96d8-7aa62e04c7ef");
    }

    static UUID getNotifyUuid(){
        return UUID.fromString("d6f25bd4-5b54-4360-96d8-7aa62e04c7ef");
    }

    /**
     * Adds signed bytes from index 2 through the last element and keeps the low eight bits, which
     * equal those of an unsigned sum. Example: {0, 0, 0x10, 0x20} gives 0x30. Unlike
     * MemePacket.computeChecksum, this sum includes the final element.
     */
    static byte computeChecksum(byte[] data) {
        long sum = 0;
        for (int i = 2; i < data.length; i++) {
            sum += data[i];
        }
        return (byte)(sum & 0x000000FF);
    }

    static String formatTimestamp(Timestamp time){
        // Creates a new SimpleDateFormat per call, since that class is not thread-safe. The
        // English locale fixes the day and month names, and UTC makes Z print +0000.
        SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(time);
    }

    static boolean hasActivity(){
        // Both checks run the full reflective lookup each time, so two calls can disagree.
        return getCurrentActivity() != null;
    }

    static boolean noActivity(){
        return getCurrentActivity() == null;
    }

    static void runOnUiThread(Runnable block){
        // Needs at least one activity record. getAnyActivity returns null when there is none or
        // reflection fails, and calling runOnUiThread on null throws NullPointerException.
        getAnyActivity().runOnUiThread(block);
    }

    // Returns the first activity that is not paused, read via reflection from ActivityThread
    static Activity getCurrentActivity() {
        try {
            // Reads ActivityThread's private mActivities map and each record's private paused and
            // activity fields. A missing class, method or field throws, and the catch logs it
            // before null is returned.
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            ArrayMap activities = (ArrayMap) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);

                // Returns the first unpaused record in the map's iteration order. If all records
                // are paused, null is returned.
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    static Activity getAnyActivity(){
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            ArrayMap activities = (ArrayMap) activitiesField.get(activityThread);
            // The loop body always returns, so only the first record is read, paused or not. An
            // empty map gives null.
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field activityField = activityRecordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                return (Activity) activityField.get(activityRecord);
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    static String dumpFields(Object obj){
        StringBuilder buf = new StringBuilder();

        // getDeclaredFields lists fields declared by the runtime class itself, static ones
        // included, but not inherited ones.
        Field[] fields = obj.getClass().getDeclaredFields();

        buf.append("\n");

        for(Field field : fields){
            try {
                buf.append(field.getName()).append("=");

                Object val = field.get(obj);

                if (val != null) {
                    Class type = val.getClass();

                    // Array elements go through java.lang.reflect.Array, which boxes primitives,
                    // so an int[] {1, 2} prints as [1, 2].
                    if (type.isArray()) {
                        int len = Array.getLength(val);

                        buf.append("[");

                        StringBuilder sb = new StringBuilder();

                        for (int i = 0; i < len; i++) {
                            if (sb.length() != 0) {
                                sb.append(", ");
                            }

                            sb.append(Array.get(val, i));
                        }

                        buf.append(sb);

                        buf.append("]");
                    } else {
                        buf.append(val);
                    }
                } else {
                    buf.append("null");
                }

                // Every field, the last one included, is followed by ", ", and the whole text sits
                // between two newlines.
                buf.append(", ");
            }catch(IllegalAccessException e){
                e.printStackTrace();
            }
        }

        buf.append("\n");

        return buf.toString();
    }
}
