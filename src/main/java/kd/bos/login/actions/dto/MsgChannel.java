/*
 * Mutable holder for an email channel's SMTP settings and sender identity, filled through setters
 * after construction. EmailUtils.sendEmailByMsgChannel reads the sender account and display name
 * and the auth flag. When auth is true it also reads the username and password.
 */
package kd.bos.login.actions.dto;

/**
 * 邮件渠道(msg_channel)
 */
public class MsgChannel {

    /**
     * Set only through the constructor or its setter; nothing here derives it from the other
     * fields.
     */
    private boolean notEmpty;
    private String smtpHost;
    private String smtpPort;
    private String username;
    private String password;
    private String fromAccount;
    private String fromUsername;
    private String domain;
    /**
     * Free-form text; nothing in this class interprets its format.
     */
    private String config;
    /**
     * When true, EmailUtils logs in to the SMTP server with username and password; otherwise it
     * sends without credentials.
     */
    private boolean auth;

    public MsgChannel(boolean notEmpty) {
        this.notEmpty = notEmpty;
    }

    public boolean getNotEmpty() {
        return notEmpty;
    }

    public void setNotEmpty(boolean notEmpty) {
        this.notEmpty = notEmpty;
    }

    public String getSmtpHost() {
        return smtpHost;
    }

    public void setSmtpHost(String smtpHost) {
        this.smtpHost = smtpHost;
    }

    public String getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(String smtpPort) {
        this.smtpPort = smtpPort;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    public void setFromAccount(String fromAccount) {
        this.fromAccount = fromAccount;
    }

    public String getFromUsername() {
        return fromUsername;
    }

    public void setFromUsername(String fromUsername) {
        this.fromUsername = fromUsername;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public boolean getAuth() {
        return auth;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }
}
