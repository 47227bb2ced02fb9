/*
 * Classifies a request as mobile by its User-Agent header.
 */
package kd.bos.login.utils;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class AgentUtil {

    private static final Pattern MOBILE = Pattern.compile("Mobile|Android|iPhone|iPad|HarmonyOS", Pattern.CASE_INSENSITIVE);

    public static boolean isMobile(HttpServletRequest request) {
        String agent = request.getHeader("User-Agent");
        // Case-insensitive substring match on any of the five tokens; a missing header means not
        // mobile.
        return agent != null && MOBILE.matcher(agent).find();
    }
}
