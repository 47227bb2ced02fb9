/*
 * Removes a per-account cached user entry and reads one login.properties switch, with no state of
 * its own.
 */
package kd.bos.login.utils;

import kd.bos.dc.api.model.Account;
import kd.bos.login.CacheLoginData;

public class ParametersUtils {

    /**
     * 是否关闭管理员提示(login.properties close_admin_tips)
     */
    public static boolean closeAdminTips() {
        return Boolean.parseBoolean(LoginPropertiesUtils.get("close_admin_tips"));
    }

    public static void removeUserInfoBykey(Account account, String key) {
        // The cache key is the account id with the caller's key appended directly, so a caller
        // must pass the same suffix that was used when storing.
        CacheLoginData.remove("userInfo", account.getAccountId() + key);
    }
}
