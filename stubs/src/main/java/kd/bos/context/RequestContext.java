/*
 * Stand-in for the platform's request context: the account and language of the current thread's request.
 */
package kd.bos.context;

import kd.bos.dc.api.model.Account;
import kd.bos.lang.Lang;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private Account account;
    private Lang lang;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void remove() {
        CURRENT.remove();
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
