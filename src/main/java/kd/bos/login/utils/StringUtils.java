/*
 * Small string helpers: null-or-empty checks, a trailing-slash form for paths, and random
 * alphanumeric words drawn from one shared SecureRandom.
 */
package kd.bos.login.utils;

import java.security.SecureRandom;

public class StringUtils {

    /**
     * 62 characters in all: digits, lower case and upper case, each picked with equal chance.
     */
    private static final String WORDS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * @return 以 / 结尾的路径
     */
    public static String getPathString(String path) {
        // Null or empty gives "" rather than "/"; "a" becomes "a/", and "a/" comes back unchanged.
        if (isEmpty(path)) {
            return "";
        }
        return path.endsWith("/") ? path : path + "/";
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static String randomWord(int length) {
        // A length of 0 returns ""; a negative length makes the StringBuilder constructor throw.
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(WORDS.charAt(RANDOM.nextInt(WORDS.length())));
        }
        return sb.toString();
    }
}
