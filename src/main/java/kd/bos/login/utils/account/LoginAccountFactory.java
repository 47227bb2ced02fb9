/*
 * Builds a LoginAccount from a request. An explicit id wins; otherwise the accountId request
 * parameter is used, and the tenant is taken from the reverse-proxy helper.
 */
package kd.bos.login.utils.account;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;
import kd.bos.util.RevProxyUtil;

public class LoginAccountFactory {

    public static LoginAccount createInstanceByHttpRequest(HttpServletRequest request, Optional<String> accountId) {
        // orElse reads the request parameter even when an id is present; if neither exists, the id
        // stays null and is passed on unchanged.
        return createInstanceByCustom(accountId.orElse(request.getParameter("accountId")), request);
    }

    public static LoginAccount createInstanceByCustom(String accountId, HttpServletRequest request) {
        return new LoginAccount(accountId, new Account(accountId, RevProxyUtil.getTenantId(request)));
    }
}
