/*
 * Sends the text through MessageUtils.sendMessage in the current language, with null in its second
 * argument.
 */
package kd.bos.login.utils.sms.impl;

import kd.bos.lang.Lang;
import kd.bos.login.utils.MessageUtils;
import kd.bos.login.utils.sms.SMSSender;

/**
 * 经云平台消息接口发送短信，不带验证码参数
 */
public class KDSMSSender implements SMSSender {

    @Override
    public boolean sendMessage(String phone, String message, String signature) {
        return MessageUtils.sendMessage(phone, null, message, signature, Lang.get());
    }
}
