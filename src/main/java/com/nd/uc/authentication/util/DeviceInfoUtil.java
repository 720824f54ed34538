/*
 * Produces a stable device identifier. getDeviceId tries a preference cache first, then
 * DeviceInfo's id, ANDROID_ID, the MAC address, and finally a random UUID kept in an app file. It
 * stores the first non-empty result back in the preferences so later calls stop at the first step.
 * getCachedDeviceId adds a hash-derived one-character prefix via prefixedCode and holds the result
 * in memory for the process lifetime.
 */
package com.nd.uc.authentication.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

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

    private static String deviceId;

    /**
     * Synchronized so two callers cannot both create the file with different UUIDs; any I/O error
     * yields null.
     */
    private synchronized static String getFileDeviceId(Context context) {
        // 设备本地持有的一个随机字符串一经产生将一直伴随着它
        String uuid = null;
        File installFile = new File(context.getFilesDir(), "UC_DEVICE_ID");
        try {
            if (!installFile.exists()) {
                writeUuidFile(installFile);
            }
            // Read back even right after writing, so the value returned is always what is on disk.
            uuid = readFile(installFile);
        } catch (Exception e) {
            Log2.debug("DeviceInfoUtil", "" + e.getMessage());
        }
        return uuid;
    }

    /**
     * 读取文件中uuid
     */
    private static String readFile(File file) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        // Reads the whole file and decodes it with the default charset, matching the getBytes call
        // in writeUuidFile.
        byte[] bytes = new byte[(int) raf.length()];
        raf.readFully(bytes);
        raf.close();
        return new String(bytes);
    }

    /**
     * 写入uuid到文件中
     */
    private static void writeUuidFile(File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        String uuid = UUID.randomUUID().toString();
        out.write(uuid.getBytes());
        out.close();
    }

    /**
     * 依次从缓存、IMEI、ANDROID_ID、MAC地址、本地文件获取设备Id，获取到后写入缓存
     */
    public static String getDeviceId(Context context) {
        String uuid = DeviceInfo.getPreferences(context).getString("UC_DEVICE_ID", "");
        if (!StringUtils.isEmpty(uuid)) {
            return uuid;
        }
        uuid = DeviceInfo.getDeviceId(context);
        if (StringUtils.isEmpty(uuid)) {
            uuid = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (StringUtils.isEmpty(uuid)) {
            uuid = DeviceInfo.getMacAddress();
        }
        if (StringUtils.isEmpty(uuid)) {
            uuid = DeviceInfoUtil.getFileDeviceId(context);
        }
        // Only a non-empty id is cached, so a device with no id source retries the whole chain on
        // the next call.
        if (!StringUtils.isEmpty(uuid)) {
            DeviceInfo.getPreferences(context).saveString("UC_DEVICE_ID", uuid);
        }
        return uuid;
    }

    public static String prefixedCode(String deviceId) {
        String md5Str = "";
        String prefix = "";
        if (!TextUtils.isEmpty(deviceId)) {
            // The prefix is the third character of the Base64 of the MD5 hex string. An empty id
            // gets no prefix, so the result is just "a".
            md5Str = UCUtil.signMd5(deviceId);
            String md5Base64 = Base64.encodeToString(md5Str.getBytes(), Base64.NO_WRAP);
            if (!TextUtils.isEmpty(md5Base64) && md5Base64.length() > 2) {
                prefix = String.valueOf(md5Base64.charAt(2));
            }
        }
        return prefix + "a" + deviceId;
    }

    public static String getCachedDeviceId() {
        // Computed once on first use and held for the process lifetime; AppContext must already be
        // initialised.
        if (deviceId == null) {
            Context context = AppContext.getContext();
            deviceId = prefixedCode(DeviceInfoUtil.getDeviceId(context));
        }
        return deviceId;
    }

}
