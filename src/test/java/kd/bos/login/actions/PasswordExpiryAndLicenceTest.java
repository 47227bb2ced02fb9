/*
 * Covers the password-expiry reset, the licence expiry notice and helpers of ResetPasswordAction.
 * The expiry reset succeeds only when the passwordWarning cache holds, under
 * account-phone-verifyCode, the user id and the same randomCode that the request sends; that entry
 * is then removed. The other tests call ResetPasswordAction directly for the ERP user lookup and
 * for date arithmetic.
 */
package kd.bos.login.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.login.CacheLoginData;
import kd.bos.util.PasswordEncryptUtil;

class PasswordExpiryAndLicenceTest {

    @Test
    void passwordWarningReset() throws Exception {
        TestHost.addUser(5001, "sunyi", "13400000001", "sunyi@example.com", "1");
        // passwordWarning=true selects the expiry path; the same request array is sent three times
        // while the cache entry changes.
        String[] request = {"passwordWarning", "true", "phone", "13400000001", "accountId", "acc6",
            "randomCode", "rc-5001", "password", "Expire123"};
        // With no cache entry, the reset reports a timeout.
        JSONObject overtime = TestHost.post("resetPassword", request);
        assertEquals(true, overtime.getBoolean("overtime"));
        assertEquals("重置密码超时，请重新操作。", overtime.getString("msg"));

        // 登录流程在密码到期提醒时留下的缓存
        CacheLoginData.setAttribute("passwordWarning", "acc6-13400000001-verifyCode", "5001,rc-other");
        // The cached value is userId,randomCode; its randomCode differs from the request's
        // rc-5001, so the request is refused.
        assertEquals("禁止此操作登录，请重新登录。", TestHost.post("resetPassword", request).getString("msg"));

        CacheLoginData.setAttribute("passwordWarning", "acc6-13400000001-verifyCode", "5001,rc-5001");
        // Matching user id and randomCode allow the reset.
        assertEquals(true, TestHost.post("resetPassword", request).getBoolean("success"));
        assertEquals(PasswordEncryptUtil.getEncryptePasswordWithSalt("Expire123", "5001"),
            TestHost.query("SELECT fpassword FROM t_sec_user_u WHERE fid = 5001"));
        // The cache entry is used up, so the same request cannot succeed a second time.
        assertNull(CacheLoginData.getAttribute("passwordWarning", "acc6-13400000001-verifyCode"));
    }

    @Test
    void licenceExpiryNotice() throws Exception {
        // Before any licence with an expiry date exists, nothing is listed.
        assertEquals(0, TestHost.get("validateLicDate").getJSONArray("licenseList").size());
        // Three products: 10 days left, 40 days left and expired yesterday.
        TestHost.sql("INSERT INTO t_lic_license (fprodinstcode, fproductname, fexpiredate) VALUES "
            + "('PI-010', '十天后到期', ?), ('PI-040', '四十天后到期', ?), ('PI-000', '昨天已到期', ?)",
            LocalDate.now().plusDays(10), LocalDate.now().plusDays(40), LocalDate.now().minusDays(1));
        // Only the 10-day product is listed, with days=10, so 40 days lies outside the notice
        // window; the expired one is not listed, and overTime stays false.
        JSONObject notice = TestHost.get("validateLicDate");
        assertEquals(false, notice.getBoolean("overTime"));
        JSONArray list = notice.getJSONArray("licenseList");
        assertEquals(1, list.size());
        assertEquals("十天后到期", list.getJSONObject(0).getString("product"));
        assertEquals(10, list.getJSONObject(0).getIntValue("days"));

        // With mc.system=true the response has no licenseList; the property is cleared in finally
        // so later tests are not affected.
        System.setProperty("mc.system", "true");
        try {
            assertFalse(TestHost.get("validateLicDate").containsKey("licenseList"));
        } finally {
            System.clearProperty("mc.system");
        }
    }

    @Test
    void erpUserInfo() throws Exception {
        // 5002 is an ordinary enabled user.
        TestHost.addUser(5002, "sunyi2", "13400000002", "sun2@example.com", "1");
        TestHost.addUser(5003, "sunsan", "13400000003", "sun3@example.com", "1");
        // 5003 is disabled, so looking it up by phone gives false.
        TestHost.sql("UPDATE t_sec_user SET fenable = '0' WHERE fid = 5003");
        // 5004 is named security and is not found by email either.
        TestHost.addUser(5004, "security", "13400000004", "security@example.com", "1");
        Account account = new Account("acc6", "default");
        // Lookup works by phone or by email for the enabled user.
        assertTrue(ResetPasswordAction.getErpUserInfo(account, "13400000002"));
        assertTrue(ResetPasswordAction.getErpUserInfo(account, "sun2@example.com"));
        assertFalse(ResetPasswordAction.getErpUserInfo(account, "13400000003"));
        assertFalse(ResetPasswordAction.getErpUserInfo(account, "security@example.com"));

        // Clearing db.url makes the database unreachable; the lookup then throws KDException
        // instead of returning false, and the URL is restored in finally.
        String url = System.clearProperty("db.url");
        try {
            assertThrows(KDException.class, () -> ResetPasswordAction.getErpUserInfo(account, "13400000002"));
        } finally {
            System.setProperty("db.url", url);
        }
    }

    @Test
    void dateHelpers() {
        // Only the range 1 to 86400 seconds is checked, because the exact value depends on the
        // time the test runs.
        int seconds = new ResetPasswordAction().getSecondsNextDay();
        assertTrue(seconds > 0 && seconds <= 24 * 3600);
        // differentDays counts calendar days: crossing a year end gives 1.
        assertEquals(1, ResetPasswordAction.differentDays(date(2023, 12, 31), date(2024, 1, 1)));
        // A one-year span that contains a leap day gives 366, and the span without one gives 365.
        assertEquals(366, ResetPasswordAction.differentDays(date(2023, 3, 1), date(2024, 3, 1)));
        assertEquals(365, ResetPasswordAction.differentDays(date(2024, 3, 1), date(2025, 3, 1)));
        // From the first of a leap-year March the result is the 31st of January, which matches
        // stepping back 30 days across a 29-day February.
        assertEquals(date(2024, 1, 31), new ResetPasswordAction().getPreDate(date(2024, 3, 1)));
    }

    private static Date date(int year, int month, int day) {
        // Uses midnight in the system zone so that the time of day does not skew the day
        // differences.
        return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
