/*
 * Ends sessions by deleting each user's "session" entry from CacheLoginData and logging the
 * message for it.
 */
package kd.bos.login.service.impl;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.service.SessionComService;

/**
 * 登录缓存中的在线会话(类型 session，键为用户ID)
 */
public class SessionComServiceImpl implements SessionComService {

    private static final String SESSION = "session";
    private static Log logger = LogFactory.getLog(SessionComServiceImpl.class);

    @Override
    public void removeSessionByUserId(List<String> userIds, String message, boolean includeCurrent) {
        for (String userId : userIds) {
            // Expired entries read as null here and are dropped by the read itself, so only live
            // sessions are removed and logged. A null list makes the loop throw
            // NullPointerException.
            if (CacheLoginData.getAttribute(SESSION, userId) != null) {
                CacheLoginData.remove(SESSION, userId);
                logger.info("session of user " + userId + " ended: " + message);
            }
        }
    }
}
