/*
 * Stand-in for the platform's licence service: the licences of t_lic_license that expire within 30 days,
 * each with its product and the days left. The rows are read as they are.
 */
package kd.bos.license.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dc.utils.MCDBUtil;
import kd.bos.license.api.ILicenseService;

public class LicenseServiceImpl implements ILicenseService {

    private static final int NOTICE_DAYS = 30;

    @Override
    public List<Map<String, Object>> getLicenseExpireNotice() {
        String sql = "SELECT fproductname, fexpiredate FROM t_lic_license WHERE fexpiredate >= ? AND fexpiredate <= ? "
            + "ORDER BY fexpiredate";
        LocalDate today = LocalDate.now();
        List<Map<String, Object>> notices = new ArrayList<>();
        try (Connection conn = MCDBUtil.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setObject(1, today);
            stmt.setObject(2, today.plusDays(NOTICE_DAYS));
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    LocalDate expireDate = rs.getObject(2, LocalDate.class);
                    Map<String, Object> notice = new HashMap<>(4);
                    notice.put("product", rs.getString(1));
                    notice.put("expireDate", expireDate.toString());
                    notice.put("days", ChronoUnit.DAYS.between(today, expireDate));
                    notices.add(notice);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("licences unavailable", e);
        }
        return notices;
    }
}
