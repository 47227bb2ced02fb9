/*
 * Exercises user activation over HTTP through TestHost. A phone or email code is requested after a
 * picture captcha and delivered through the test cloud platform server. That code is then used
 * with activeUser to set a password, or with verifyCode2CloudPlatform to activate the user
 * directly. All tests share one database and cache, so each test uses its own user so that results
 * do not depend on run order.
 */
package kd.bos.login.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cloud.CloudPlatformServer;
import kd.bos.util.PasswordEncryptUtil;

class ActivationTest {

    @BeforeAll
    static void users() throws Exception {
        TestHost.sql("INSERT INTO t_lic_license (fprodinstcode, fproductname) VALUES ('PI-001', '示例产品')");
        // The last addUser argument is the active flag: every user here starts inactive except
        // 4004, which is later refused as already active.
        TestHost.addUser(4001, "qianyi", "13500000001", "qianyi@example.com", "0");
        TestHost.addUser(4002, "qianer", "13500000002", "qianer@example.com", "0");
        TestHost.addUser(4003, "qiansan", "13500000003", "qiansan@example.com", "0");
        TestHost.addUser(4004, "qiansi", "13500000004", "qiansi@example.com", "1");
        TestHost.addUser(4005, "qianwu", "13500000005", "qianwu@example.com", "0");
        // Gives 4005 the salted hash of a known initial password; sendingRules relies on this when
        // it expects no hasChangedPwd flag for this user.
        TestHost.sql("UPDATE t_sec_user_u SET fpassword = ? WHERE fid = 4005",
            PasswordEncryptUtil.getEncryptePasswordWithSalt("Init@2026", "4005"));
    }

    /**
     * Runs the two-step send: getVerifyCode returns a captcha token in vCode, TestHost supplies
     * the captcha answer for that token, and getCloudPhoneCode is called with phone, token and
     * answer, followed by any extra name/value pairs.
     */
    static JSONObject cloudPhoneCode(String account, String... more) throws Exception {
        String token = TestHost.get("getVerifyCode", "phone", account).getString("vCode");
        String[] params = {"phone", account, "token", token, "vCode", TestHost.captchaText(account, token)};
        // copyOf pads the array with nulls to the combined length, and arraycopy then fills the
        // tail; for example, 6 base entries plus 2 extras give 8.
        String[] all = java.util.Arrays.copyOf(params, params.length + more.length);
        System.arraycopy(more, 0, all, params.length, more.length);
        return TestHost.get("getCloudPhoneCode", all);
    }

    /**
     * Takes the six characters after the first full-width colon in the last message that the
     * platform server recorded for this recipient.
     */
    static String delivered(String account) {
        String message = CloudPlatformServer.lastMessage(account);
        return message.substring(message.indexOf('：') + 1, message.indexOf('：') + 7);
    }

    @Test
    void activeUserWithCloudCode() throws Exception {
        JSONObject sent = cloudPhoneCode("13500000001");
        assertEquals(true, sent.getBoolean("success"), sent.toJSONString());
        // vCodeTime is in milliseconds: 60000 matches the 60-second resend limit that sendingRules
        // checks.
        assertEquals(60000, sent.getIntValue("vCodeTime"));

        // activeUser needs the randomCode from the send response together with the delivered code,
        // which ties the activation to that one send.
        JSONObject active = TestHost.post("activeUser", "phone", "13500000001", "randomCode", sent.getString("randomCode"),
            "code", delivered("13500000001"), "password", "Active123");
        assertEquals(true, active.getBoolean("success"), active.toJSONString());
        // After activation the user is flagged active and has a fuid, and the password is stored
        // hashed with the user id as salt.
        assertEquals("1", TestHost.query("SELECT fisactived FROM t_sec_user_u WHERE fid = 4001"));
        assertNotNull(TestHost.query("SELECT fuid FROM t_sec_user WHERE fid = 4001"));
        assertEquals(PasswordEncryptUtil.getEncryptePasswordWithSalt("Active123", "4001"),
            TestHost.query("SELECT fpassword FROM t_sec_user_u WHERE fid = 4001"));
        // Exactly one privacy-signature row is written for the activated user.
        assertEquals("1", TestHost.query("SELECT COUNT(*) FROM t_sec_privacysign WHERE fuserid = 4001"));
    }

    @Test
    void codeFromCloudPlatformThenVerify() throws Exception {
        // getCodeFromCloudPlatform is called without a captcha answer here.
        JSONObject sent = TestHost.get("getCodeFromCloudPlatform", "phone", "13500000002");
        assertEquals(true, sent.getBoolean("success"), sent.toJSONString());
        // The wrong code is rejected first and the right code still activates the user afterwards,
        // so one failed try does not void the code.
        assertEquals("验证码错误或已过期。", TestHost.post("verifyCode2CloudPlatform", "phone", "13500000002",
            "code", "x").getString("msg"));
        assertEquals(true, TestHost.post("verifyCode2CloudPlatform", "phone", "13500000002",
            "code", delivered("13500000002")).getBoolean("success"));
        assertEquals("1", TestHost.query("SELECT fisactived FROM t_sec_user_u WHERE fid = 4002"));
    }

    @Test
    void sendingRules() throws Exception {
        // The first send succeeds, and a second send for the same phone within the interval is
        // refused.
        assertEquals(true, cloudPhoneCode("13500000003").getBoolean("success"));
        assertEquals("60秒内仅能获取一次手机验证码，请稍后重试。", cloudPhoneCode("13500000003").getString("error"));
        // The administrator name is refused before any code is sent.
        assertEquals("管理员无需激活。", cloudPhoneCode("administrator").getString("error"));
        // 4004 was created active, so no code is sent.
        assertEquals("用户已激活。", cloudPhoneCode("13500000004").getString("error"));
        // A fresh token is answered wrongly, and the send is refused.
        String token = TestHost.get("getVerifyCode", "phone", "13500000005").getString("vCode");
        assertEquals("输入图形验证码错误，请重新输入。", TestHost.get("getCloudPhoneCode", "phone", "13500000005",
            "token", token, "vCode", "wrong").getString("error"));
        // After a failed verifyCode on the same token, sending the literal answer verifyCodeFalse
        // is still refused.
        TestHost.get("verifyCode", "phone", "13500000005", "token", token, "vCode", "wrong");
        assertEquals("输入图形验证码错误，请重新输入。", TestHost.get("getCloudPhoneCode", "phone", "13500000005",
            "token", token, "vCode", "verifyCodeFalse").getString("error"));
        // 仍为初始密码的用户不提示已改密码
        assertNull(cloudPhoneCode("13500000005", "page", "active").get("hasChangedPwd"));
        // An email address works as the key here; with page=active, user 4003, who has no stored
        // initial-password hash unlike 4005, comes back flagged hasChangedPwd.
        assertEquals(true, cloudPhoneCode("qiansan@example.com", "page", "active").getBoolean("hasChangedPwd"));
    }

    @Test
    void activeUserRules() throws Exception {
        // Email variant: the code goes to the address, and activeUser takes eMail instead of
        // phone.
        JSONObject sent = cloudPhoneCode("qianwu@example.com");
        String randomCode = sent.getString("randomCode");
        // A password with no digit is rejected before the code is used.
        assertEquals("密码须同时包含字母和数字。", TestHost.post("activeUser", "eMail", "qianwu@example.com",
            "randomCode", randomCode, "code", delivered("qianwu@example.com"), "password", "onlyletters").getString("msg"));
        // A seven-character code is reported as missing or expired rather than as wrong.
        assertEquals("短信/邮箱验证码不存在或已过期，请重新获取。", TestHost.post("activeUser", "eMail", "qianwu@example.com",
            "randomCode", randomCode, "code", "000000x", "password", "Active123").getString("msg"));
        // A forged randomCode with the right code is reported under error instead of msg.
        assertEquals("短信/邮箱验证码输入错误，请重新输入。", TestHost.post("activeUser", "eMail", "qianwu@example.com",
            "randomCode", "forged", "code", delivered("qianwu@example.com"), "password", "Active123").getString("error"));
        // None of the failed attempts activated 4005.
        assertEquals("0", TestHost.query("SELECT fisactived FROM t_sec_user_u WHERE fid = 4005"));
    }
}
