/*
 * Produces a stable device identifier and a prefixed encoding of it. getDeviceId prefers an id
 * already saved in preferences. Failing that, it tries the platform device id, ANDROID_ID, the MAC
 * address and finally a random UUID stored in a private file, and saves the first non-empty result
 * under UC_DEVICE_ID. getCachedDeviceId encodes that id once and keeps it in a static field for
 * the life of the process.
 */
package com.nd.smartcan.accountclient.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.nd.smartcan.accountclient.UcUtil;
import com.nd.smartcan.date.DeviceInfo;
import com.nd.smartcan.json.StringUtils;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.frame.init.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class DeviceInfoUtil {
    /**
     * Encoded id, null until the first getCachedDeviceId call fills it.
     */
    private static String deviceId;

    /**
     * Synchronized on the class so two callers cannot both find the file missing and write
     * different UUIDs; any I/O error is logged and null is returned.
     */
    private static synchronized String readOrCreateDeviceId(Context context) {
        String id = null;
        File uuidFile = new File(context.getFilesDir(), "UC_DEVICE_ID");
        try {
            // The UUID file is written only once, and later calls read the same value back.
            if (!uuidFile.exists()) {
                writeNewDeviceId(uuidFile);
            }
            id = readFile(uuidFile);
        } catch (Exception ex) {
            Log2.debug("DeviceInfoUtil",  ex.getMessage() + "");
        }
        return id;
    }

    private static String readFile(File file) throws IOException {
        final RandomAccessFile randomAccessFile = new RandomAccessFile(file,
                "r");
        // Reads the whole file into one array sized from its length.
        final byte[] bytes = new byte[(int) randomAccessFile.length()];
        randomAccessFile.readFully(bytes);
        randomAccessFile.close();
        // Decodes with the default charset, matching getBytes in writeNewDeviceId.
        return new String(bytes);
    }

    private static void writeNewDeviceId(File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

    public static String getDeviceId(Context context) {
        // 已保存的设备标识
        String id = DeviceInfo.getPreferences(context).getString("UC_DEVICE_ID", "");
        if (StringUtils.isEmpty(id)) {
            // DeviceId
            id = DeviceInfo.getDeviceId(context);
            if (StringUtils.isEmpty(id)) {
                // AndroidId
                id = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            }
            if (StringUtils.isEmpty(id)) {
                // Mac
                id = DeviceInfo.getMacAddress();
            }
            if (StringUtils.isEmpty(id)) {
                // readOrCreateDeviceId
                id = readOrCreateDeviceId(context);
            }
            // Nothing is saved when every source is empty, so the next call runs the whole chain
            // again.
            if (!StringUtils.isEmpty(id)) {
                DeviceInfo.getPreferences(context).saveString("UC_DEVICE_ID", id);
            }
        }
        return id;
    }

    /**
     * The prefix is the third character of the Base64 text of the input's MD5 hex string, and the
     * literal "a" always follows it; an empty or null input gets no prefix character.
     */
    public static String encodeDeviceId(String in) {
        String prefix = "";
        if (!TextUtils.isEmpty(in)) {
            String md5 = UcUtil.md5Hex(in);
            String md5Base64 = Base64.encodeToString(md5.getBytes(), Base64.NO_WRAP);
            if (!TextUtils.isEmpty(md5Base64) && md5Base64.length() > 2) {
                prefix = md5Base64.charAt(2) + "";
            }
        }
        return prefix + "a" + in;
    }

    public static String getCachedDeviceId() {
        // The value is cached even when getDeviceId returns null, because encodeDeviceId always
        // returns a non-null string.
        if (deviceId == null) {
            deviceId = encodeDeviceId(
                    DeviceInfoUtil.getDeviceId(AppContext.getContext()));
        }
        return deviceId;
    }
}
