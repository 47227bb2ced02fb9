/*
 * Sets a user's password during activation. The request constructor decrypts the submitted
 * password. customVerifyPassword checks its length, and verifyPwdByStrategy checks letters, digits
 * and history. resetPassWord encrypts the password with the user's salt, rolls the password
 * history and writes both to t_sec_user_u, and it writes whatever password is held without
 * checking it. The account used for the update is set only by the request constructor.
 */
package kd.bos.login.actions.dto;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.login.service.dto.LoginUserDTO;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.user.PswStrategyService;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.util.PasswordEncryptUtil;

/**
 * 激活用户时设置密码
 */
public class ActiveUserService {

    /**
     * The written history keeps at most this many encrypted passwords, the new one included.
     */
    private static final int PASSWORD_HIS_SIZE = 10;

    /**
     * Compared with "true"; any other value, including null, leaves fisactived untouched.
     */
    private String isActived;
    private Account account;
    private String password;

    /**
     * @param isActived 为 "true" 时同时置用户为已激活
     */
    public ActiveUserService(String isActived) {
        this.isActived = isActived;
    }

    public ActiveUserService(HttpServletRequest request, String account, Account currentCenter) {
        // Always "false" on this path, so the password changes without the user being marked
        // active.
        this("false");
        this.account = currentCenter;
        // Null when decryption fails, and customVerifyPassword then reports that as a length
        // error.
        this.password = LoginUtils.getDecryptedPassword(request.getParameter("password"), account,
            request.getParameter("accessKey"), currentCenter.getAccountId());
    }

    public Map<String, Object> customVerifyPassword() {
        return PswStrategyService.customVerifyPassword(password);
    }

    public Map<String, Object> verifyPwdByStrategy(Map<String, String> userInfo, Account currentCenter) {
        String fid = userInfo.get("fid");
        // fid must be a decimal user ID; a missing fid makes Long.parseLong throw
        // NumberFormatException.
        return PswStrategyService.verifyPwdByStrategy(currentCenter, Long.parseLong(fid), password, getPasswordHis(fid));
    }

    /**
     * 以用户的盐加密新密码，追加到历史密码(最多10个)后写入
     */
    public boolean resetPassWord(Map<String, String> userInfo, LoginUserDTO loginUserDTO) {
        String fid = userInfo.get("fid");
        String encrypt = PasswordEncryptUtil.getEncryptePasswordWithSalt(password, LoginUtils.getCorrectUserIDSalt(fid));
        String passwordHis = getPasswordHis(fid);
        // A blank or missing history gives an empty array, so the new history holds only the new
        // password.
        String[] history = passwordHis == null || passwordHis.trim().isEmpty() ? new String[0] : passwordHis.split(",");
        StringBuilder sb = new StringBuilder();
        // The start index leaves at most nine old entries: with 12 stored, i runs from 3 to 11,
        // keeping 9, and the new password makes 10.
        for (int i = Math.max(0, history.length - PASSWORD_HIS_SIZE + 1); i < history.length; i++) {
            sb.append(history[i]).append(',');
        }
        loginUserDTO.setPassword(encrypt);
        loginUserDTO.setPasswordHis(sb.append(encrypt).toString());
        // The WHERE clause uses loginUserDTO.getUserId(), not fid, so the caller must set the user
        // ID on the DTO.
        return resetUserPassword(loginUserDTO);
    }

    public boolean resetUserPassword(LoginUserDTO loginUserDTO) {
        // The active flag is a fixed literal in the SQL; every value from the caller goes through
        // a placeholder.
        String sql = "UPDATE t_sec_user_u SET fpassword = ?, fpswhisstr = ?"
            + ("true".equals(isActived) ? ", fisactived = '1'" : "") + " WHERE fid = ?";
        try (Connection conn = MCDBUtil.getConnection(account, AccountUtils.getTenantDBInfo(account));
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, loginUserDTO.getPassword());
            stmt.setString(2, loginUserDTO.getPasswordHis());
            stmt.setLong(3, loginUserDTO.getUserId());
            // False when no row has that fid.
            return stmt.executeUpdate() > 0;
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQLConnection,
                ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
        }
    }

    private String getPasswordHis(String fid) {
        DynamicObject[] users = LoginUserService.getUserList(fid, UserProperType.UserId, "id,pswhisstr", Boolean.TRUE);
        // Null when no user matches; otherwise the first row is read, and disabled users count
        // because ignoreEnable is TRUE.
        return users == null ? null : users[0].getString("pswhisstr");
    }
}
