/*
 * Writes login and application log entries as info lines through the platform logger. For
 * application logs, initParams fills an AppLogParams from the request, account and user; the
 * caller then sets the operation fields, and addAppLog formats everything into one line. For login
 * logs, initLoginLogInfo builds a map from the user, org and session parameters, and addLog prints
 * it as JSON after the account id. Each call only formats and logs, and nothing is kept between
 * calls.
 */
package kd.bos.login.utils.log;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.session.dto.SessionParams;
import kd.bos.login.utils.JSONUtils;
import kd.bos.util.NetAddressUtils;

/**
 * 登录日志、应用日志，写入平台日志
 */
public class LoginLogUtils {

    private static Log logger = LogFactory.getLog(LoginLogUtils.class);

    public static AppLogParams initParams(HttpServletRequest request, Account account, String user, String type) {
        AppLogParams params = new AppLogParams();
        params.accountId = account.getAccountId();
        params.user = user;
        params.type = type;
        params.ip = NetAddressUtils.getRemoteHost(request);
        return params;
    }

    public static void addAppLog(AppLogParams params) {
        // The operation appears as name(key/resId/projId); a field that was never set prints as
        // "null", because %s formats a null that way.
        logger.info(String.format("app log: account=%s, user=%s, type=%s, ip=%s, op=%s(%s/%s/%s), result=%s, admin=%s",
            params.accountId, params.user, params.type, params.ip, params.opName, params.opKey, params.opResId,
            params.opProjId, params.result, params.admin));
    }

    public static Map<String, Object> initLoginLogInfo(String userId, String orgId, SessionParams params, String opType) {
        // Five entries fit within capacity 8 without a resize, since the default 0.75 load factor
        // gives a threshold of 6.
        Map<String, Object> info = new HashMap<>(8);
        info.put("userId", userId);
        info.put("orgId", orgId);
        info.put("client", params.getClientEnum());
        info.put("ip", params.getIP());
        info.put("opType", opType);
        return info;
    }

    public static void addLog(Account account, Map<String, Object> info) {
        // account is dereferenced without a check, so callers must pass a non-null account.
        logger.info("login log: account=" + account.getAccountId() + ", " + JSONUtils.toString(info));
    }
}
