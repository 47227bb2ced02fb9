/*
 * Format checks for login identifiers; a null value never matches either pattern.
 */
package kd.bos.login.utils;

import java.util.regex.Pattern;

public class ValidationUtils {

    /**
     * Requires word characters, dots, plus or minus before the at sign, then a domain with at
     * least one dot-separated part, so a value that ends at the at sign fails.
     */
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    /** 国内手机号，或 区号-号码 */
    private static final Pattern PHONE = Pattern.compile("^(1[3-9]\\d{9}|\\d{1,4}-\\d{5,15})$");

    public static boolean isEmail(String value) {
        return value != null && EMAIL.matcher(value).matches();
    }

    public static boolean isPhone(String value) {
        return value != null && PHONE.matcher(value).matches();
    }
}
