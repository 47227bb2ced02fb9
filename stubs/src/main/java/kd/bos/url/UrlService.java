/*
 * Stand-in for the platform's url registry: the tenant's context url is the system property domain.contextUrl.
 */
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        return System.getProperty("domain.contextUrl");
    }
}
