/*
 * Mutable holder for one outgoing email: the recipient address, a URL to put in the mail and the
 * language to write it in. All fields stay null until set.
 */
package kd.bos.login.service.dto;

import kd.bos.lang.Lang;

public class EmailInfo {

    private String receiverEmail;
    private String url;
    private Lang lang;

    public String getReceiverEmail() {
        return receiverEmail;
    }

    public void setReceiverEmail(String receiverEmail) {
        this.receiverEmail = receiverEmail;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
