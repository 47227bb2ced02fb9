/*
 * Stand-in for the platform's reverse-proxy helper: the tenant is the request's tenantId (else "default"),
 * the context url the one the request came in on.
 */
package kd.bos.util;

import javax.servlet.http.HttpServletRequest;

public class RevProxyUtil {

    public static String getTenantId(HttpServletRequest request) {
        String tenantId = request.getParameter("tenantId");
        return StringUtils.isEmpty(tenantId) ? "default" : tenantId;
    }

    public static String getTenantCode(HttpServletRequest request) {
        return getTenantId(request);
    }

    public static String getURLContextPath(HttpServletRequest request) {
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
            + request.getContextPath();
    }
}
