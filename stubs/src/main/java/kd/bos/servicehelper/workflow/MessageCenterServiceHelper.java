/*
 * Stand-in for the platform's message center: the message-template rows (t_msg_template) for the
 * thread's language.
 */
package kd.bos.servicehelper.workflow;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.utils.MCDBUtil;
import kd.bos.lang.Lang;

public class MessageCenterServiceHelper {

    public static List<String> getMessageTemplateByFilters(String msgType, String channel, String number,
        String entityNumber) {
        String sql = "SELECT fcontent FROM t_msg_template WHERE fmsgtype = ? AND fchannel = ? AND fnumber = ? "
            + "AND fentitynumber = ? AND flang = ?";
        List<String> templates = new ArrayList<>();
        try (Connection conn = MCDBUtil.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, msgType);
            stmt.setString(2, channel);
            stmt.setString(3, number);
            stmt.setString(4, entityNumber);
            stmt.setString(5, Lang.get().name());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    templates.add(rs.getString(1));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("message templates unavailable", e);
        }
        return templates;
    }
}
