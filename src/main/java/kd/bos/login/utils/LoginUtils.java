/*
 * Collects stateless helpers for the login flow. They clear cached SMS counts, switch the request
 * context to an account and reject non-POST requests. They also list languages, derive a salt from
 * a user ID, decrypt a submitted password and build the failure JSON. SPLIT_SIGN joins a localized
 * message to a driver message in the services' database errors.
 */
package kd.bos.login.utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.model.Language;

public class LoginUtils {

    public static final String SPLIT_SIGN = ":";

    private static final String BOS_LOGIN = "bos-login";
    private static Log logger = LogFactory.getLog(LoginUtils.class);

    /**
     * 清除短信发送次数
     */
    public static void clearSmsSendTimes(String accountId, String phone) {
        // The cache key is the account ID and phone joined with no separator, under type
        // smsSendTimes.
        CacheLoginData.remove("smsSendTimes", accountId + phone);
    }

    /**
     * 当前线程的请求上下文切换为该账套的访客
     */
    public static void createGuestRequestContext(HttpServletRequest request, Account account) {
        // Only the account on the thread's request context changes.
        RequestContext.get().setAccount(account);
    }

    public static void forcePOSTSubmitCheck(HttpServletRequest request) {
        // The check ignores case, so "post" passes; any other method throws KDException with
        // loginBizException.
        if (!"POST".equalsIgnoreCase(request.getMethod())) {
            throw new KDException(LoginErrorCode.loginBizException,
                ResManager.loadKDString("请求方式错误，仅支持POST提交。", "LoginUtils_0", BOS_LOGIN, new Object[0]));
        }
    }

    public static List<Language> getAllLanguagesByAccount(Account account) {
        // If default_language is unset, no language is marked default.
        String defaultLang = LoginPropertiesUtils.get("default_language");
        List<Language> languages = new ArrayList<>();
        for (Lang lang : Lang.values()) {
            // One entry per Lang constant, in enum order.
            languages.add(new Language(lang.name(), lang.name().equals(defaultLang)));
        }
        return languages;
    }

    public static String getCorrectUserIDSalt(String userId) {
        // Null becomes the empty string, and otherwise outer whitespace is trimmed, so " 1001 "
        // and "1001" give the same salt.
        return userId == null ? "" : userId.trim();
    }

    /**
     * 页面以 accessKey 作 AES/ECB/PKCS5Padding 密钥加密密码后 Base64 提交；无 accessKey 时为明文
     */
    public static String getDecryptedPassword(String password, String key, String accessKey, String accountId) {
        if (password == null || accessKey == null || accessKey.isEmpty()) {
            return password;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The accessKey's UTF-8 bytes form the key, so it must be 16, 24 or 32 bytes long or
            // init throws.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(accessKey.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(password)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, such as bad Base64 or bad padding, is logged with the account ID and
            // yields null instead of an exception.
            logger.error("getDecryptedPassword failed, account=" + accountId, e);
            return null;
        }
    }

    public static String getLoginResponse(String code, String msg) {
        Map<String, Object> response = new HashMap<>(4);
        // Always a failure response: success false plus the given code and message.
        response.put("success", false);
        response.put("code", code);
        response.put("msg", msg);
        return JSONUtils.toString(response);
    }

    /**
     * 是否为管理中心系统(系统属性 mc.system)
     */
    public static boolean isMCSystem() {
        // True only when the mc.system system property equals "true", ignoring case.
        return Boolean.getBoolean("mc.system");
    }
}
