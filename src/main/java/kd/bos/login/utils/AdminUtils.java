/*
 * Fixed list of the four built-in admin usernames, offered both as a list and as a quoted SQL
 * IN-list fragment.
 */
package kd.bos.login.utils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 系统管理员账号
 */
public class AdminUtils {

    private static final List<String> ADMIN_LIST = Arrays.asList("administrator", "cosmic", "security", "auditor");

    public static List<String> getAdminList() {
        // Returns the shared fixed-size list; add or remove throws UnsupportedOperationException.
        return ADMIN_LIST;
    }

    /**
     * @return 'administrator','cosmic','security','auditor'
     */
    public static String getAdminStr() {
        return ADMIN_LIST.stream().map(admin -> "'" + admin + "'").collect(Collectors.joining(","));
    }
}
