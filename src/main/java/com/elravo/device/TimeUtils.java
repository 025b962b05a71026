/*
 * Static helpers for MD5 hashing, hex encoding, connectivity checks and second-based time
 * arithmetic; they share no state, and md5 relies on toHex to render its digest.
 */
package com.elravo.device;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TimeUtils {
    public static final String TAG = TimeUtils.class.getSimpleName();

    public static String defaultHash = "b6589fc6ab0dc82cf12099d1c2d40ab994e8410c";

    /**
     * Hashes the ISO-8859-1 bytes of the input, one byte per char, so input.length() covers them
     * all; if the digest or charset is unavailable the preset string is returned, and a null input
     * throws.
     */
    public static String md5(String input) {
        String md5 = "cfcd208495d565ef66e7dff9f98764da";

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input.getBytes("iso-8859-1"), 0, input.length());
            byte[] md5hash = digest.digest();

            md5 = toHex(md5hash);
        } catch (NoSuchAlgorithmException ignored) {
            ignored.printStackTrace();
        } catch (UnsupportedEncodingException ignored) {
            ignored.printStackTrace();
        }
        return md5;
    }

    public static String toHex(byte[] buf) {
        StringBuffer strbuf = new StringBuffer();
        int halfbyte;
        for (int pos = 0; pos < buf.length; pos++) {
            // The byte is sign-extended when promoted, so the mask is required: 0xAF shifts to
            // 0x0FFFFFFA, masks to 10 and prints 'a'.
            halfbyte = (buf[pos] >>> 4) & 0x0F;
            int two_halfs = 0;
            while (true) {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    strbuf.append((char) ('0' + halfbyte));
                else
                    strbuf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = buf[pos] & 0x0F;
                // The body runs twice per byte, high nibble then low, so 0xAF becomes "af".
                if (two_halfs++ >= 1) break;
            }
        }
        return strbuf.toString();
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivity = (ConnectivityManager)
                    context.getSystemService(
                            Context.CONNECTIVITY_SERVICE);
            // The network must be both available and connected; a missing service or any other
            // exception falls through to false.
            if (connectivity.getActiveNetworkInfo() != null &&
                    connectivity.getActiveNetworkInfo().isAvailable() &&
                    connectivity.getActiveNetworkInfo().isConnected()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    public static long daysToSeconds(long days) {
        // For example, 2 days gives 172800; the long product wraps silently for extremely large
        // inputs.
        return days * 24 * 60 * 60;
    }
}
