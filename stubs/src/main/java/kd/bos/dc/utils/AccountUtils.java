/*
 * Stand-in for the platform's data-center registry: one data center, whose JDBC url, user and password
 * come from the system properties db.url, db.user and db.password.
 */
package kd.bos.dc.utils;

import java.util.Properties;

import kd.bos.dc.api.model.Account;

public class AccountUtils {

    public static Properties getTenantDBInfo(Account account) {
        String url = System.getProperty("db.url");
        if (url == null || url.isEmpty()) {
            return null;
        }
        Properties properties = new Properties();
        properties.setProperty("url", url);
        properties.setProperty("user", System.getProperty("db.user", "sa"));
        properties.setProperty("password", System.getProperty("db.password", ""));
        return properties;
    }
}
