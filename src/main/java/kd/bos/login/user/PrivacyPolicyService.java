/*
 * Records that a user signed the privacy policy. It inserts one row with the user ID, the client's
 * remote host and the database's current timestamp into t_sec_privacysign. The account is resolved
 * from the request, so the row goes to that account's tenant database.
 */
package kd.bos.login.user;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.util.NetAddressUtils;

public class PrivacyPolicyService {

    /**
     * 记录用户签署隐私协议
     */
    public static void signPrivacyPolicy(HttpServletRequest request, String userId) {
        Account account = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
        try (Connection conn = MCDBUtil.getConnection(account, AccountUtils.getTenantDBInfo(account));
             PreparedStatement stmt = conn.prepareStatement(
                 "INSERT INTO t_sec_privacysign (fuserid, fip, fsigntime) VALUES (?, ?, CURRENT_TIMESTAMP)")) {
            stmt.setString(1, userId);
            stmt.setString(2, NetAddressUtils.getRemoteHost(request));
            // Each call inserts a new row; repeated signing is not merged here.
            stmt.executeUpdate();
        } catch (SQLException e) {
            // Driver errors surface as KDException with the database-access text, then SPLIT_SIGN,
            // then the driver message.
            throw new KDException(e, BosErrorCode.sQLConnection,
                ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
        }
    }
}
