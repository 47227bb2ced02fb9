/*
 * Pairs the account id that a request asked for with an Account object. Both are fixed at
 * construction and are only read back afterwards.
 */
package kd.bos.login.utils.account;

import kd.bos.dc.api.model.Account;

public class LoginAccount {

    private final String accountId;
    private final Account account;

    /**
     * Neither argument is checked, so a null id is kept as it is.
     */
    public LoginAccount(String accountId, Account account) {
        this.accountId = accountId;
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }

    /**
     * @return 请求指定的账套，可能为空
     */
    public String getAccountId() {
        return accountId;
    }
}
