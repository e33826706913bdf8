/*
 * Checks PasswordCipher's contracts under Robolectric, which supplies android.util.Base64 on the
 * JVM. It covers the field count of generated parameters, and that a file key opens its cipher
 * text from another instance while a wrong password does not. It also checks that the device key
 * gives the same output for the same parameters, and that generated passwords stay inside the
 * chosen character sets.
 */
package crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordCipherTest {

    /**
     * Splits a generated parameter string the way the app would: field 0 is the salt and field 1
     * the IV, both Base64.
     */
    private static PasswordCipher withFileKey(String params, String key) {
        String[] p = params.split("]");
        PasswordCipher cipher = new PasswordCipher();
        cipher.setFileKey(Base64.decode(p[0], Base64.NO_WRAP), Base64.decode(p[1], Base64.NO_WRAP), key);
        return cipher;
    }

    @Test
    public void fileKeyOpensOnAnotherInstanceAndAWrongKeyDoesNot() throws Exception {
        String params = new PasswordCipher().generateParams(true);
        assertEquals(2, params.split("]").length);
        String sealed = withFileKey(params, "file-key").encryptWithFileKey("check phrase");

        byte[] bytes = Base64.decode(sealed, Base64.NO_WRAP);
        assertEquals("check phrase", withFileKey(params, "file-key").decryptWithFileKey(bytes));
        String opened;
        // A wrong key usually throws on padding but may also decrypt to other bytes, so the test
        // accepts either outcome as long as the plain text does not come back.
        try {
            opened = withFileKey(params, "wrong-key").decryptWithFileKey(bytes);
        } catch (Exception refused) {
            opened = null;
        }
        assertNotEquals("check phrase", opened);
    }

    @Test
    public void deviceKeyIsDeterministicForTheSameParameters() throws Exception {
        String[] p = new PasswordCipher().generateParams(false).split("]");
        assertEquals(3, p.length);
        PasswordCipher first = new PasswordCipher();
        PasswordCipher second = new PasswordCipher();
        for (PasswordCipher cipher : new PasswordCipher[]{first, second}) {
            cipher.setSalt(Base64.decode(p[0], Base64.NO_WRAP));
            cipher.setIv(Base64.decode(p[1], Base64.NO_WRAP));
            cipher.setPassword(p[2]);
        }
        assertEquals(first.encrypt("mail.example"), second.encrypt("mail.example"));
        assertEquals("mail.example", second.decrypt(Base64.decode(first.encrypt("mail.example"), Base64.NO_WRAP)));
    }

    @Test
    public void generatedPasswordKeepsToTheChosenSetsAndLength() {
        PasswordCipher cipher = new PasswordCipher();
        assertTrue(cipher.generatePassword(true, false, false, false, 20).matches("[0-9]{20}"));
        assertTrue(cipher.generatePassword(false, true, false, false, 20).matches("[A-Z]{20}"));
        assertTrue(cipher.generatePassword(false, false, true, false, 20).matches("[a-z]{20}"));
        // Special characters are checked as anything outside letters and digits, which matches the
        // set without listing it.
        assertTrue(cipher.generatePassword(false, false, false, true, 20).matches("[^A-Za-z0-9]{20}"));
    }
}
