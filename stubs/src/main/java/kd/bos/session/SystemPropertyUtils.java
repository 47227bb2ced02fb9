/*
 * Stand-in for the platform's tenant settings: the stand-in has one tenant, whose settings are the
 * JVM's system properties.
 */
package kd.bos.session;

public class SystemPropertyUtils {

    public static String getProptyByTenant(String key, String tenantId) {
        return System.getProperty(key);
    }
}
