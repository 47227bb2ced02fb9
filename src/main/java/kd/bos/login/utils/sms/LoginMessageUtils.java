/*
 * Reads the resend interval for SMS codes from the account's SMS settings JSON.
 */
package kd.bos.login.utils.sms;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dc.api.model.Account;
import kd.bos.login.user.SmsService;

public class LoginMessageUtils {

    private static final int DEFAULT_MSG_TIMEOUT = 60;

    /**
     * 短信验证码重发间隔(s)，取短信设置的 msgTimeout
     */
    public static int getMsgTimeout(Account account) {
        // If the settings parse to null or have no msgTimeout, the 60-second default applies; an
        // explicit 0 is returned as it is.
        JSONObject config = JSONObject.parseObject(SmsService.getSmsConfig(account));
        Integer timeout = config == null ? null : config.getInteger("msgTimeout");
        return timeout == null ? DEFAULT_MSG_TIMEOUT : timeout;
    }
}
