/*
 * Encrypts and decrypts strings with AES in CBC mode under keys stretched from a password by
 * PBKDF2. It keeps a device parameter set and a file parameter set that share no state. Callers
 * first set the parameters, usually split from a generateParams string and Base64-decoded, then
 * call encrypt/decrypt or the file-key pair. Each key is derived on first use and cached until its
 * password or salt changes. Cipher text leaves as Base64 without line breaks but comes back as raw
 * bytes, so callers decode it before decrypting; generatePassword shares only the SecureRandom.
 */
package crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with a key derived by PBKDF2 from a password and a salt. It holds two keys side by side:
 * the device key (setSalt, setIv, setPassword), which encrypts the database and the preferences,
 * and the file key (setFileKey), which encrypts an export file. With the same salt, IV and
 * password the same plain text always gives the same cipher text, which the app relies on to find
 * an entry by its encrypted site.
 */
public class PasswordCipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * PBKDF2 runs 10000 rounds and yields 256 bits, giving an AES-256 key; changing either number
     * derives a different key, and existing cipher text no longer opens.
     */
    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 256;
    private static final int SALT_BYTES = 16;
    private static final int IV_BYTES = 16;
    /**
     * The device password is 32 random bytes kept as their Base64 text, and that text, not the raw
     * bytes, is what setPassword later takes as the PBKDF2 password.
     */
    private static final int PASSWORD_BYTES = 32;

    private static final String UPPER_CASE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String LOWER_CASE = "abcdefghijklmnopqrstuvwxyz";
    private static final String NUMBERS = "0123456789";
    private static final String SPECIAL = "!#$%()*+,-./:;<=>?@[]^_{|}~";

    private final SecureRandom random = new SecureRandom();

    private byte[] salt;
    private byte[] iv;
    private String password;
    private SecretKey key;

    private byte[] fileSalt;
    private byte[] fileIv;
    private String filePassword;
    private SecretKey fileKey;

    public void setSalt(byte[] salt) {
        this.salt = salt;
        // Clearing the cached key makes deviceKey derive again with the new salt; setIv needs no
        // reset because the IV is read on every call.
        key = null;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }

    public void setPassword(String password) {
        this.password = password;
        key = null;
    }

    public void setFileKey(byte[] salt, byte[] iv, String key) {
        fileSalt = salt;
        fileIv = iv;
        filePassword = key;
        fileKey = null;
    }

    /**
     * Fresh random parameters joined by "]": Base64 salt and Base64 IV, and for the device
     * (file == false) a random password as the third field.
     */
    public String generateParams(boolean file) throws Exception {
        // Example: 16 salt bytes become 24 Base64 characters and 16 IV bytes 24 more, so a file
        // string is 49 characters with one separator; Base64 never contains ']', so splitting on
        // it cannot cut a field.
        String params = base64(randomBytes(SALT_BYTES)) + "]" + base64(randomBytes(IV_BYTES));
        if (!file) {
            params += "]" + base64(randomBytes(PASSWORD_BYTES));
        }
        return params;
    }

    public String encrypt(String plainText) throws Exception {
        return base64(run(Cipher.ENCRYPT_MODE, deviceKey(), iv, plainText.getBytes(StandardCharsets.UTF_8)));
    }

    public String decrypt(byte[] cipherText) throws Exception {
        // A wrong key usually fails the padding check with an exception, but it can also return
        // unrelated text, so an exception is not the only sign of a wrong key.
        return new String(run(Cipher.DECRYPT_MODE, deviceKey(), iv, cipherText), StandardCharsets.UTF_8);
    }

    public String encryptWithFileKey(String plainText) throws Exception {
        return base64(run(Cipher.ENCRYPT_MODE, fileKey(), fileIv, plainText.getBytes(StandardCharsets.UTF_8)));
    }

    public String decryptWithFileKey(byte[] cipherText) throws Exception {
        return new String(run(Cipher.DECRYPT_MODE, fileKey(), fileIv, cipherText), StandardCharsets.UTF_8);
    }

    /**
     * A password of the given length, each character drawn from the chosen sets.
     */
    public String generatePassword(boolean num, boolean upperCase, boolean lowerCase, boolean special, int length) {
        // If no set is chosen and length is above 0, chars is empty and nextInt(0) throws
        // IllegalArgumentException. Picks are uniform over the joined string: with digits and
        // specials, each of the 10 + 27 characters has chance 1/37.
        String chars = (num ? NUMBERS : "") + (upperCase ? UPPER_CASE : "") + (lowerCase ? LOWER_CASE : "")
                + (special ? SPECIAL : "");
        StringBuilder generated = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            generated.append(chars.charAt(random.nextInt(chars.length())));
        }
        return generated.toString();
    }

    // The keys are derived once and again only after their password or salt changes
    private SecretKey deviceKey() throws Exception {
        if (key == null) {
            key = deriveKey(password, salt);
        }
        return key;
    }

    private SecretKey fileKey() throws Exception {
        if (fileKey == null) {
            fileKey = deriveKey(filePassword, fileSalt);
        }
        return fileKey;
    }

    private static SecretKey deriveKey(String password, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS);
        byte[] encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        return new SecretKeySpec(encoded, "AES");
    }

    private static byte[] run(int mode, SecretKey key, byte[] iv, byte[] input) throws Exception {
        // A new Cipher per call keeps calls independent, since a Cipher carries state between init
        // and doFinal.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, key, new IvParameterSpec(iv));
        return cipher.doFinal(input);
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
