/*
 * Checks that PasswordValidator accepts two to sixty-four characters once surrounding spaces are
 * trimmed, and rejects longer, shorter, empty and null input.
 */
package com.sylemex.shadow.register.validation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PasswordValidatorTest {

    @Test
    public void twoToSixtyFourCharactersOnceTrimmed() {
        // new char[64] holds 64 NUL characters; replacing them gives a string of 64 letter p's.
        String sixtyFour = new String(new char[64]).replace('\0', 'p');
        assertTrue(PasswordValidator.isValid("ab"));
        // Trimming removes both spaces, leaving exactly 64 characters, the upper limit.
        assertTrue(PasswordValidator.isValid(" " + sixtyFour + " "));
        assertFalse(PasswordValidator.isValid(sixtyFour + "p"));
        // Trimming leaves "a", one character, below the minimum of two.
        assertFalse(PasswordValidator.isValid("  a  "));
        assertFalse(PasswordValidator.isValid(""));
        assertFalse(PasswordValidator.isValid(null));
    }
}
