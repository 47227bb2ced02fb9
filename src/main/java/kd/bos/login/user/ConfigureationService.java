/*
 * Reads shared login parameters as a JSON map from login.properties.
 */
package kd.bos.login.user;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dc.api.model.Account;
import kd.bos.login.utils.LoginPropertiesUtils;

public class ConfigureationService {

    /**
     * 公共参数(login.properties common_parameters)，如 email_expire_interval(分钟)；未配置时为 null
     */
    public static Map<String, Object> getCommonParameters(Account account) {
        // Malformed JSON in the property makes fastjson throw instead of returning null.
        return JSONObject.parseObject(LoginPropertiesUtils.get("common_parameters"));
    }
}
