/*
 * Encrypts a string with an RSA public key in a single RSA operation. The UTF-8 bytes are limited
 * to the key size in bytes minus 11 for PKCS#1 v1.5 padding, so 117 bytes for a 1024-bit key. The
 * random padding makes the output differ on each call for the same input.
 */
package kd.bos.login.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class RSAUtils {

    /**
     * 以 Base64 的 X.509 公钥 RSA/ECB/PKCS1Padding 加密，结果 Base64
     */
    public static String RSAEncode(String publicKeyBase64, String text) throws GeneralSecurityException {
        // trim strips surrounding spaces or line breaks from the configured key text, because the
        // basic Base64 decoder rejects them.
        PublicKey key = KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64.trim())));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
