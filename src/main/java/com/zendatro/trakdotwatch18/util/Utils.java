/*
 * Small static helpers for number parsing, byte conversion, stream reading and debug logging.
 * hexStringToBytes pairs every two hex characters into an int through charToInt, then passes the
 * ints to getBytes, which narrows each one into a signed byte through getByte. getUnsignedByte
 * reverses that narrowing.
 */
package com.zendatro.trakdotwatch18.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class Utils {
    public static final boolean DEBUG = true;
    public static final String TAG = "SmartWatch";

    /**
     * Integer.valueOf throws NumberFormatException for null, empty or non-numeric text, so any of
     * those returns defvalue after the stack trace is printed.
     */
    public static int strToInt(String str, int defvalue) {
        int i = defvalue;
        try {
            i = Integer.valueOf(str);
        } catch (NumberFormatException e) {
            e.printStackTrace();

        }
        return i;
    }

    public static byte[] hexStringToBytes(String hexString) {
        // Null, empty and odd-length input give null, not an empty array.
        if (hexString == null || hexString.equals("")) {
            return null;
        }

        int length = hexString.length();
        if (length % 2 != 0) {
            return null;
        }

        hexString = hexString.toUpperCase(Locale.ENGLISH);
        length = length / 2;
        char[] hexChars = hexString.toCharArray();
        int[] d = new int[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            // The high nibble comes first: "3f" is upper-cased to "3F", giving 3<<4 | 15 = 63.
            int v = charToInt(hexChars[pos]) << 4 | charToInt(hexChars[pos + 1]);
            d[i] = v;
        }
        return getBytes(d);
    }

    private static int charToInt(char c) {
        final String chars = "0123456789ABCDEF";
        return chars.indexOf(c);
    }

    /**
     * log the message
     */
    public static void Log(String tag, String msg) {
        // Messages reach logcat only while DEBUG is true, which it is here.
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static byte getByte(int uValue) {
        // Values with bit 7 set map to their negative two's-complement form: 200 (0xC8) becomes
        // 200-256 = -56, and getUnsignedByte turns -56 back into 200.
        if ((uValue & 0x80) == 0) {
            return ((byte) uValue);
        } else {
            return (byte) ((uValue & 0xff) - 256);
        }
    }

    public static byte[] getBytes(int[] ary) {
        byte[] arBuf = new byte[ary.length];

        if (ary.length > 0) {
            for (int i = 0; i < ary.length; i++) {
                arBuf[i] = getByte(ary[i]);
            }
            return arBuf;
        } else {
            return arBuf;
        }
    }

    public static int getUnsignedByte(byte data) {
        return (data & 0xff);
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop. The stream is closed only
        // after the loop finishes.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
