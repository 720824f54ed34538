/*
 * Small helpers for the authentication code: a salted MD5 hex digest, process detection through
 * /proc, a user-agent string built from app, screen and device data, a random alphanumeric string,
 * and a mapping from integer HTTP method codes to names. getUserAgent depends on
 * DeviceInfoUtil.getCachedDeviceId, which in turn uses signMd5 here. Failures are logged and
 * turned into empty or null results rather than thrown.
 */
package com.nd.uc.authentication.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.nd.smartcan.log.Log2;
import com.nd.smartcan.storage.AppInfo;
import com.nd.smartcan.frame.init.AppContext;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;

import java.util.Random;

public final class UCUtil {

    private static final Random random = new Random();

    public static String signMd5(String source) {
        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        //拼接出清文本
        byte[] byteDes = "fdjf,jkgfkl".getBytes();
        byte[] byteUtf = source.getBytes();
        //定义字符转化成字节数组
        byte[] realDes = new byte[byteDes.length + 4 + byteUtf.length];
        //这里进行字节数组复制，将byteUtf、byteDes复制到realDes中，致一个累加的byte数组
        int index = 0;
        // Buffer layout is the source bytes, then four fixed bytes, then the fixed ASCII string;
        // the array was sized for exactly these three parts.
        for (int i = 0; i < byteUtf.length; i++) {
            realDes[index] = byteUtf[i];
            index++;
        }
        realDes[index++] = (byte) 0xa3;
        realDes[index++] = (byte) 0xac;
        realDes[index++] = (byte) 0xa1;
        realDes[index++] = (byte) 0xa3;
        for (int i = 0; i < byteDes.length; i++) {
            realDes[index++] = byteDes[i];
        }
        try {
            //计算MD5摘要
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(realDes);
            byte[] digest = md.digest();
            char[] str = new char[digest.length * 2];
            int k = 0;
            // b is sign-extended to int, but masking after the shift still isolates the high
            // nibble. For example, byte 0xA7 gives 'a' then '7', so the 16 digest bytes become 32
            // lowercase hex characters.
            for (byte b : digest) { //  将每个字节和0xF进行与运算，然后得到运算后的数字在此数组中索引的数值
                str[k++] = hexDigits[b >>> 4 & 0xf];
                str[k++] = hexDigits[b & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            Log2.debug("UCUtil", e.getMessage());
            return "";
        }
    }

    public static String getProcessName() {
        FileReader input = null;
        try {
            input = new FileReader("/proc/" + android.os.Process.myPid() + "/cmdline");
            BufferedReader reader = new BufferedReader(input);
            // cmdline holds NUL-separated arguments, and trim drops the trailing NULs because they
            // sort below space. An empty file makes readLine return null, which lands in the catch
            // and yields null.
            return reader.readLine().trim();
        } catch (Exception e) {
            Log2.debug("UCUtil", "getProcessName:" + e.getMessage());
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                Log2.debug("UCUtil", e.getMessage());
            }
        }
        return null;
    }

    public static boolean isMainProcess() {
        String processName = getProcessName();
        Context context = AppContext.getContext();
        // A process name that cannot be read counts as the main process.
        return TextUtils.isEmpty(processName) || processName.equals(context.getPackageName());
    }

    public static String getUserAgent(Context context) {
        String coll = "";
        try {
            //调用获得app包中的app名称。
            String appName = getAppName(context);
            appName = Uri.encode(appName);
            String deviceModel = Uri.encode(Build.MODEL);
            //获取app版本号
            int versionCode = AppInfo.getVersionCode(context);
            String versionName = AppInfo.getVersionName(context);
            // Example shape: "App/2.1 21 (Pixel;Android 30;2400x1080;client;id;name)", with height
            // before width. Any exception leaves the empty string.
            coll = String.format(Locale.ENGLISH, "%s/%s %s (%s;Android %s;%sx%s;%s;%s;%s)",
                    appName, versionName, versionCode, deviceModel,
                    Build.VERSION.SDK_INT,
                    context.getResources().getDisplayMetrics().heightPixels,
                    context.getResources().getDisplayMetrics().widthPixels,
                    AppInfo.getClientInfo(context),
                    DeviceInfoUtil.getCachedDeviceId(),
                    Uri.encode(getDeviceName(context)));
        } catch (Exception e) {
            Log2.debug("UCUtil", "getUcColl:" + e.getMessage());
        }
        return coll;
    }

    public static String getAppName(Context context) {
        int nameId = context.getApplicationInfo().labelRes;
        // labelRes is 0 when there is no label resource, giving an empty name.
        return (nameId == 0)
                ? ""
                : context.getString(nameId);
    }

    /**
     * Cached after the first lookup for the process lifetime.
     */
    private static String deviceName = null;
    private static String getDeviceName(Context context) {
        if(deviceName == null) {
            // Falls back to Build.MODEL when the settings value is missing or empty.
            deviceName = Settings.System.getString(context.getContentResolver(), "device_name");
            if (TextUtils.isEmpty(deviceName)) {
                deviceName = Build.MODEL;
            }
        }
        return deviceName;
    }

    public static String randomString(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder builder = new StringBuilder();
        // Each character is drawn uniformly from the 62 letters and digits; a length of 0 or less
        // gives an empty string.
        for (int i = 0; i < length; i++) {
            builder.append(chars.charAt(random.nextInt(chars.length())));
        }
        return builder.toString();
    }

    /**
     * GET,
     * POST,
     * PUT,
     * DELETE,
     * HEAD,
     * OPTIONS,
     * TRACE,
     * PATCH,
     * DEPRECATED_GET_OR_POST;
     */
    public static String httpMethodName(int httpMethod) {
        // Codes outside -1..7 keep this default of "GET".
        String httpMethodName = "GET";
        if( httpMethod == -1) {
            httpMethodName = "DEPRECATED_GET_OR_POST";
        } else if(httpMethod == 0) {
                httpMethodName = "GET";
        } else if(httpMethod == 1) {
                httpMethodName = "POST";
        } else if(httpMethod == 2) {
                httpMethodName = "PUT";
        } else if(httpMethod == 3) {
                httpMethodName = "DELETE";
        } else if(httpMethod == 4) {
                httpMethodName = "HEAD";
        } else if(httpMethod == 5) {
                httpMethodName = "OPTIONS";
        } else if(httpMethod == 6) {
                httpMethodName = "TRACE";
        } else if(httpMethod == 7) {
                httpMethodName = "PATCH";
        }
        return httpMethodName;
    }

}
