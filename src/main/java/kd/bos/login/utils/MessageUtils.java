/*
 * Sends an SMS or email message by building a GET URL to the cloud platform's /message/send
 * endpoint from the default parameters and calling it. An errcode of "0" means success. Otherwise
 * the platform's description is kept in a thread-local, so the same thread can read it through
 * getSmsFailCause right afterwards. Exceptions are logged and turned into false.
 */
package kd.bos.login.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.ResetPasswordAction;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.util.HttpClientUtils;

/**
 * 经云平台消息接口发送短信或邮件
 */
public class MessageUtils {

    private static final String BOS_LOGIN = "bos-login";
    /**
     * Per thread, so concurrent sends do not overwrite each other's failure reason.
     */
    private static final ThreadLocal<String> FAIL_CAUSE = new ThreadLocal<>();
    private static Log logger = LogFactory.getLog(MessageUtils.class);

    public static boolean sendMessage(String to, String code, String message, String signature, Lang lang) {
        // Cleared first, so a reason left by an earlier call on this thread is not reported for
        // this one.
        FAIL_CAUSE.remove();
        try {
            JSONObject appConfig = JSONObject.parseObject(DefaultParameterService.getDefaultValueByKey("login_sms_app_config"));
            // "852-12345678" gives country code 852 and receiver 12345678; without a dash the code
            // defaults to 86 and the whole string is the receiver.
            String countryCode = to.contains("-") ? to.substring(0, to.indexOf('-')) : "86";
            String receiver = to.contains("-") ? to.substring(to.indexOf('-') + 1) : to;
            StringBuilder url = new StringBuilder(DefaultParameterService.getDefaultValueByKey("cloud_platform_sms_url"))
                .append("/message/send?");
            // The client credentials come from the login_sms_app_config JSON; if it is missing,
            // they are left out of the URL.
            append(url, ResetPasswordAction.CLIENT_ID, appConfig == null ? null : appConfig.getString("client_id"));
            append(url, ResetPasswordAction.CLIENT_SECRET, appConfig == null ? null : appConfig.getString("client_secret"));
            append(url, ResetPasswordAction.PHONE, receiver);
            append(url, ResetPasswordAction.SMSCODE, code);
            append(url, ResetPasswordAction.CONTENT, message);
            append(url, ResetPasswordAction.SIGNATURE, signature);
            // Email recipients are sent without a country code.
            append(url, ResetPasswordAction.COUNTRY_CODE, ValidationUtils.isEmail(to) ? null : countryCode);
            // A null or non-JSON response ends in the catch block, which returns false with no
            // stored reason.
            Map<?, ?> result = JSONObject.parseObject(HttpClientUtils.get(url.toString()), Map.class);
            if ("0".equals(String.valueOf(result.get("errcode")))) {
                return true;
            }
            FAIL_CAUSE.set(String.valueOf(result.get("description_cn")));
        } catch (Exception e) {
            logger.error("sendMessage error", e);
        }
        return false;
    }

    /**
     * 当前线程上次发送失败的原因
     */
    public static String getSmsFailCause() {
        // Falls back to a generic localized message when no reason was stored.
        String cause = FAIL_CAUSE.get();
        return cause != null ? cause
            : ResManager.loadKDString("短信发送失败，请联系管理员。", "MessageUtils_0", BOS_LOGIN, new Object[0]);
    }

    private static void append(StringBuilder url, String name, String value) {
        if (value != null) {
            // Null values are skipped, and each value is URL-encoded as UTF-8. Every parameter
            // ends with '&', so the URL keeps a trailing one.
            url.append(name).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8)).append('&');
        }
    }
}
