/*
 * Exercises password reset by phone. verifyPhone checks a picture captcha and sends a code through
 * the test cloud platform server; verifyPhoneCode exchanges a correct code for a randomCode, and
 * resetPassword with phone and randomCode sets the new password. The tests also cover the combined
 * verify-and-reset call with an AES-encrypted password, the QR-code path used when an SMS public
 * key is configured, the limit of three wrong codes, and the password rules. Users 2001 to 2006
 * are all active, and 2004 is the administrator account.
 */
package kd.bos.login.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import kd.bos.cloud.CloudPlatformServer;
import kd.bos.login.CacheLoginData;

class PhoneResetTest {

    @BeforeAll
    static void users() throws Exception {
        TestHost.addUser(2001, "lisi", "13700000001", "lisi@example.com", "1");
        TestHost.addUser(2002, "wangwu", "13700000002", "wangwu@example.com", "1");
        TestHost.addUser(2003, "zhaoliu", "13700000003", "zl3@example.com", "1");
        TestHost.addUser(2004, "administrator", "13700000004", "admin@example.com", "1");
        TestHost.addUser(2005, "sunqi", "13700000005", "sunqi@example.com", "1");
        TestHost.addUser(2006, "zhouba", "13700000006", "zhouba@example.com", "1");
    }

    /** verifyPhone: the code the cloud platform delivered to the phone. */
    static String sendCode(String phone) throws Exception {
        // TestHost supplies the captcha answer for this phone, and the send must succeed before
        // the code is read back.
        JSONObject sent = TestHost.get("verifyPhone", "phone", phone, "vCode", TestHost.captcha(phone));
        assertEquals(true, sent.getBoolean("success"), sent.toJSONString());
        String message = CloudPlatformServer.lastMessage(phone);
        // The code is the six characters after the first full-width colon in the delivered text.
        return message.substring(message.indexOf('：') + 1, message.indexOf('：') + 7);
    }

    static String randomCode(String phone) throws Exception {
        // Each call sends a new code and verifies it; a randomCode is returned only for a correct
        // code.
        return TestHost.get("verifyPhoneCode", "phone", phone, "code", sendCode(phone)).getString("randomCode");
    }

    @Test
    void smsCodeResetsPassword() throws Exception {
        // Marks 2001 as having an online session so the test can check that the reset ends it.
        CacheLoginData.setAttribute("session", "2001", "online");
        String code = sendCode("13700000001");
        // The message holds the signature, the code, its source and a five-minute validity.
        assertEquals("【示例平台】验证码：" + code + "，来自手机找回密码，5分钟内有效。", CloudPlatformServer.lastMessage("13700000001"));

        JSONObject verified = TestHost.get("verifyPhoneCode", "phone", "13700000001", "code", code);
        assertEquals(true, verified.getBoolean("success"));
        JSONObject reset = TestHost.post("resetPassword", "phone", "13700000001",
            "randomCode", verified.getString("randomCode"), "password", "Abcd12345");
        assertEquals(true, reset.getBoolean("success"), reset.toJSONString());

        // The new hash uses the user id as salt.
        String hash = TestHost.query("SELECT fpassword FROM t_sec_user_u WHERE fid = 2001");
        assertEquals(kd.bos.util.PasswordEncryptUtil.getEncryptePasswordWithSalt("Abcd12345", "2001"), hash);
        // The same hash is also written to fpswhisstr.
        assertEquals(hash, TestHost.query("SELECT fpswhisstr FROM t_sec_user_u WHERE fid = 2001"));
        // The reset removed the user's session entry.
        assertNull(CacheLoginData.getAttribute("session", "2001"));
    }

    @Test
    void verifyPhoneCodeAndResetPwdDoesBoth() throws Exception {
        String code = sendCode("13700000002");
        // A 16-byte key, so AES-128 in ECB mode with PKCS5 padding; the key goes out as accessKey
        // and the Base64 ciphertext as password.
        String key = "0123456789abcdef";
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("Qwer45678".getBytes(StandardCharsets.UTF_8)));

        // Verifies the code and resets the password in one call with no randomCode step; the
        // stored hash matching the plain text shows the server decrypted the password with
        // accessKey.
        JSONObject reset = TestHost.post("verifyPhoneCodeAndResetPwd", "phone", "13700000002", "code", code,
            "password", encrypted, "accessKey", key);
        assertEquals(true, reset.getBoolean("success"), reset.toJSONString());
        assertEquals(kd.bos.util.PasswordEncryptUtil.getEncryptePasswordWithSalt("Qwer45678", "2002"),
            TestHost.query("SELECT fpassword FROM t_sec_user_u WHERE fid = 2002"));
    }

    @Test
    void sendingRules() throws Exception {
        // 无此用户：同样回答成功，不发短信
        assertEquals(true, TestHost.get("verifyPhone", "phone", "13700000099", "vCode", TestHost.captcha("13700000099"))
            .getBoolean("success"));
        // No message reached the platform server for a phone that has no user.
        assertNull(CloudPlatformServer.lastMessage("13700000099"));
        // 重发间隔内
        JSONObject again = TestHost.get("verifyPhone", "phone", "13700000099", "vCode", TestHost.captcha("13700000099"));
        // Even without a user, a repeat within the interval answers hasSent, so the interval is
        // tracked for the phone value itself.
        assertEquals(true, again.getBoolean("hasSent"));
        // 图片验证码未通过
        assertEquals("图片验证码失效，请重新输入。",
            TestHost.get("verifyPhone", "phone", "13700000003", "vCode", "none").getString("msg"));
        // A value of the wrong format is refused after a correct captcha; the previous call showed
        // that a wrong captcha is refused first.
        assertEquals("手机号格式不正确。", TestHost.get("verifyPhone", "phone", "12345", "vCode",
            TestHost.captcha("12345")).getString("msg"));
        // type=email：验证码发至邮箱
        assertEquals(true, TestHost.get("verifyPhone", "phone", "sunqi@example.com", "type", "email",
            "vCode", TestHost.captcha("sunqi@example.com")).getBoolean("success"));
        // With type=email the code reaches the address through the same platform server.
        assertTrue(CloudPlatformServer.lastMessage("sunqi@example.com").contains("验证码"));
        // 管理员：发至其绑定的手机
        JSONObject admin = TestHost.get("verifyPhone", "phone", "administrator", "vCode", TestHost.captcha("administrator"));
        // The administrator name resolves to its bound phone, and the response shows only the last
        // four digits.
        assertEquals("验证码已发送至手机尾号0004。", admin.getString("msg"));
        assertTrue(CloudPlatformServer.lastMessage("13700000004").contains("来自手机找回密码"));
    }

    @Test
    void qrCodeCarriesEncryptedCode() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key gives 128-byte ciphertext and allows at most 117 bytes of plain text with
        // PKCS#1 padding.
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        // A label, a comma and the Base64 public key in bos_svc_login_sms_str make verifyPhone
        // return a QR code instead of sending an SMS; the property is cleared in finally so other
        // tests send normally.
        System.setProperty("bos_svc_login_sms_str",
            "P1," + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        JSONObject sent;
        try {
            sent = TestHost.get("verifyPhone", "phone", "13700000005", "vCode", TestHost.captcha("13700000005"));
        } finally {
            System.clearProperty("bos_svc_login_sms_str");
        }
        // No SMS was sent on this path.
        assertNull(CloudPlatformServer.lastMessage("13700000005"));
        String qrCode = sent.getString("qrCode");
        // qrCode is a data URI; the prefix is cut off before Base64 decoding, and ZXing then reads
        // the image.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder()
            .decode(qrCode.substring("data:image/jpeg;base64,".length()))));
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
            new BufferedImageLuminanceSource(image)))).getText();
        // The QR text is the cloud platform SMS URL, /console/offlineSms?p=, the label and a
        // comma, followed by the URL-encoded Base64 ciphertext.
        String prefix = System.getProperty("cloud_platform_sms_url") + "/console/offlineSms?p=P1,";
        assertTrue(text.startsWith(prefix), text);

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        // Decrypting with the private key gives fields separated by pipes.
        String payload = new String(cipher.doFinal(Base64.getDecoder().decode(
            URLDecoder.decode(text.substring(prefix.length()), StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        String[] parts = payload.split("\\|");
        // The first four fields are checked as a fixed sequence that ends with the phone, and the
        // sixth field is the code.
        assertEquals("示例平台|TIK3Pi16|86|13700000005", String.join("|", parts[0], parts[1], parts[2], parts[3]));
        String code = parts[5];
        // The code taken from the QR payload passes verifyPhoneCode, so this path stores the code
        // just as an SMS send does.
        assertEquals(true, TestHost.get("verifyPhoneCode", "phone", "13700000005", "code", code).getBoolean("success"));
    }

    @Test
    void threeWrongCodesClearTheCode() throws Exception {
        String code = sendCode("13700000006");
        // Chooses a wrong code that is certain to differ from the real one.
        String wrong = code.equals("000000") ? "111111" : "000000";
        // The first wrong try reports a wrong code.
        assertEquals("短信验证码输入有误，请重新输入。",
            TestHost.get("verifyPhoneCode", "phone", "13700000006", "code", wrong).getString("msg"));
        TestHost.get("verifyPhoneCode", "phone", "13700000006", "code", wrong);
        JSONObject third = TestHost.get("verifyPhoneCode", "phone", "13700000006", "code", wrong);
        // The third wrong try reports that the number of attempts is exceeded.
        assertEquals("验证失败，已超过验证次数，请重新发送短信验证码。", third.getString("msg"));
        // Afterwards even the right code is reported as timed out, because the code was cleared.
        assertEquals("短信验证码超时，请重新获取验证码。",
            TestHost.get("verifyPhoneCode", "phone", "13700000006", "code", code).getString("msg"));
    }

    @Test
    void passwordRulesChangeNothing() throws Exception {
        // One randomCode serves every rejected password and the final good one, so failed rule
        // checks do not use it up.
        String randomCode = randomCode("13700000003");
        String before = TestHost.query("SELECT fpassword FROM t_sec_user_u WHERE fid = 2003");
        // Each password breaks one rule: it contains the user name, the phone or the email, has a
        // space, has a Chinese character, has no digit, or has length 3 against the 8 to 30 range.
        String[][] cases = {
            {"a1zhaoliu99", "密码不能包含用户名。"},
            {"x13700000003", "密码不能包含手机号。"},
            {"Azl3@example.com1", "密码不能包含邮箱。"},
            {"Abcd 12345", "密码不能含有空格、中文、非法符号。"},
            {"Abcd中12345", "密码不能含有空格、中文、非法符号。"},
            {"abcdefghij", "密码须同时包含字母和数字。"},
            {"Ab1", "密码长度须为8~30位。"},
        };
        for (String[] c : cases) {
            JSONObject answer = TestHost.post("resetPassword", "phone", "13700000003", "randomCode", randomCode,
                "password", c[0]);
            assertEquals(c[1], answer.getString("msg"), c[0]);
        }
        // No rejected attempt changed the stored hash.
        assertEquals(before, TestHost.query("SELECT fpassword FROM t_sec_user_u WHERE fid = 2003"));

        // The same randomCode still succeeds after all the failures.
        assertEquals(true, TestHost.post("resetPassword", "phone", "13700000003", "randomCode", randomCode,
            "password", "Hist12345").getBoolean("success"));
        // A new randomCode is needed for the next reset; reusing the password just set is refused
        // by the history check.
        String again = randomCode("13700000003");
        assertEquals("新密码不能与历史密码相同。", TestHost.post("resetPassword", "phone", "13700000003",
            "randomCode", again, "password", "Hist12345").getString("msg"));

        // A GET to resetPassword returns a login business error code instead of performing the
        // reset.
        JSONObject get = TestHost.get("resetPassword", "phone", "13700000003", "randomCode", again, "password", "Zz123456");
        assertEquals("bos.login.loginBizException", get.getString("code"));
        // A forged randomCode is refused as an illegal operation, and the stored hash stays
        // different from the attempted password.
        JSONObject forged = TestHost.post("resetPassword", "phone", "13700000003", "randomCode", "forged",
            "password", "Zz123456");
        assertEquals("非法操作！", forged.getString("msg"));
        assertNotEquals(kd.bos.util.PasswordEncryptUtil.getEncryptePasswordWithSalt("Zz123456", "2003"),
            TestHost.query("SELECT fpassword FROM t_sec_user_u WHERE fid = 2003"));
    }
}
