/*
 * Picks a tenant's initial user password: the tenant system property wins, and the
 * login.properties value is read only when that is null or empty.
 */
package kd.bos.login.utils;

import kd.bos.session.SystemPropertyUtils;

public class PswStrategyUtils {

    /**
     * 租户的用户初始密码，未设置时取 login.properties user_default_psw
     */
    public static String getUserDefaultPsw(String tenantId) {
        String psw = SystemPropertyUtils.getProptyByTenant("user_default_psw", tenantId);
        return StringUtils.isEmpty(psw) ? LoginPropertiesUtils.get("user_default_psw") : psw;
    }
}
