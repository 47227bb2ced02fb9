/*
 * Stand-in for the platform's JDBC helpers: closes result sets, statements and connections quietly.
 */
package kd.bos.dc.utils;

public class SQLUtils {

    public static void cleanup(AutoCloseable... resources) {
        for (AutoCloseable resource : resources) {
            if (resource != null) {
                try {
                    resource.close();
                } catch (Exception e) {
                    // already closed or broken: nothing more to release
                }
            }
        }
    }
}
