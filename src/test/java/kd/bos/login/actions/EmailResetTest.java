/*
 * Exercises password reset by email. verifyEmail checks a captcha, finds the user by address or by
 * user name, and mails a link that carries a 128-character userKey. resetPassword with type=email
 * then accepts that key only once. Mail goes to the in-process test mail server TestHost.MAIL; a
 * msg_channel row points sending at it, and t_msg_template rows supply the subject and body. Both
 * tables are emptied after each test, so a test without a channel row takes the public mail
 * service path.
 */
package kd.bos.login.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.login.CacheLoginData;

class EmailResetTest {

    @BeforeAll
    static void users() throws Exception {
        TestHost.addUser(3001, "chenyi", "13600000001", "chenyi@example.com", "1");
        TestHost.addUser(3002, "chener", "13600000002", "chener@example.com", "1");
        TestHost.addUser(3003, "chensan", "13600000003", "chensan@example.com", "1");
        TestHost.addUser(3004, "chensi", "13600000004", "chensi@example.com", "1");
        TestHost.addUser(3005, "chenwu", "13600000005", "chenwu@example.com", "1");
        TestHost.addUser(3006, "auditor", "13600000006", "auditor@example.org", "1");
        // 3007 has an empty email, which adminNameReachesBoundEmail uses for the "no bound
        // mailbox" case.
        TestHost.addUser(3007, "cosmic", "13600000007", "", "1");
        TestHost.addUser(3008, "chenliu", "13600000008", "chenliu@example.com", "1");
        // Registers on the test mail server the login that the channel row authenticates with.
        TestHost.MAIL.setUser("noreply@example.com", "mailer", "secret");
    }

    @AfterEach
    void clean() throws Exception {
        // Removing channel and template rows after each test keeps one test's mail setup from
        // reaching the next.
        TestHost.sql("DELETE FROM msg_channel");
        TestHost.sql("DELETE FROM t_msg_template");
    }

    /**
     * Inserts an email channel that points at the local test SMTP port with the given password;
     * every test passes the registered password, so sending can succeed until sendingRules changes
     * it.
     */
    static void channel(String password) throws Exception {
        TestHost.sql("INSERT INTO msg_channel (category, smtphost, smtpport, username, password, fromaccount, "
            + "fromusername, mobileappconfig) VALUES ('email', '127.0.0.1', ?, 'mailer', ?, 'noreply@example.com', "
            + "'登录服务', '{\"smtpProtocol\":\"none\"}')", String.valueOf(TestHost.MAIL.getSmtp().getPort()), password);
    }

    /**
     * TestHost supplies the captcha answer for the address, and every request targets account
     * acc1, which then appears in the mailed link.
     */
    static JSONObject verifyEmail(String email, String language) throws Exception {
        return TestHost.get("verifyEmail", "email", email, "vCode", TestHost.captcha(email), "language", language,
            "accountId", "acc1");
    }

    /**
     * Returns the newest message for the address; if none arrived, index -1 throws
     * ArrayIndexOutOfBoundsException.
     */
    static MimeMessage lastMail(String email) {
        MimeMessage[] mails = TestHost.MAIL.getReceivedMessagesForDomain(email);
        return mails[mails.length - 1];
    }

    @Test
    void linkIsMailedThroughChannel() throws Exception {
        channel("secret");
        // A zh_CN findPswByEmail template with {name}, {number} and {url} placeholders; the
        // assertions show {name} becomes the display name, {number} the user number and {url} the
        // reset link.
        TestHost.sql("INSERT INTO t_msg_template VALUES ('warning', 'email', 'findPswByEmail', 'bos_user', 'zh_CN', ?)",
            "{\"emailTitle\":\"{name}，重置密码\",\"emailContent\":\"<p>{number}</p><a href=\\\"{url}\\\">{url}</a>\"}");
        assertEquals(true, verifyEmail("chenyi@example.com", "zh_CN").getBoolean("success"));

        MimeMessage mail = lastMail("chenyi@example.com");
        // The subject proves {name} was replaced by the user's display name.
        assertEquals("用户3001，重置密码", mail.getSubject());
        String body = mail.getContent().toString();
        assertTrue(body.contains("<p>chenyi</p>"), body);
        // The link is login.html with a 128-character alphanumeric userKey, the request's account
        // and language, and the findPassword fragment.
        assertTrue(body.matches("(?s).*/login\\.html\\?userKey=[0-9A-Za-z]{128}&accountId=acc1&language=zh_CN#findPassword.*"), body);

        // A language value containing a space is checked next.
        verifyEmail("chenliu@example.com", "zh CN");
        body = lastMail("chenliu@example.com").getContent().toString();
        // The language is form-encoded in the link, so the space becomes a plus sign.
        assertTrue(body.contains("&language=zh+CN#findPassword\""), body);
    }

    @Test
    void linkResetsPassword() throws Exception {
        channel("secret");
        // No template row exists, so the built-in subject and a body with an English greeting are
        // used for en_US.
        verifyEmail("chener@example.com", "en_US");
        MimeMessage mail = lastMail("chener@example.com");
        assertEquals("账号密码重置", mail.getSubject());
        String body = mail.getContent().toString();
        assertTrue(body.contains("Dear 用户3002"), body);
        // Extracts the userKey with a regex; if nothing matches, replaceAll returns the whole body
        // and the reset fails.
        String userKey = body.replaceAll("(?s).*userKey=([0-9A-Za-z]{128}).*", "$1");

        JSONObject reset = TestHost.post("resetPassword", "type", "email", "userKey", userKey, "password", "Mail12345");
        assertEquals(true, reset.getBoolean("success"), reset.toJSONString());
        assertEquals(kd.bos.util.PasswordEncryptUtil.getEncryptePasswordWithSalt("Mail12345", "3002"),
            TestHost.query("SELECT fpassword FROM t_sec_user_u WHERE fid = 3002"));
        // The key works once; a second reset with it reports the link as expired.
        assertEquals("链接已过期，请重新获取链接。", TestHost.post("resetPassword", "type", "email", "userKey", userKey,
            "password", "Mail67890").getString("msg"));
    }

    @Test
    void adminNameReachesBoundEmail() throws Exception {
        channel("secret");
        // Lookup by user name: the mail goes to the user's bound address.
        JSONObject sent = verifyEmail("auditor", "zh_CN");
        assertEquals(true, sent.getBoolean("success"), sent.toJSONString());
        // The response shows that address masked, keeping the first two characters of the local
        // part and the whole domain.
        assertEquals("au***@example.org", sent.getString("msg"));
        String userKey = lastMail("auditor@example.org").getContent().toString()
            .replaceAll("(?s).*userKey=([0-9A-Za-z]{128}).*", "$1");
        assertEquals(true, TestHost.post("resetPassword", "type", "email", "userKey", userKey, "password",
            "Audit12345").getBoolean("success"));
        assertEquals(kd.bos.util.PasswordEncryptUtil.getEncryptePasswordWithSalt("Audit12345", "3006"),
            TestHost.query("SELECT fpassword FROM t_sec_user_u WHERE fid = 3006"));

        // User 3007 has an empty email, so lookup by name reports that no mailbox is bound.
        assertEquals("账号未绑定邮箱。", verifyEmail("cosmic", "zh_CN").getString("msg"));
    }

    @Test
    void templateFallsBackToDefaultLanguage() throws Exception {
        channel("secret");
        // Only a zh_CN template exists, and an en_US request uses it instead of the built-in text.
        TestHost.sql("INSERT INTO t_msg_template VALUES ('warning', 'email', 'findPswByEmail', 'bos_user', 'zh_CN', ?)",
            "{\"emailTitle\":\"默认语言模板\"}");
        verifyEmail("chensan@example.com", "en_US");
        assertEquals("默认语言模板", lastMail("chensan@example.com").getSubject());
    }

    @Test
    void sendingRules() throws Exception {
        // 无邮件渠道：公共邮件服务
        assertEquals(true, verifyEmail("chensi@example.com", "zh_CN").getBoolean("success"));
        // A second send to the same address within five minutes is refused.
        assertEquals("邮件已发送，5分钟内无法重复发送。", verifyEmail("chensi@example.com", "zh_CN").getString("msg"));
        // Removing the resetpwd entry keyed by the address lifts the five-minute lock.
        CacheLoginData.remove("resetpwd", "chensi@example.com");
        // Setting the address-plus-totalTime counter to 10 reaches the daily limit, so the next
        // send is refused for that reason.
        CacheLoginData.setAttribute("resetpwd", "chensi@example.comtotalTime", "10");
        assertEquals("今日邮箱发送次数已达10次上限。", verifyEmail("chensi@example.com", "zh_CN").getString("msg"));

        // An incomplete address fails the format check.
        assertEquals("邮箱格式错误。", verifyEmail("chensan@", "zh_CN").getString("msg"));
        // Counts messages delivered so far, so the unknown-address case can show that nothing new
        // arrives.
        int received = TestHost.MAIL.getReceivedMessages().length;
        channel("secret");
        // An unknown address still gets success, the same answer a registered address gets.
        assertEquals(true, verifyEmail("nobody@example.com", "zh_CN").getBoolean("success"));
        // Yet no mail was delivered for it.
        assertEquals(received, TestHost.MAIL.getReceivedMessages().length);

        // GreenMail 拒绝时答 "535 5.7.8 Authentication credentials invalid"，不含 authentication failed
        TestHost.sql("UPDATE msg_channel SET password = 'wrong'");
        // With a wrong channel password SMTP login fails, and the response gives the generic
        // configuration message.
        assertEquals("邮件发送失败，请检查邮箱服务器配置。", verifyEmail("chenwu@example.com", "zh_CN").getString("msg"));
    }
}
