/*
 * Checks EmailValidator's limits: a local part, an at sign and a dotted domain pass, while a
 * missing top-level domain, inner or trailing spaces, empty input and null all fail.
 */
package com.sylemex.shadow.register.validation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EmailValidatorTest {

    @Test
    public void onlyAWholeAddressWithADomainIsValid() {
        assertTrue(EmailValidator.isValid("a@b.co"));
        assertTrue(EmailValidator.isValid("known.user+cloud@example.com"));
        assertFalse(EmailValidator.isValid("a@b"));
        assertFalse(EmailValidator.isValid("a b@c.d"));
        assertFalse(EmailValidator.isValid("user@example.com "));
        assertFalse(EmailValidator.isValid(""));
        assertFalse(EmailValidator.isValid(null));
    }
}
