/*
 * Looks up users in two ways. getUserList goes through the business data layer on the bos_user
 * entity and filters by one identifying property and, optionally, by enabled status.
 * getErpUserInfoByUserId runs direct SQL on t_sec_user for the number, true name and org. The
 * short getUserList overload selects a fixed property list. Both turn "nothing found" into a
 * sentinel: null for getUserList and an empty map for the SQL lookup.
 */
package kd.bos.login.user;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.utils.AdminUtils;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LoginUserService {

    /**
     * Default selection; it includes pswhisstr, so callers also get the password history.
     */
    private static final String USER_PROPERTIES = "id,number,name,truename,username,phone,email,usertype,pswhisstr";

    public static DynamicObject[] getUserList(String value, UserProperType type, Boolean ignoreEnable) {
        return getUserList(value, type, USER_PROPERTIES, ignoreEnable);
    }

    /**
     * @param ignoreEnable 为 false 时只查可用用户
     * @return 未查到用户时为 null
     */
    public static DynamicObject[] getUserList(String value, UserProperType type, String selectProperties,
        Boolean ignoreEnable) {
        // 管理员账号按用户名查找其绑定的邮箱
        boolean admin = type == UserProperType.Email && AdminUtils.getAdminList().contains(value);
        // For the four built-in admin names, an Email lookup filters on username instead. So
        // getUserList("administrator", Email, ...) matches the user whose username is
        // administrator, not the email field.
        QFilter filter = new QFilter(admin ? UserProperType.UserName.getProperty() : type.getProperty(), "=", value);
        // Only Boolean.TRUE skips the enable filter; FALSE and null both add enable = "1".
        QFilter[] filters = Boolean.TRUE.equals(ignoreEnable) ? new QFilter[] {filter}
            : new QFilter[] {filter, new QFilter("enable", "=", "1")};
        // The last argument orders rows by id, so callers that take users[0] get the lowest id.
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", selectProperties, filters, "id");
        // An empty result becomes null, so callers must null-check rather than test the length.
        return users.length == 0 ? null : users;
    }

    public static Map<String, String> getErpUserInfoByUserId(Account account, String userId, String lang) {
        Map<String, String> userInfo = new HashMap<>(4);
        try (Connection conn = MCDBUtil.getConnection(account, AccountUtils.getTenantDBInfo(account));
             PreparedStatement stmt = conn.prepareStatement("SELECT fnumber, ftruename, forgid FROM t_sec_user WHERE fid = ?")) {
            // userId is bound as a string.
            stmt.setString(1, userId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    userInfo.put("number", rs.getString(1));
                    userInfo.put("truename", rs.getString(2));
                    userInfo.put("forgid", rs.getString(3));
                }
            }
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQLConnection,
                ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
        }
        // Empty when no row matches; only the first row is read.
        return userInfo;
    }
}
