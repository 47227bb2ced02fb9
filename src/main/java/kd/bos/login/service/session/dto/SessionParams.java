/*
 * Mutable holder for a session's client kind (web or mobile) and the client IP address as a
 * string; both stay null until set.
 */
package kd.bos.login.service.session.dto;

import kd.bos.login.LoginClientEnum;

public class SessionParams {

    private LoginClientEnum clientEnum;
    private String IP;

    public LoginClientEnum getClientEnum() {
        return clientEnum;
    }

    public void setClientEnum(LoginClientEnum clientEnum) {
        this.clientEnum = clientEnum;
    }

    public String getIP() {
        return IP;
    }

    public void setIP(String IP) {
        this.IP = IP;
    }
}
