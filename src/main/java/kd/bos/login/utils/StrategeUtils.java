/*
 * Resets a user's wrong-password counter by removing its cache entry, keyed by account id, user id
 * and client joined without separators.
 */
package kd.bos.login.utils;

import kd.bos.dc.api.model.Account;
import kd.bos.login.CacheLoginData;

public class StrategeUtils {

    /**
     * 清除密码输错次数
     */
    public static void clearPasswordWrongTimes(Account account, String userId, String client) {
        CacheLoginData.remove("passwordWrongTimes", account.getAccountId() + userId + client);
    }
}
