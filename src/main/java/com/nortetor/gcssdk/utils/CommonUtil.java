/*
 * Static helpers that turn bytes into hex text and back, pack and unpack little-endian ints, split
 * bytes into bit arrays, and compare dotted version strings. They also read the app's foreground
 * state and package version through Android system services. The methods keep no state and do not
 * depend on each other, except the version getters, which share getPackageInfo.
 */
package com.nortetor.gcssdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Calendar;
import java.util.List;

/**
 * Byte, bit and version helpers of the SDK. Multi-byte integers are little-endian, as in the
 * link's payloads.
 */
public class CommonUtil {

    public static String bytesToHexString(byte[] src) {
        StringBuilder sb = new StringBuilder();
        if (src == null) {
            return null;
        }
        for (byte b : src) {
            // Masking with 0xFF keeps negative bytes from sign-extending, so (byte) 0xAB gives
            // "ab" and not "ffffffab". The zero pad makes 0x0A give "0a", so every byte takes
            // exactly two characters.
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() < 2) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    public static byte[] hexStringToByte(String hex) {
        // Each byte takes two digits, so an odd trailing digit is dropped: "abc" gives one byte,
        // 0xAB.
        int len = hex.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    public static byte[] intToBytes(int value) {
        // The low byte comes first: 0x12345678 gives 78 56 34 12, and bytesToInt reverses this.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16),
                (byte) (value >> 24)};
    }

    public static int bytesToInt(byte[] src, int offset) {
        // Each byte is masked before shifting so its sign cannot spread into the higher bytes. The
        // caller must supply four bytes from offset onward, or array indexing throws.
        return (src[offset] & 0xFF) | ((src[offset + 1] & 0xFF) << 8)
                | ((src[offset + 2] & 0xFF) << 16) | ((src[offset + 3] & 0xFF) << 24);
    }

    /** The 8 bits of b, most significant first. */
    public static byte[] getBitArray(byte b) {
        byte[] array = new byte[8];
        for (int i = 7; i >= 0; i--) {
            // The lowest bit fills the last slot, so 0x05 gives 0,0,0,0,0,1,0,1. The arithmetic
            // shift sign-extends, but only the eight bits shifted in from the original value are
            // ever read.
            array[i] = (byte) (b & 1);
            b = (byte) (b >> 1);
        }
        return array;
    }

    /** The 16 bits of s, most significant first. */
    public static byte[] getBitArray(short s) {
        byte[] array = new byte[16];
        for (int i = 15; i >= 0; i--) {
            array[i] = (byte) (s & 1);
            s = (short) (s >> 1);
        }
        return array;
    }

    /** The 8 bits of b, least significant first. */
    public static byte[] getBitArray2(byte b) {
        byte[] array = new byte[8];
        for (int i = 0; i < 8; i++) {
            // The index is the bit position here, so 0x05 gives 1,0,1,0,0,0,0,0.
            array[i] = (byte) ((b >> i) & 1);
        }
        return array;
    }

    /** Eight binary digits, most significant first, to a byte. */
    public static byte bitToByte(String bits) {
        // The text is parsed as a positive int and then narrowed, so "10000000" gives 128, stored
        // as -128.
        return (byte) Integer.parseInt(bits, 2);
    }

    public static void reverseByteArray(byte[] array) {
        for (int i = 0, j = array.length - 1; i < j; i++, j--) {
            byte tmp = array[i];
            array[i] = array[j];
            array[j] = tmp;
        }
    }

    /** Local date and time to epoch milliseconds. */
    public static long dateToTimestamp(int year, int month, int day, int hour, int minute,
                                       int second) {
        Calendar calendar = Calendar.getInstance();
        // Without clear(), the current milliseconds and any unset fields would carry over into the
        // result.
        calendar.clear();
        // Calendar months start at 0, so a month given as 1 to 12 is shifted down by one.
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }

    /** Negative when actual is older than ref, compared part by part. */
    public static int checkVersion(String ref, String actual) {
        String[] refParts = ref.split("\\.");
        String[] actualParts = actual.split("\\.");
        // A missing part counts as 0, so "1.2" and "1.2.0" compare equal. A part that is not a
        // number makes parseInt throw NumberFormatException.
        for (int i = 0; i < Math.max(refParts.length, actualParts.length); i++) {
            int r = i < refParts.length ? Integer.parseInt(refParts[i]) : 0;
            int a = i < actualParts.length ? Integer.parseInt(actualParts[i]) : 0;
            if (a != r) {
                // Parts compare as numbers, not text: ref "1.2" against actual "1.10" reaches 2
                // against 10 and returns 1.
                return a < r ? -1 : 1;
            }
        }
        return 0;
    }

    public static boolean isRunningForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // With no process list, the app is reported as not in the foreground.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // Only the process named after the package is checked, and its importance decides the
            // result.
            if (info.processName.equals(context.getPackageName())) {
                return info.importance
                        == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static String getPackageVerson(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static int getPackageVersonCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found yields null, which the getters turn into "" or 0.
            return null;
        }
    }
}
