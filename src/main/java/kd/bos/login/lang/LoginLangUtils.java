/*
 * Resolves the login language from the request, and reads or sets the current thread's language
 * through the request context.
 */
package kd.bos.login.lang;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;

public class LoginLangUtils {

    /**
     * 请求参数 language 指定的语言，未指定时为中文
     */
    public static Lang getLoginLanguage(HttpServletRequest request) {
        Lang lang = Lang.from(request.getParameter("language"));
        // Whenever Lang.from returns null, the login falls back to zh_CN.
        return lang == null ? Lang.zh_CN : lang;
    }

    public static void setLang(Lang lang) {
        RequestContext.get().setLang(lang);
    }

    public static Lang getLang() {
        return Lang.get();
    }
}
