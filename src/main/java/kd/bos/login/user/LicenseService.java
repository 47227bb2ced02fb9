/*
 * Reads every row of t_lic_license in the account's tenant database and returns one map per row
 * with the product instance code, client ID and client secret. SQL errors become a KDException
 * carrying the database-access message.
 */
package kd.bos.login.user;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.login.utils.LoginUtils;

public class LicenseService {

    /**
     * 许可的产品实例及云平台应用
     */
    public static List<Map<String, Object>> getProductList(Account account) {
        List<Map<String, Object>> products = new ArrayList<>();
        try (Connection conn = MCDBUtil.getConnection(account, AccountUtils.getTenantDBInfo(account));
             PreparedStatement stmt = conn.prepareStatement("SELECT fprodinstcode, fclientid, fclientsecret FROM t_lic_license");
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                // The keys are fixed as prod_inst_code, clientId and clientSecret; null columns
                // give null values.
                Map<String, Object> product = new HashMap<>(4);
                product.put("prod_inst_code", rs.getString(1));
                product.put("clientId", rs.getString(2));
                product.put("clientSecret", rs.getString(3));
                products.add(product);
            }
        } catch (SQLException e) {
            // The SQLException stays as the cause, and its message follows SPLIT_SIGN, so callers
            // see "<localized text>:<driver message>".
            throw new KDException(e, BosErrorCode.sQLConnection,
                ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
        }
        // Empty, never null, when the table has no rows.
        return products;
    }
}
