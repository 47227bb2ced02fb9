/*
 * Contract for ending the online sessions of the given users, with a message for them.
 */
package kd.bos.login.service;

import java.util.List;

public interface SessionComService {

    /**
     * 结束用户的在线会话
     *
     * @param message 告知被踢出用户的消息
     */
    void removeSessionByUserId(List<String> userIds, String message, boolean includeCurrent);
}
