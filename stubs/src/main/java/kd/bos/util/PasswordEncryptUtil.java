/*
 * Stand-in for the platform's password hashing: Base64 of SHA-256 over salt and password.
 */
package kd.bos.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class PasswordEncryptUtil {

    public static String getEncryptePasswordWithSalt(String password, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Base64.getEncoder().encodeToString(digest.digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean checkPasswordWithSalt(String salt, String password, String encrypted) {
        return password != null && encrypted != null && encrypted.equals(getEncryptePasswordWithSalt(password, salt));
    }
}
