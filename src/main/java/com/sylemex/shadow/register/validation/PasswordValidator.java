/*
 * Accepts a password only if it is non-empty and 2 to 64 characters once trimmed, so "  a  " fails
 * and "ab" passes.
 */
package com.sylemex.shadow.register.validation;

import android.text.TextUtils;

public class PasswordValidator {
    public static boolean isValid(String password) {
        if (TextUtils.isEmpty(password)) {
            return false;
        }

        int length = password.trim().length();

        return length >= 2 && length <= 64;
    }
}
