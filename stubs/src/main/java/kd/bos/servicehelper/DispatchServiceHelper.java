/*
 * Stand-in for the platform's service dispatcher, with the two services the login actions call:
 * com-service/ICommonEmailService/sendEmail (the common mail service: delivers the link by printing it)
 * and bos/ILoginUserService/activeUser (marks the user active with the cloud uid).
 */
package kd.bos.servicehelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dc.utils.MCDBUtil;
import kd.bos.login.service.dto.EmailInfo;
import kd.bos.login.service.dto.LoginUserDTO;

public class DispatchServiceHelper {

    /**
     * Unlike the platform's dispatcher, which reaches any service the named app exposes, this stub
     * answers only the two names above and throws IllegalArgumentException for any other.
     */
    public static Object invokeBOSService(String app, String service, String method, Object... args) {
        String name = app + "/" + service + "/" + method;
        if ("com-service/ICommonEmailService/sendEmail".equals(name)) {
            return sendEmail((EmailInfo) args[0]);
        }
        if ("bos/ILoginUserService/activeUser".equals(name)) {
            return activeUser((LoginUserDTO) args[1]);
        }
        throw new IllegalArgumentException("no such service: " + name);
    }

    private static Map<String, Object> sendEmail(EmailInfo emailInfo) {
        Map<String, Object> result = new HashMap<>(2);
        String to = emailInfo.getReceiverEmail();
        boolean delivered = to != null && to.contains("@");
        if (delivered) {
            System.out.println("[common mail service] to " + to + " (" + emailInfo.getLang() + "): " + emailInfo.getUrl());
        }
        result.put("success", delivered);
        return result;
    }

    private static boolean activeUser(LoginUserDTO user) {
        try (Connection conn = MCDBUtil.getConnection();
             PreparedStatement active = conn.prepareStatement("UPDATE t_sec_user_u SET fisactived = '1' WHERE fid = ?");
             PreparedStatement uid = conn.prepareStatement("UPDATE t_sec_user SET fuid = ? WHERE fid = ?")) {
            active.setLong(1, user.getUserId());
            uid.setString(1, String.valueOf(user.getUid()));
            uid.setLong(2, user.getUserId());
            return active.executeUpdate() > 0 && uid.executeUpdate() > 0;
        } catch (SQLException e) {
            throw new IllegalStateException("activeUser failed", e);
        }
    }
}
