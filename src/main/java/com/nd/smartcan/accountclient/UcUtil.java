/*
 * Static helpers for the account client: a salted MD5 hex digest, the current process name read
 * from /proc, a user-agent style line sent as the uc-coll request header, random alphanumeric
 * strings and names for integer HTTP method codes. getUserAgent gathers the app label, version,
 * screen size, client info, cached device id and cached device name into one formatted line.
 * addUcCollHeader attaches that line to a request using the application context. Most failures
 * here are logged at debug level and become an empty string or null instead of an exception.
 */
package com.nd.smartcan.accountclient;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.nd.smartcan.accountclient.util.DeviceInfoUtil;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.storage.AppInfo;
import com.nd.smartcan.frame.init.AppContext;
import com.nd.smartcan.net.core.ClientResource;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Random;

/**
 * UC 工具类
 */
public final class UcUtil implements Serializable {

    /**
     * Shared by every randomString call and not seeded, so output differs between runs.
     */
    private static final Random random = new Random();

    /**
     * 生成MD5加密字串
     * @param data  带计算的数据
     * @return  加密后的字串
     */
    public static String md5Hex(String data) {
        // Builds the MD5 input as the data bytes, then four fixed bytes, then the salt bytes, and
        // returns the digest as 32 lowercase hex characters.
        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        byte salt[] = "SALT_PLACEHOLDER".getBytes();
        // getBytes() uses the platform default charset, so the digest of non-ASCII data depends on
        // that charset.
        byte dataBytes[] = data.getBytes();
        // The length must equal data + 4 + salt, in the fill order below. For example, 2 data
        // bytes and n salt bytes give a buffer of 6 + n.
        byte[] input = new byte[dataBytes.length + 4 + salt.length];
        int i = 0;
        for (byte b : dataBytes) {
            input[i] = b;
            ++i;
        }
        input[i++] = -93;
        input[i++] = -84;
        input[i++] = -95;
        input[i++] = -93;
        for (byte b : salt) {
            input[i] = b;
            ++i;
        }

        try {
            MessageDigest messagedigest = MessageDigest.getInstance("MD5");
            messagedigest.update(input);
            byte[] bytes = messagedigest.digest();
            char[] hexChars = new char[bytes.length * 2];
            int k = 0;
            for (byte b : bytes) {
                // b is widened to a sign-extended int, so the mask after the shift keeps only the
                // high nibble: for b = -1 (0xFF), 0xFFFFFFFF >>> 4 is 0x0FFFFFFF, and & 0xf gives
                // 15, or 'f'. The 16 digest bytes give 32 characters.
                hexChars[k++] = hexDigits[b >>> 4 & 0xf];
                hexChars[k++] = hexDigits[b & 0xf];
            }
            return new String(hexChars);

        } catch (Exception e) {
            Log2.debug("UCUtil", e.getMessage());
        }
        return "";
    }

    /**
     * 获取进程名称
     * @return  当前进程的名称
     */
    public static String getProcessName() {
        FileReader fr = null;
        try {
            fr = new FileReader("/proc/" + android.os.Process.myPid() + "/cmdline");
            BufferedReader br = new BufferedReader(fr);
            // cmdline holds the name followed by NUL bytes, and trim() drops them because it
            // strips every char up to U+0020. If the file is empty, readLine returns null and this
            // call throws, so the catch below leads to a null result.
            return br.readLine().trim();
        } catch (Exception e) {
            Log2.debug("UCUtil", "getProcessName:" + e.getMessage());

        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    Log2.debug("UCUtil", e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * 判断是否运行在主进程中
     * @return ture：主进程中运行；false：非主进程中运行
     */
    public static boolean isMainProcess() {
        String processName = getProcessName();
        // A null or empty name, as when reading /proc fails, counts as the main process. Otherwise
        // the name must equal the package name exactly, so a process named package:remote returns
        // false.
        return (TextUtils.isEmpty(processName) || processName.equals(AppContext.getContext().getPackageName()));
    }

    /**
     * 获取请求头信息
     * @param context   上下文
     * @return  请求头信息字符串
     */
    public static String getUserAgent(Context context) {
        String uc_coll = "";
        try {
            String appLabel = Uri.encode(getAppLabel(context));
            String model = Uri.encode(Build.MODEL);
            int version = AppInfo.getVersionCode(context);
            String versionName = AppInfo.getVersionName(context);

            DisplayMetrics dm = context.getResources().getDisplayMetrics();

            int heightPixels = dm.heightPixels;
            int widthPixels = dm.widthPixels;

            // Example: label App, versionName 1.2, versionCode 12, height 1920 and width 1080 give
            // App/1.2 12 (model;Android sdk;1920x1080;client;deviceId;deviceName). Label, model
            // and device name are URI-encoded so spaces or slashes keep the layout intact, and
            // height comes before width.
            uc_coll = String.format(Locale.ENGLISH, "%s/%s %s (%s;Android %s;%sx%s;%s;%s;%s)",
                    appLabel,
                    versionName,
                    version,
                    model,
                    Build.VERSION.SDK_INT,
                    heightPixels,
                    widthPixels,
                    AppInfo.getClientInfo(context),
                    DeviceInfoUtil.getCachedDeviceId(),
                    Uri.encode(getDeviceName(context))
            );


        } catch (Exception e) {
            Log2.debug("UCUtil", "getUcColl:" + e.getMessage());
        }
        // Empty when any step above throws, so addUcCollHeader then sends the header with an empty
        // value.
        return uc_coll;
    }

    /**
     * 为请求添加 uc_coll 请求头
     * @param res 请求的实体
     */
    public static void addUcCollHeader(ClientResource res) {
        if (res != null) {
            res.addHeader("uc-coll", getUserAgent(AppContext.getContext()));
        }
    }


    /**
     * get App label
     */
    public static String getAppLabel(Context context) {
        int resId = context.getApplicationInfo().labelRes;
        // labelRes is 0 when the label is not a string resource, and that case yields an empty
        // label.
        return resId == 0 ? "" : context.getString(resId);
    }


    /**
     * Filled on the first getDeviceName call and kept for the life of the process, so later
     * changes to the device_name setting are not seen; Build.MODEL is used when the setting is
     * missing or empty.
     */
    private static String deviceName = null;

    private static String getDeviceName(Context context) {
        if (deviceName == null) {
            deviceName = Settings.System.getString(context.getContentResolver(), "device_name");

            if (TextUtils.isEmpty(deviceName)) {
                deviceName = Build.MODEL;
            }
        }
        return deviceName;
    }

    /**
     * 生成随机数
     * @param length    随机数的长度
     * @return  数字和字母组成的随机字串
     */
    public static String randomString(int length) {
        String pool = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        // A length of zero or less yields an empty string; each character is one of the 62 pool
        // entries.
        for (int i = 0; i < length; i++) {
            sb.append(pool.charAt(random.nextInt(pool.length())));
        }
        return sb.toString();
    }

    /**
     * 解析出 HTTP 协议方法名
     * @param method    常量
     * @return  字串类型的 HTP 协议名
     */
    public static String httpMethodName(int method) {
        switch (method) {
            case -1:
                return "DEPRECATED_GET_OR_POST";
            case 3:
                return "DELETE";
            case 0:
                return "GET";
            case 4:
                return "HEAD";
            case 5:
                return "OPTIONS";
            case 7:
                return "PATCH";
            case 1:
                return "POST";
            case 2:
                return "PUT";
            case 6:
                return "TRACE";
            // Any code not listed, such as 8, maps to GET, the same as 0.
            default:
                return "GET";
        }
    }

}
