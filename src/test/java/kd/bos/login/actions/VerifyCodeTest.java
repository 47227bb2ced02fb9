/*
 * Exercises the image-captcha jobs end to end through TestHost, reading each expected answer from
 * the login cache rather than from the image. It checks that a wrong answer fails with its
 * message, that the token then rejects even the right text, that a fresh token accepts the text in
 * lower case, and that a token sent with another phone reports a timeout.
 */
package kd.bos.login.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class VerifyCodeTest {

    @Test
    void captchaIsIssuedAndChecked() throws Exception {
        JSONObject image = TestHost.get("getVerifyCode", "phone", "13800000000");
        assertTrue(image.getString("content").startsWith("data:image/jpeg;base64,"));
        assertEquals("60000", image.getString("vCodeTime"));
        String token = image.getString("vCode");
        String text = TestHost.captchaText("13800000000", token);

        // Appending "x" guarantees a wrong answer while keeping the real text as a prefix.
        JSONObject wrong = TestHost.get("verifyCode", "phone", "13800000000", "token", token, "vCode", text + "x");
        assertEquals(false, wrong.getBoolean("success"));
        assertEquals("输入图形验证码错误，请重新输入。", wrong.getString("msg"));
        assertEquals(false, TestHost.get("verifyCode", "phone", "13800000000", "token", token, "vCode", "verifyCodeFalse")
            .getBoolean("success"));
        // 错误后同一验证码作废
        assertEquals(false, TestHost.get("verifyCode", "phone", "13800000000", "token", token, "vCode", text)
            .getBoolean("success"));

        String again = TestHost.get("getVerifyCode", "phone", "13800000000").getString("vCode");
        JSONObject right = TestHost.get("verifyCode", "phone", "13800000000", "token", again,
            "vCode", TestHost.captchaText("13800000000", again).toLowerCase());
        assertEquals(true, right.getBoolean("success"));

        // The token was issued for 13800000000, so the key 13900000000 + token does not match that
        // captcha's entry, and the job answers with the timeout message.
        JSONObject expired = TestHost.get("verifyCode", "phone", "13900000000", "token", again, "vCode", "abcd");
        assertEquals("验证码超时，请刷新后重新输入。", expired.getString("msg"));
    }
}
