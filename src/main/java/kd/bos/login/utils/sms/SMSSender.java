/*
 * Contract for sending a text with a signature to one phone number; the boolean reports whether
 * sending succeeded.
 */
package kd.bos.login.utils.sms;

public interface SMSSender {

    boolean sendMessage(String phone, String message, String signature);
}
