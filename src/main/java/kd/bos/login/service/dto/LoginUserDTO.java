/*
 * Mutable carrier that takes a user's password fields into ActiveUserService.resetUserPassword.
 */
package kd.bos.login.service.dto;

public class LoginUserDTO {

    /**
     * Stored as given; ActiveUserService puts the salted, encrypted form here.
     */
    private String password;
    /**
     * Comma-separated encrypted passwords, oldest first and newest last.
     */
    private String passwordHis;
    /**
     * Matched against fid in the UPDATE; it stays 0 if never set.
     */
    private long userId;
    private long uid;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPasswordHis() {
        return passwordHis;
    }

    public void setPasswordHis(String passwordHis) {
        this.passwordHis = passwordHis;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }
}
