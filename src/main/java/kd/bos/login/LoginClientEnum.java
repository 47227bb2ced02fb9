/*
 * Kinds of client a login session can come from: web or mobile.
 */
package kd.bos.login;

public enum LoginClientEnum {
    WEB, MOBILE
}
