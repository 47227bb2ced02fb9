/*
 * Stand-in for the portal's password-strategy cache: counts each user's password changes.
 */
package kd.bos.portal.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PswStrategyCommonUtil {

    private static final Map<String, Integer> CHANGE_TIMES = new ConcurrentHashMap<>();

    public static void setChangePswTimesCache(String userId) {
        CHANGE_TIMES.merge(userId, 1, Integer::sum);
    }
}
