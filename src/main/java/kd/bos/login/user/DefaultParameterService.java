/*
 * Looks up one default setting by key.
 */
package kd.bos.login.user;

import kd.bos.login.utils.LoginPropertiesUtils;

/**
 * 默认参数：系统属性优先，其次 login.properties
 */
public class DefaultParameterService {

    public static String getDefaultValueByKey(String key) {
        // When neither source has the key the result is null; an empty system property still wins
        // over the file.
        return System.getProperty(key, LoginPropertiesUtils.get(key));
    }
}
