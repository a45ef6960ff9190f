/*
 * Accepts an email only if it is non-empty and matches android.util.Patterns.EMAIL_ADDRESS, so
 * "a@b.co" passes and "a@b" or "a b@c.d" fail.
 */
package com.sylemex.shadow.register.validation;

import android.text.TextUtils;
import android.util.Patterns;

public class EmailValidator {
    public static boolean isValid(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }

        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
