/*
 * Supplies localized error texts from the bos-login resource bundle, each looked up on every call
 * by a fixed key with a Chinese default.
 */
package kd.bos.login.utils;

import kd.bos.dataentity.resource.ResManager;

public class ErrorCodeUtils {

    private static final String BOS_LOGIN = "bos-login";

    public static String getDBGetError() {
        return ResManager.loadKDString("获取数据中心数据库信息失败。", "ErrorCodeUtils_0", BOS_LOGIN, new Object[0]);
    }

    public static String getDBIntralError() {
        return ResManager.loadKDString("数据库访问异常。", "ErrorCodeUtils_1", BOS_LOGIN, new Object[0]);
    }

    public static String getSMSOverTimesError() {
        // The limit of ten exists only in the text; this class counts no sends.
        return ResManager.loadKDString("今日短信发送次数已达10次上限。", "ErrorCodeUtils_2", BOS_LOGIN, new Object[0]);
    }
}
