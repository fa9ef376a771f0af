/*
 * Returns the lowercase hex MD5 digest of a string; BaseMgr uses it to sign order parameters.
 */
package cn.by.bypaylib.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

    public static String getPwd(String pwd) {
        String result = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("md5");
            // getBytes uses the platform default charset, so non-ASCII input is hashed in that
            // encoding.
            byte[] digest = md5.digest(pwd.getBytes());
            for (byte b : digest) {
                // Masking to 0–255 removes sign extension, and values below 16 get a leading zero
                // so every byte becomes two hex digits (0x0a gives "0a"), 32 characters in all.
                int b1 = b & 255;
                if (b1 < 16 && b1 >= 0) {
                    result += "0" + Integer.toHexString(b1);
                } else {
                    result += Integer.toHexString(b1);
                }

            }
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, the empty string is returned.
            e.printStackTrace();
        }
        return result;

    }
}
