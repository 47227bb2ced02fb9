/*
 * Checks a candidate password and returns a map with "success" and, on failure, a localized "msg".
 * customVerifyPassword checks only length, and verifyPwdByStrategy checks letter-and-digit content
 * and history. Callers therefore run both to apply the whole policy.
 */
package kd.bos.login.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.login.utils.LoginUtils;
import kd.bos.util.PasswordEncryptUtil;

/**
 * 密码策略：长度 8~30 位，须同时含字母和数字，不能与历史密码相同
 */
public class PswStrategyService {

    private static final String BOS_LOGIN = "bos-login";
    private static final int MIN_LENGTH = 8;
    private static final int MAX_LENGTH = 30;

    public static Map<String, Object> customVerifyPassword(String password) {
        // Lengths 8 and 30 pass, while 7 or 31 fail; null also fails here instead of throwing.
        if (password == null || password.length() < MIN_LENGTH || password.length() > MAX_LENGTH) {
            // The two placeholders receive 8 and 30.
            return result(String.format(ResManager.loadKDString("密码长度须为%1$s~%2$s位。", "PswStrategyService_0",
                BOS_LOGIN, new Object[0]), MIN_LENGTH, MAX_LENGTH));
        }
        return result(null);
    }

    public static Map<String, Object> verifyPwdByStrategy(Account account, long userId, String password,
        String passwordHistory) {
        // One ASCII letter and one digit anywhere are enough, as in "abcdefg1"; password must not
        // be null here.
        if (!password.matches(".*[A-Za-z].*") || !password.matches(".*\\d.*")) {
            return result(ResManager.loadKDString("密码须同时包含字母和数字。", "PswStrategyService_1", BOS_LOGIN,
                new Object[0]));
        }
        String encrypt = PasswordEncryptUtil.getEncryptePasswordWithSalt(password,
            LoginUtils.getCorrectUserIDSalt(String.valueOf(userId)));
        // Wrapping both sides in commas makes each entry match exactly, so a stored hash that is
        // only part of a longer one does not count.
        if (passwordHistory != null && ("," + passwordHistory + ",").contains("," + encrypt + ",")) {
            return result(ResManager.loadKDString("新密码不能与历史密码相同。", "PswStrategyService_2", BOS_LOGIN,
                new Object[0]));
        }
        return result(null);
    }

    private static Map<String, Object> result(String msg) {
        Map<String, Object> result = new HashMap<>(2);
        // success is true exactly when msg is null; the "msg" key is present only on failure.
        result.put("success", msg == null);
        if (msg != null) {
            result.put("msg", msg);
        }
        return result;
    }
}
