/*
 * Returns the SHA-1 of the string's UTF-8 bytes as 40 lowercase hex characters.
 */
package kd.bos.login.utils;

import org.apache.commons.codec.digest.DigestUtils;

public class TransferUtil {

    public static String sha1(String text) {
        return DigestUtils.sha1Hex(text);
    }
}
