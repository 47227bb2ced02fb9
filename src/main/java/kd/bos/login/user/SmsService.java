/*
 * Hands back the SMS settings string unparsed; callers parse it and must handle null when it is
 * unset.
 */
package kd.bos.login.user;

import kd.bos.dc.api.model.Account;
import kd.bos.login.utils.LoginPropertiesUtils;

public class SmsService {

    /**
     * 短信设置 JSON(login.properties sms_config)，signature 为多语言签名
     */
    public static String getSmsConfig(Account account) {
        return LoginPropertiesUtils.get("sms_config");
    }
}
