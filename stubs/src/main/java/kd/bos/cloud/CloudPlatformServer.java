/*
 * Stand-in for the cloud platform (JDK HTTP server on loopback). clouderp/account/vcode issues a random
 * 6-digit code for a phone or email and prints it as the delivered message; clouderp/account/vcode/verifying
 * checks it and answers the account's cloud uid; message/send prints each message it delivers.
 */
package kd.bos.cloud;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CloudPlatformServer {

    private static final int RESEND_IN = 60;
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();
    private static final Map<String, Long> UIDS = new ConcurrentHashMap<>();
    private static final Map<String, String> DELIVERED = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/clouderp/account/vcode", exchange -> answer(exchange, CloudPlatformServer::issueCode));
        server.createContext("/clouderp/account/vcode/verifying", exchange -> answer(exchange, CloudPlatformServer::verifyCode));
        server.createContext("/message/send", exchange -> answer(exchange, CloudPlatformServer::sendMessage));
        server.start();
        return server;
    }

    /** The last message delivered to a phone or email, as its owner would read it. */
    public static String lastMessage(String to) {
        return DELIVERED.get(to);
    }

    private static JSONObject issueCode(Map<String, String> params) {
        String account = account(params);
        if (account == null || params.get("signiture") == null) {
            return error(1001, "手机号、邮箱或签名不能为空。");
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        CODES.put(account, code);
        deliver(account, "验证码：" + code + "，用于激活账号。");
        JSONObject data = new JSONObject();
        data.put("resend_in", RESEND_IN);
        return success(data);
    }

    private static JSONObject verifyCode(Map<String, String> params) {
        String account = account(params);
        String vcode = params.get("vcode");
        if (account == null || vcode == null || !CODES.remove(account, vcode)) {
            return error(1003, "验证码错误或已过期。");
        }
        JSONObject data = new JSONObject();
        data.put("uid", UIDS.computeIfAbsent(account, key -> 100000L + UIDS.size() + 1));
        return success(data);
    }

    private static JSONObject sendMessage(Map<String, String> params) {
        String to = params.get("phone");
        String content = params.get("content");
        if (to == null || to.isEmpty() || content == null || content.isEmpty()) {
            return error(1002, "接收人或短信内容不能为空。");
        }
        String signature = params.get("signature");
        deliver(to, (signature == null ? "" : "【" + signature + "】") + content);
        return success(null);
    }

    private static void deliver(String to, String message) {
        DELIVERED.put(to, message);
        System.out.println("[cloud platform] to " + to + ": " + message);
    }

    private static String account(Map<String, String> params) {
        return params.getOrDefault("phone", params.get("email"));
    }

    private static JSONObject success(JSONObject data) {
        JSONObject result = new JSONObject();
        result.put("errcode", 0);
        result.put("data", data);
        return result;
    }

    private static JSONObject error(int errcode, String description) {
        JSONObject result = new JSONObject();
        result.put("errcode", errcode);
        result.put("description_cn", description);
        return result;
    }

    private static void answer(HttpExchange exchange, Function<Map<String, String>, JSONObject> handler)
        throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        byte[] body = handler.apply(params).toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
