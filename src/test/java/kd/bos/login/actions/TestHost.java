package kd.bos.login.actions;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import com.alibaba.fastjson.JSONObject;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import kd.bos.actiondispatcher.ActionServer;
import kd.bos.cloud.CloudPlatformServer;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.login.CacheLoginData;

/**
 * The stand-in host on a free loopback port, with an in-memory database, the cloud stand-in and GreenMail,
 * started once for all tests; jobs are called over HTTP as the page calls them.
 */
final class TestHost {

    /**
     * Package-visible so that tests can inspect the mail GreenMail received over SMTP.
     */
    static final GreenMail MAIL;
    private static final String BASE;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    static {
        try {
            // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open.
            // Each sql or query call opens and closes its own connection, and without this setting
            // H2 would drop the tables and rows between calls.
            System.setProperty("db.url", "jdbc:h2:mem:login;DB_CLOSE_DELAY=-1");
            // Port 0 lets the OS choose a port, so the actual port is read back from the started
            // server's address.
            int cloudPort = CloudPlatformServer.start(0).getAddress().getPort();
            System.setProperty("url", "http://127.0.0.1:" + cloudPort + "/");
            System.setProperty("cloud_platform_sms_url", "http://127.0.0.1:" + cloudPort);
            int mailPort;
            // GreenMail is given an explicit port here, so a free one is found by binding port 0
            // and reading the port the OS chose. The socket is closed before GreenMail binds that
            // port.
            try (ServerSocket socket = new ServerSocket(0)) {
                mailPort = socket.getLocalPort();
            }
            MAIL = new GreenMail(new ServerSetup(mailPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
            MAIL.start();
            // ActionServer.start applies schema.sql to the database named by db.url and then
            // starts Jetty. BASE ends in a slash, so a job name can be appended directly.
            BASE = "http://127.0.0.1:" + ActionServer.start(0).getURI().getPort() + "/";
        } catch (Exception e) {
            // Any startup failure makes TestHost unusable for the rest of the run, and later uses
            // of the class fail with NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestHost() {
    }

    /**
     * The parameters alternate name and value, so get("getVerifyCode", "phone", "13800000000")
     * requests BASE + "getVerifyCode?phone=13800000000".
     */
    static JSONObject get(String job, String... params) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(BASE + job + "?" + query(params))).GET());
    }

    /**
     * Uses the same name/value pairs as get, but sends them as a url-encoded form body instead of
     * in the URL.
     */
    static JSONObject post(String job, String... params) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(BASE + job))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(query(params))));
    }

    /** A captcha for the phone or email, read as the user reads it, and checked: its token. */
    static String captcha(String phone) throws Exception {
        // The getVerifyCode reply carries the token in vCode. The expected text is looked up with
        // that token and sent back through verifyCode, and the token is returned for the caller's
        // later requests.
        String token = get("getVerifyCode", "phone", phone).getString("vCode");
        get("verifyCode", "phone", phone, "token", token, "vCode", captchaText(phone, token));
        return token;
    }

    /**
     * The key is the phone followed by the token, so phone 13800000000 and token abc read the
     * entry 13800000000abc in the "resetpwd" area.
     */
    static String captchaText(String phone, String token) {
        return CacheLoginData.getAttribute("resetpwd", phone + token);
    }

    /**
     * Returns the JDBC update count. JDBC connections auto-commit by default, so the change is
     * visible to the action server's own connections as soon as this returns.
     */
    static int sql(String sql, Object... args) throws Exception {
        try (Connection conn = MCDBUtil.getConnection(); PreparedStatement stmt = bind(conn, sql, args)) {
            return stmt.executeUpdate();
        }
    }

    /**
     * Gives the first column of the first row as a string. It gives null both when there is no row
     * and when that value is SQL NULL.
     */
    static String query(String sql, Object... args) throws Exception {
        try (Connection conn = MCDBUtil.getConnection(); PreparedStatement stmt = bind(conn, sql, args);
             ResultSet rs = stmt.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * JDBC parameter indexes start at 1, hence i + 1. The statement is returned open, and the
     * callers close it in their try-with-resources.
     */
    private static PreparedStatement bind(Connection conn, String sql, Object... args) throws Exception {
        PreparedStatement stmt = conn.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            stmt.setObject(i + 1, args[i]);
        }
        return stmt;
    }

    /** A user as the README adds one. */
    static void addUser(long id, String number, String phone, String email, String actived) throws Exception {
        // Both rows share the id as fid. The true name is derived from the id, so id 7 gives
        // "用户7", and the number is reused as the user name in t_sec_user_u.
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fphone, femail) VALUES (?, ?, ?, ?, ?)",
            id, number, "用户" + id, phone, email);
        sql("INSERT INTO t_sec_user_u (fid, fusername, fisactived) VALUES (?, ?, ?)", id, number, actived);
    }

    private static JSONObject send(HttpRequest.Builder request) throws Exception {
        // The body is parsed whatever the HTTP status. A job failure, which the action server
        // writes as JSON with success false and status 500, therefore still reaches the test as a
        // JSONObject.
        return JSONObject.parseObject(CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    /**
     * Only values are URL-encoded and names are appended as given, so ("phone", "138", "vCode", "a
     * b") gives "phone=138&vCode=a+b". An odd number of arguments throws
     * ArrayIndexOutOfBoundsException on the missing value.
     */
    private static String query(String... params) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            sb.append(i == 0 ? "" : "&").append(params[i]).append('=')
                .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}
