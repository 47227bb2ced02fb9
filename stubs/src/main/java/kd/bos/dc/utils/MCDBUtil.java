/*
 * Stand-in for the platform's connection factory: a JDBC connection to the account's database.
 */
package kd.bos.dc.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import kd.bos.dc.api.model.Account;

public class MCDBUtil {

    public static Connection getConnection(Account account, Properties dataBaseProperties) throws SQLException {
        if (dataBaseProperties == null) {
            throw new SQLException("no database is configured (db.url)");
        }
        return DriverManager.getConnection(dataBaseProperties.getProperty("url"), dataBaseProperties);
    }

    public static Connection getConnection() throws SQLException {
        return getConnection(null, AccountUtils.getTenantDBInfo(null));
    }
}
