/*
 * Reads a per-tenant deployment flag.
 */
package kd.bos.login.util;

import kd.bos.session.SystemPropertyUtils;

public class GlobalDeployUtils {

    /**
     * 租户是否为海外部署(租户属性 bos_global_deploy)
     */
    public static boolean isGlobalDeploy(String tenantId) {
        // Only "true", ignoring case, counts; a missing property reads as false.
        return Boolean.parseBoolean(SystemPropertyUtils.getProptyByTenant("bos_global_deploy", tenantId));
    }
}
