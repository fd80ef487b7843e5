package com.obrorex.util;

public class StrUtil {

    /**
     * True when the string is neither null nor empty.
     */
    public static boolean isValid(String s) {
        return s != null && s.length() > 0;
    }

    /**
     * WPA passphrase rule: 8 to 63 printable ASCII characters.
     */
    public static boolean isValidWiFiPassword(String password) {
        if (password.length() < 8 || password.length() > 63) {
            return false;
        }
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (c < 32 || c > 126) {
                return false;
            }
        }
        return true;
    }
}
