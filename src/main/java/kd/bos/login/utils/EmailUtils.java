/*
 * Masks email addresses for display, and sends an HTML email over SMTP using a MsgChannel's sender
 * and credentials.
 */
package kd.bos.login.utils;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import kd.bos.login.actions.dto.MsgChannel;

public class EmailUtils {

    /**
     * @return 如 ab***@example.com
     */
    public static String maskEmail(String email) {
        int at = email == null ? -1 : email.indexOf('@');
        if (at < 0) {
            return email;
        }
        return email.substring(0, Math.min(2, at)) + "***" + email.substring(at);
    }

    /**
     * 经邮件渠道的 SMTP 服务器发送 HTML 邮件
     */
    public static void sendEmailByMsgChannel(Properties props, String to, MsgChannel channel, String subject,
        String html) throws MessagingException, UnsupportedEncodingException {
        // props must carry the SMTP connection settings; a new mail session is built on every
        // call.
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        // A blank display name sends from the bare address; otherwise the name is UTF-8 encoded
        // into the From header.
        if (org.apache.commons.lang3.StringUtils.isBlank(channel.getFromUsername())) {
            message.setFrom(new InternetAddress(channel.getFromAccount()));
        } else {
            message.setFrom(new InternetAddress(channel.getFromAccount(), channel.getFromUsername(), "UTF-8"));
        }
        message.setRecipient(MimeMessage.RecipientType.TO, new InternetAddress(to));
        message.setSubject(subject, "UTF-8");
        message.setContent(html, "text/html;charset=UTF-8");
        // With auth, Transport connects using the channel's username and password.
        if (channel.getAuth()) {
            Transport.send(message, channel.getUsername(), channel.getPassword());
        } else {
            Transport.send(message);
        }
    }
}
