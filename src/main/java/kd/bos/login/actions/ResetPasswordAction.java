/*
 * Serves the login page's self-service account flows: image captchas, password recovery by SMS
 * code or emailed link, the password reset itself, and account activation through a remote cloud
 * service. Steps hand off to each other through CacheLoginData entries in the "resetpwd" and
 * "activepwd" namespaces. getVerifyCode stores the captcha text under phone plus token, and
 * verifyCode turns that entry into "true". verifyPhone or verifyEmail need that marker before
 * sending. verifyPhoneCode checks the SMS code and issues a one-time random code, which
 * resetPassword needs before it writes a new password hash. Activation takes its own route:
 * getCloudPhoneCode asks the cloud service to send a code, activeUser confirms it with the
 * service, and both sign their requests with SHA-1 over the product credentials.
 */
package kd.bos.login.actions;

import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.dlock.DLock;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.service.LicenseServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.VerifyCode;
import kd.bos.login.actions.dto.ActiveUserService;
import kd.bos.login.actions.dto.MsgChannel;
import kd.bos.login.emun.TipLevel;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.model.Language;
import kd.bos.login.service.SessionComService;
import kd.bos.login.service.dto.EmailInfo;
import kd.bos.login.service.dto.LoginUserDTO;
import kd.bos.login.service.impl.SessionComServiceImpl;
import kd.bos.login.service.session.dto.SessionParams;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.user.ConfigureationService;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.login.user.LicenseService;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.user.PrivacyPolicyService;
import kd.bos.login.user.PswStrategyService;
import kd.bos.login.user.SmsService;
import kd.bos.login.util.GlobalDeployUtils;
import kd.bos.login.utils.AdminUtils;
import kd.bos.login.utils.AgentUtil;
import kd.bos.login.utils.EmailUtils;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.LocalCacheUtils;
import kd.bos.login.utils.LoginPropertiesUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.MessageUtils;
import kd.bos.login.utils.ParametersUtils;
import kd.bos.login.utils.PswStrategyUtils;
import kd.bos.login.utils.QRcodeUtils;
import kd.bos.login.utils.RSAUtils;
import kd.bos.login.utils.StrategeUtils;
import kd.bos.login.utils.TransferUtil;
import kd.bos.login.utils.ValidationUtils;
import kd.bos.login.utils.account.LoginAccount;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.login.utils.log.AppLogParams;
import kd.bos.login.utils.log.LoginLogUtils;
import kd.bos.login.utils.sms.LoginMessageUtils;
import kd.bos.login.utils.sms.SMSSender;
import kd.bos.login.utils.sms.impl.KDSMSSender;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.PswStrategyCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.url.UrlService;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.PasswordEncryptUtil;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Has no instance fields. Anything a later request needs is written to CacheLoginData under the
 * RESETPWD, ACTIVEPWD or PASSWORD_WARNING namespace, so a request's state does not depend on which
 * object handled the step before it.
 */
public class ResetPasswordAction{

    private static final String RANDOM_CODE = "randomCode";
    private static final String MSG = "msg";
    private static final String PASSWORD_WARNING = "passwordWarning";
    private static final String OVER_TIME = "overTime";
    /**
     * Prefix for the two entries sendEmail writes per link: "findPswByEmail_" + link key maps to
     * the user id, and "findPswByEmail_" + user id maps to the account id. resetPassword reads
     * both in email mode, and both expire after the configured link lifetime.
     */
    private static final String FIND_PSW_BY_EMAIL_KEY = "findPswByEmail_";
    private static final String DESCRIPTION_CN = "description_cn";
    private static final String ERRCODE = "errcode";
    private static final String SIGNITURE_STR = "&signiture=";
    private static final String TIMESTAMP_STR = "&timestamp=";
    private static final String PROD_INST_CODE_STR = "&prod_inst_code=";
    private static final String UTF_8 = "UTF-8";
    private static final String CLIENT_ID_STR = "?client_id=";
    private static final String UID_STR = "&uid=";
    private static final String PROD_INST_CODE = "prod_inst_code";
    private static final String NUMBER = "number";
    private static final String ERROR_TIME = "errorTime";
    /**
     * Suffix for the tenant-scoped entry holding the sent SMS code for 300 seconds. It is kept
     * apart from the plain phone entry, which holds the same code only for the SMS timeout and
     * serves as the resend lock.
     */
    private static final String P_CODE= "pCode";
    private static final String ERROR = "error";
    private static final String RESET_PASSWORD_ACTION_7 = "ResetPasswordAction_7";
    private static final String ACCOUNT_ID = "accountId";
    /**
     * Suffix for the daily send counters. Email counters are keyed email + "totalTime". SMS
     * counters are keyed phone + "totalTime" + tenant id. Both expire at the next local midnight
     * via getSecondsNextDay.
     */
    private static final String TOTAL_TIME = "totalTime";
    private static final String E_MAIL = "eMail";
    private static final String LEVEL = "level";
    private static final String SUCCESS = "success";
    private static final String BOS_LOGIN = "bos-login";
    private static final String V_CODE_TIME = "vCodeTime";
    private static final String V_CODE = "vCode";
    private static final String REFRESH_CODE = "refreshCode";
    private static final String EMAIL = "email";
    private static Log logger = LogFactory.getLog(ResetPasswordAction.class);

    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String PHONE = "phone";
    public static final String SMSCODE = "smscode";
    public static final String CONTENT = "content";
    public static final String SIGNATURE = "signature";
    public static final String COUNTRY_CODE = "country_code";
    private static final int HTTP_STATUS_OK = 200;
    /**
     * 验证码过期时间(s)
     */
    private static final int VERIFYCODE_TIMEOUT = 60;
    
    /**
     * 验证码较长过期时间(s)
     */
    private static final int VERIFYCODE_LONGTIME = 300;
    /**
     * 重置密码key
     */
    private static final String RESETPWD = "resetpwd";

    /**
     * 激活密码key
     */
    private static final String ACTIVEPWD = "activepwd";
    
    /**
     * 重置密码来源IP key后缀
     * 用于记录发送验证码时的来源IP，校验验证码时若IP变化则记录告警日志
     */
    private static final String RESETPWD_IP_SUFFIX = "_resetpwd_ip";

    /**
     * 字符0
     */
    private static final String VALUE_0 = "0";

    /**
     * 字符1
     */
    private static final String VALUE_1 = "1";

    /**
     * Draws a new captcha image and returns it as a base64 JPEG data URI, together with a random
     * UUID token and the lifetime in milliseconds. The caller must send the same phone value and
     * token to verifyCode, or to getCloudPhoneCode for activation, because the cache key is their
     * plain concatenation.
     */
    public void getVerifyCode(HttpServletRequest request, HttpServletResponse response)
        throws IOException{
        
        try {
        	// 获取语言参数值
    		Lang lang = LoginLangUtils.getLoginLanguage(request);
    		LoginLangUtils.setLang(lang);
            VerifyCode vc = new VerifyCode();
            BufferedImage bim = vc.getImage();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(bim, "JPEG", out);
            String content = Base64.encodeBase64String(out.toByteArray());
            response.setCharacterEncoding(UTF_8);
            response.setContentType("text/json;charset=UTF-8");
            
            String verifycode = vc.getText();
            String vCodeToken = UUID.randomUUID().toString();
            
            String phone = request.getParameter(PHONE);
            // Key is phone + token, for example "13800000000" + "9f1c…" in the resetpwd namespace,
            // kept 60 seconds. A missing phone parameter makes Java concatenate "null" + token; a
            // later lookup that also omits phone builds the same string, so the pair still
            // matches.
            CacheLoginData.setAttribute(RESETPWD, phone + vCodeToken, verifycode, VERIFYCODE_TIMEOUT);
            
            Map<String, String> map = new HashMap<>();
            map.put(CONTENT, "data:image/jpeg;base64," + content);
            map.put(V_CODE, vCodeToken);
            // Lifetime is reported in milliseconds for the page's countdown: 60 × 1000 = 60000.
            map.put(V_CODE_TIME, String.valueOf(VERIFYCODE_TIMEOUT * 1000));
            DLock.create(vCodeToken);
            ActionUtil.writeResponseJson(response, JSONUtils.toString(map));
            
        } catch (Exception e) {
            logger.error("getVerifyCode", e);
            String resp = LoginUtils.getLoginResponse(VALUE_1,
                ResManager.loadKDString("系统错误，请联系系统管理员。", "LoginAction_0", BOS_LOGIN,
                    new Object[0]));
            ActionUtil.writeResponseJson(response, resp);
        }  
    }
    
    /**
     * Checks the typed captcha against the cached text, ignoring case, and records the outcome
     * under the same key for 300 seconds. A stored "aB3x" accepts "AB3X".
     */
    public void verifyCode(HttpServletRequest request, HttpServletResponse response)
        throws IOException{
    	// 获取语言参数值
    	Lang lang = LoginLangUtils.getLoginLanguage(request);
		LoginLangUtils.setLang(lang);
        
        String token = request.getParameter("token");
        String vCode = request.getParameter(V_CODE);
        String phone = request.getParameter(PHONE);
        String vCodeCache = CacheLoginData.getAttribute(RESETPWD, phone + token);
        
        Map<String, Object> mpData = new HashMap<>();
        // Null means the 60-second captcha entry expired, or it was never issued for this phone
        // and token pair.
        if (vCodeCache == null) {
            mpData.put(SUCCESS, false);
            mpData.put(MSG,
                ResManager.loadKDString("验证码超时，请刷新后重新输入。",
                    "ResetPasswordAction_1", BOS_LOGIN, new Object[0]));
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(response, result);
            return;
        }
        
        // After a wrong guess the entry holds "verifyCodeFalse" instead of the captcha text, so
        // each captcha gets one attempt. The explicit check stops a user from passing by typing
        // that literal word.
        boolean isSame = !"verifyCodeFalse".equals(vCodeCache) && vCodeCache.equalsIgnoreCase(vCode);
        if(isSame) {
            // "true" is the marker getValidFormatResult and verifyEmail look for. The 300-second
            // lifetime gives the user time to ask for the SMS or email.
            CacheLoginData.setAttribute(RESETPWD, phone + token, "true", VERIFYCODE_LONGTIME);
            mpData.put(SUCCESS, true);
        } else {
            CacheLoginData.setAttribute(RESETPWD, phone + token, "verifyCodeFalse", VERIFYCODE_LONGTIME);
            mpData.put(SUCCESS, false);
            mpData.put(MSG, ResManager
                .loadKDString("输入图形验证码错误，请重新输入。", "ResetPasswordAction_2", BOS_LOGIN, new Object[0]));
        }
        
        String result = JSONUtils.toString(mpData);
        ActionUtil.writeResponseJson(response, result);
    }
    
    /**
     * 发送短信找回密码
     * 
     * @param servletRequest
     * @param servletResponse
     * @throws IOException
     */
    public void verifyPhone(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
        throws IOException {
        
        // Sends a recovery code by SMS, or by QR image when QR mode is configured. First it checks
        // the captcha marker and the input format, then the resend window. Sending runs inside a
        // per-account, per-phone distributed lock. The captcha marker is removed afterwards, and
        // on success the client IP is stored so verifyPhoneCode can compare it.
        Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
        LoginLangUtils.setLang(lang);
        Account currentCenter =
                LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.empty())
                    .getAccount();
        // 短信验证码有效期
        int msgTimeout = LoginMessageUtils.getMsgTimeout(currentCenter);
        Map<String, Object> mpData = new HashMap<>(8);
        String vCodeToken = servletRequest.getParameter(V_CODE);
        String phone = servletRequest.getParameter(PHONE);
        String accountId = currentCenter.getAccountId();

        // getValidFormatResult always returns a new map, and it holds a success key only when a
        // check failed. On a pass, the empty map is what gets handed on to the later steps.
        mpData = getValidFormatResult(servletRequest, currentCenter, phone, vCodeToken);
        if(mpData != null && "false".equals(String.valueOf(mpData.get(SUCCESS)))) {
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        }

        // Early resend check outside the lock answers quickly when a code went out within the
        // timeout. prepareAndSendMsg repeats it under the lock because two requests can both pass
        // this point before either sends.
        mpData = getCheckSendResult(phone, mpData, msgTimeout, accountId);
        if(mpData != null && "false".equals(String.valueOf(mpData.get(SUCCESS)))) {
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        }
        
        DLock lock = null;
        boolean locked = false;
        Map<String, Object> map = null;
        try {
            // Lock name is account id + phone, so concurrent sends for one phone in one tenant are
            // serialized. A request that cannot take the lock within the given wait does not send,
            // and map stays null.
            lock = DLock.create(currentCenter.getAccountId() + phone);
            locked = lock.tryLock(3000);
            if(locked){
                map = prepareAndSendMsg(servletRequest, servletResponse, phone, mpData);
            }
        } catch (Exception ex){
            logger.error("resetPassword异常", ex);
            CacheLoginData.remove(RESETPWD, phone + vCodeToken);
            ActionUtil.writeResponseJson(servletResponse, LoginUtils.getLoginResponse(VALUE_1, ResManager
                .loadKDString("发送验证码失败，请联系管理员。", "ResetPasswordAction_93", BOS_LOGIN, new Object[0])));
            return;
        } finally {
            // Unlocks only when this call actually acquired the lock.
            if (lock != null && locked){
                lock.unlock();
            }
        }
        
        // Adds the countdown only for a successful result that has not already set one.
        setMapTime(map, msgTimeout);
        
        // Removed whatever the outcome (sent, refused or lock not acquired), so one solved captcha
        // covers one send attempt.
        CacheLoginData.remove(RESETPWD, phone + vCodeToken);

        if (map != null && Boolean.TRUE.equals(map.get(SUCCESS))) {
            String clientIP = NetAddressUtils.getRemoteHost(servletRequest);
            // IP is kept 300 seconds under a tenant-scoped key. verifyPhoneCode only logs when it
            // differs; it does not refuse the request.
            CacheLoginData.setAttribute(RESETPWD, tenantCacheKey(accountId, phone + RESETPWD_IP_SUFFIX), clientIP, VERIFYCODE_LONGTIME);
        }
        String result = JSONUtils.toString(map);
        ActionUtil.writeResponseJson(servletResponse, result);
    }

    /**
     * Sets vCodeTime to msgTimeout in milliseconds when the map reports success as a Boolean and
     * has no vCodeTime yet; a timeout of 60 gives 60000. A null map is left alone.
     */
    private void setMapTime(Map<String, Object> map, int msgTimeout) {
        if (null != map) {
            boolean timeFlag = null != map.get(SUCCESS) && (boolean) map.get(SUCCESS)
                    && null == map.get(V_CODE_TIME);
            if (timeFlag) {
                map.put(V_CODE_TIME, (msgTimeout) * 1000);
            }
        }
    }

    /**
     * 通过邮箱找回密码
     * 
     * @param servletRequest
     * @param servletResponse
     * @throws IOException
     */
    public void verifyEmail(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
        throws IOException {

        // Emails a password-reset link. The checks run in a fixed order: address format (admin
        // account names are exempt), captcha marker, five-minute resend lock, then a daily cap of
        // 10. Counters and the resend lock are written only after mail actually went to a
        // registered user.
        Account currentCenter =
                LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.empty())
                    .getAccount();
        Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
        LoginLangUtils.setLang(lang);
        Map<String, Object> mpData = new HashMap<>();
        String email = servletRequest.getParameter(EMAIL);
        String vCodeToken = servletRequest.getParameter(V_CODE);
        String vCodeTokenValue = CacheLoginData.getAttribute(RESETPWD, email + vCodeToken);
        // Names on the admin list pass the format check even though they are not email addresses.
        // sendEmail then handles them by returning a "no bound email" warning when no user carries
        // that email.
        boolean isAdmin = AdminUtils.getAdminList().contains(email);

        if (!ValidationUtils.isEmail(email) && !isAdmin) {
            mpData.put(SUCCESS, false);
            // Outside global deployment the warning level and customMsg flag are added; in global
            // deployment only the message is sent.
            boolean isGlobalDeploy =
                    GlobalDeployUtils.isGlobalDeploy(RevProxyUtil.getTenantId(servletRequest));
            if (!isGlobalDeploy) {
                mpData.put(LEVEL, TipLevel.WARN.getLevel());
                mpData.put("customMsg", true);
            }
            mpData.put(MSG,
                ResManager.loadKDString("邮箱格式错误。", "ResetPasswordAction_94", BOS_LOGIN,
                    new Object[0]));
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        }

        // Needs exactly the "true" marker written by verifyCode; an expired entry, a failed
        // captcha ("verifyCodeFalse") or an already consumed entry all get the refresh-captcha
        // reply.
        if(!"true".equals(vCodeTokenValue)) {
            mpData.put(SUCCESS, false);
            mpData.put(REFRESH_CODE, true);
            mpData.put(LEVEL, TipLevel.WARN.getLevel());
            mpData.put(MSG,
                ResManager.loadKDString("图片验证码失效，请重新输入。",
                    "ResetPasswordAction_4", BOS_LOGIN, new Object[0]));
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        }
        // Overwrites the marker with an empty value straight after the check, so the same captcha
        // cannot authorize a second email even if a later check fails.
        CacheLoginData.setAttribute(RESETPWD, email + vCodeToken, "", 0);

        // 重新发送判定
        String attribute = CacheLoginData.getAttribute(RESETPWD, email);
        // A non-blank value is the "send" marker set below for 300 seconds after a successful
        // mail.
        if (attribute != null && attribute.trim().length() != 0) {
            mpData.put(SUCCESS, false);
            mpData.put(MSG,
                ResManager.loadKDString("邮件已发送，5分钟内无法重复发送。",
                    "ResetPasswordAction_5", BOS_LOGIN, new Object[0]));
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        }
        
        // Missing counter means no mail yet today. A stored "10" is refused, while a stored "3"
        // leads to "4" being written after a successful send. The counter expires at the next
        // midnight.
        String total = CacheLoginData.getAttribute(RESETPWD, email + TOTAL_TIME);
        int totalCount = 0;
        if (total != null) {
            totalCount = Integer.parseInt(total);
            if (totalCount >= 10) {
                mpData.put(SUCCESS, false);
                mpData.put(MSG,
                    ResManager.loadKDString("今日邮箱发送次数已达10次上限。",
                        "ResetPasswordAction_6", BOS_LOGIN, new Object[0]));
                String result = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, result);
                return;
            }
        }
        // Incremented before sending but written back only when a registered user was mailed, so
        // failed sends and unknown addresses do not use up the daily quota.
        totalCount++;
        // 发送邮件
        Map<String, Object> map = sendEmail(servletRequest, currentCenter, email);

        AppLogParams appLogParams = LoginLogUtils.initParams(servletRequest, currentCenter, email,
            EMAIL);
        appLogParams.setOpName("find_password");
        appLogParams.setOpResId("ResetPasswordAction_89");
        appLogParams.setOpProjId(BOS_LOGIN);

        // Success with user "0" means no account has this email. The reply is still {success:true}
        // with no message, the same as a real send for a non-admin, but nothing is counted and the
        // log entry is marked failed.
        if (map.get(SUCCESS) instanceof Boolean && (boolean) map.get(SUCCESS)) {
            if (VALUE_0.equals(map.get("user"))){
                appLogParams.setResult(false);
            } else {
                CacheLoginData.setAttribute(RESETPWD, email + TOTAL_TIME, String.valueOf(totalCount),
                    getSecondsNextDay());
                CacheLoginData.setAttribute(RESETPWD, email, "send",
                    VERIFYCODE_LONGTIME); // 5分钟内禁止重复发送
                appLogParams.setAdmin(isAdmin);
                LoginLogUtils.addAppLog(appLogParams);
            }
            
            mpData.put(SUCCESS, true);
            // The masked address that sendEmail adds for admins is shown only when admin tips are
            // not switched off.
            if (StringUtils.isNotEmpty((String)map.get(MSG)) && !ParametersUtils.closeAdminTips()){
                mpData.put(MSG, map.get(MSG));
            }
        } else {
            // Copies the failure message and level from sendEmail, then forces success to false in
            // case the map said otherwise.
            mpData.putAll(map);
            mpData.put(SUCCESS, false);
        }
        
        String result = JSONUtils.toString(mpData);
        ActionUtil.writeResponseJson(servletResponse, result);
    }
    
    /**
     * 距离次日零点的秒数
     * 
     * @return second
     */
    public int getSecondsNextDay() {
        // Seconds from now to the next local midnight, used as the expiry for daily counters. At
        // 23:59:30 it returns 30; at exactly 00:00:00.000 it returns 86400.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Integer division drops the leftover milliseconds, so the value rounds down.
        Long seconds = (cal.getTimeInMillis() - System.currentTimeMillis()) / 1000;
        return seconds.intValue();
    }
    
    /**
     * Does the send itself while verifyPhone holds the lock. It re-checks the resend window,
     * creates a code, and tells an unknown phone apart from a real or admin account. It then
     * applies the daily cap, sends by SMS or QR image, and writes the code, resend-lock and
     * counter entries.
     */
    private Map<String, Object> prepareAndSendMsg(HttpServletRequest servletRequest,
        HttpServletResponse servletResponse, String phone, Map<String, Object> mpData)
            throws Exception {
        
        Account currentCenter =
                LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.empty())
                    .getAccount();
        String accountId = currentCenter.getAccountId();
        // 短信验证码有效期
        int msgTimeout = LoginMessageUtils.getMsgTimeout(currentCenter);
        // 重新发送判定
        mpData = getCheckSendResult(phone, mpData, msgTimeout, accountId);
        if (mpData != null && "false".equals(String.valueOf(mpData.get(SUCCESS)))) {
            return mpData;
        }
        String type = servletRequest.getParameter("type");
        String pCodeStr = getSmsCode();
        // 二维码信息
        String qrCode = "";
        boolean isAdmin = AdminUtils.getAdminList().contains(phone);
        // checkUser sets success true only when a non-admin phone (or email when type is email)
        // matches no user. Found users and admins come back without a success key and fall through
        // to the real send below.
        mpData = checkUser(phone, mpData, isAdmin, msgTimeout, type);
        // For an unknown account the reply looks like a normal send, with success, countdown and a
        // QR code when QR mode is on (state "0"). No message is sent and the daily counter is
        // untouched.
        if (mpData != null && "true".equals(String.valueOf(mpData.get(SUCCESS)))) {
            if (isQrCodeSms(null, currentCenter)) {
                qrCode = getQRcodeSms(currentCenter, phone, pCodeStr, VALUE_0);
                mpData.put("qrCodeTime", 5 * 60 * 1000);
                mpData.put("qrCode", qrCode);
            }
            // The "sent" marker makes resend attempts for an unknown phone behave like those for a
            // real one. No code entry is written, so verifyPhoneCode later finds no code and,
            // seeing _sendStatus "false", replies that the code is wrong.
            CacheLoginData.setAttribute(RESETPWD, tenantCacheKey(accountId, phone), "sent",
                    msgTimeout);
            return mpData;
        }
        // 当日发送次数
        int totalCount = 0;
        // Counter key is phone + "totalTime" + tenant id, for example "13800000000totalTimet1"; it
        // is not built with tenantCacheKey.
        String total = CacheLoginData.getAttribute(RESETPWD,
            phone + TOTAL_TIME + RevProxyUtil.getTenantId(servletRequest));
        if (total != null) {
            totalCount = Integer.parseInt(total);
            // At 10 sends already today the request is refused with the SMS-limit error, before
            // any code is sent.
            if (totalCount >= 10) {
                mpData = new HashMap<>(4);
                mpData.put(SUCCESS, false);
                mpData.put(MSG, ErrorCodeUtils.getSMSOverTimesError());
                return mpData;
            }
        }
        totalCount++;
        // The localized template carries %1s, which becomes the six-digit code, for example
        // "…：042917，…".
        String message = String.format(
            ResManager.loadKDString("验证码：%1s，来自手机找回密码，5分钟内有效。",
                "ResetPasswordAction_11", BOS_LOGIN, new Object[0]),
            pCodeStr);
        // Signature comes from the tenant SMS configuration for the current language; when none is
        // found, a localized default platform name is used.
        String signature =
                parseSmsConfig(SmsService.getSmsConfig(currentCenter));
        if (StringUtils.isBlank(signature)) {
            signature = ResManager.loadKDString("示例平台", "ResetPasswordAction_12", BOS_LOGIN,
                new Object[0]);
        }
        String adminPhone = "";
        boolean sendMessage = false;
        // 管理员账号先查询其关联用户的手机号或邮箱
        if (isAdmin) {
            mpData = checkAdminAccount(currentCenter, phone, type);
            if (mpData != null && "false".equals(String.valueOf(mpData.get(SUCCESS)))) {
                return mpData;
            }
            adminPhone = mpData.get("adminPhone") + "";
            // State "1" marks a real send. When QR mode is on, the QR image carries the code and
            // counts as delivered, so no SMS is sent.
            qrCode = getQRcodeSms(currentCenter, adminPhone, pCodeStr, VALUE_1);
            if (StringUtils.isBlank(qrCode)) {
                // Admins get a second try through KDSMSSender when MessageUtils reports failure;
                // ordinary users have no fallback.
                sendMessage = MessageUtils.sendMessage(adminPhone, pCodeStr, message, signature,
                    Lang.get());
                if (!sendMessage){
                    SMSSender smsSender = new KDSMSSender();
                    sendMessage = smsSender.sendMessage(adminPhone, message, signature);
                }
            } else {
                sendMessage = true;
            }
        } else {
            qrCode = getQRcodeSms(currentCenter, phone, pCodeStr, VALUE_1);
            if (StringUtils.isBlank(qrCode)) {
                sendMessage = MessageUtils.sendMessage(phone, pCodeStr, message, signature, Lang.get());
            } else {
                sendMessage = true;
            }
        }
        // A new map replaces the earlier one, so only the keys set here reach the client.
        if (sendMessage) {
            // 给管理员发送短信的提醒
            mpData = new HashMap<>();
            mpData.put(SUCCESS, true);
            mpData.put(V_CODE_TIME, msgTimeout * 1000);
            if (isQrCodeSms(null, currentCenter)) {
                mpData.put("qrCodeTime", 5 * 60 * 1000);
                mpData.put("qrCode", qrCode);
                mpData.put("adminPhone", getAdminPhoneLast(adminPhone, type));
            } else if (isAdmin && !ParametersUtils.closeAdminTips() && !isQrCodeSms(null, currentCenter)) {
                mpData.put(MSG,
                    String.format(
                        ResManager.loadKDString("验证码已发送至手机尾号%s。", "ResetPasswordAction_20",
                            BOS_LOGIN, new Object[0]),
                        getAdminPhoneLast(adminPhone, type)));
                mpData.put(LEVEL, TipLevel.SUCCESS.getLevel());
            }
            // Two entries hold the same code. The P_CODE entry (300 seconds) is what
            // verifyPhoneCode checks. The plain phone entry (msgTimeout) is the resend lock. With
            // a 60-second timeout the user may resend after 60 seconds while the code stays valid
            // for 300, and a resend overwrites both.
            CacheLoginData.setAttribute(RESETPWD, tenantCacheKey(accountId, phone + P_CODE)
                    , pCodeStr, VERIFYCODE_LONGTIME); // 验证码有效
            CacheLoginData.setAttribute(RESETPWD, tenantCacheKey(accountId, phone), pCodeStr, msgTimeout); // 验证码有效
            // Counter is written with expiry at the next midnight, so the limit resets daily.
            CacheLoginData.setAttribute(RESETPWD,
                phone + TOTAL_TIME + RevProxyUtil.getTenantId(servletRequest),
                String.valueOf(totalCount), getSecondsNextDay());
            // Recovery is audited with the operation key "find_password" and the admin flag.
            AppLogParams logParams =
                    LoginLogUtils.initParams(servletRequest, currentCenter, phone, PHONE);
            logParams.setAdmin(isAdmin);
            logParams.setOpName(
                ResManager.loadKDString("找回密码", "ResetPasswordAction_89", BOS_LOGIN,
                    new Object[0]));
            logParams.setOpKey("find_password");
            logParams.setOpResId("ResetPasswordAction_89");
            logParams.setOpProjId(BOS_LOGIN);
            LoginLogUtils.addAppLog(logParams);
        } else {
            // Failure text comes from MessageUtils.getSmsFailCause.
            mpData = new HashMap<>();
            mpData.put(SUCCESS, false);
            mpData.put(MSG, MessageUtils.getSmsFailCause());
        }

        return mpData;
    }
    
    /**
     * Reads the "signature" field of the SMS configuration JSON, parses it again as a JSON map
     * keyed by language name, and picks the current language. For {"zh_CN":"X"} under zh_CN it
     * returns "X". A missing field, a missing language or bad JSON is logged and gives null, and
     * the caller then uses its default.
     */
    private String parseSmsConfig(String smsConfig) {
        String signature = null;
        if(StringUtils.isBlank(smsConfig)) {
            return signature;
        }
        Map<String, Object> smsConfigMap = null;
        try {
            smsConfigMap = JSONObject.parseObject(smsConfig, Map.class);  
            Object signatureMultiLang  = smsConfigMap.get(SIGNATURE);
            Map signatureMap = JSONObject.parseObject(signatureMultiLang.toString(), Map.class);
            signature = signatureMap.get(LoginLangUtils.getLang().name()).toString();
        } catch (Exception e) {
            logger.error("ResetPasswordAction--parseSmsConfig error", e);
        }   
        return signature;
    }
 
    private boolean isEmpty(String str) {
        return (str == null || str.trim().length() == 0);
    }

    /**
     * Looks the admin account up by user name and returns the phone of the first match, or null
     * when none exists.
     */
    private String getAdminPhone(Account currentAccount, String phone) {
        DynamicObject[] userArray = LoginUserService.getUserList(phone, UserProperType.UserName, true);
        if (userArray != null && userArray.length > 0) {
            DynamicObject user = userArray[0];
            return user.getString(PHONE);
        }
        return null;
    }

    /**
     * Reports whether an enabled, non-admin user has the given email or phone. The column is
     * picked by whether the value looks like an email. The value is bound as a statement
     * parameter; the admin exclusion list comes from AdminUtils.getAdminStr.
     */
    public static boolean getErpUserInfo(Account currentAccount, String account) {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean isExist = false;

        try {
            Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
            // The configNotFound exception thrown here is caught by the generic catch below and
            // rethrown as sQLConnection.
            if (dataBaseProperties == null) {
                throw new KDException(BosErrorCode.configNotFound, new Object[]{
                        ErrorCodeUtils.getDBGetError()});
            }

            conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);

            String sql;
            if (ValidationUtils.isEmail(account)) {
                sql = "SELECT b.fid from t_sec_user a LEFT JOIN t_sec_user_u b on a.fid = b.fid where a.femail = ? and a.fenable = '1'  and a.fnumber not in("
                    + AdminUtils.getAdminStr() + ") ";
            } else {
                sql = "SELECT b.fid from t_sec_user a LEFT JOIN t_sec_user_u b on a.fid = b.fid where a.fphone = ? and a.fenable = '1'  and a.fnumber not in("
                    + AdminUtils.getAdminStr() + ") ";
            }

            stmt = conn.prepareStatement(sql);

            stmt.setString(1, account);

            rs = stmt.executeQuery();
            // Only existence matters, so the first row settles it.
            if (rs.next()) {
                isExist = true;
            }
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQLConnection,
                    new Object[]{ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage()});
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQLConnection,
                    new Object[]{ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage()});
        } finally {
            // Runs on every path, so result set, statement and connection are released even when
            // an exception is rethrown.
            SQLUtils.cleanup(rs, stmt, conn);
        }
        return isExist;
    }

    /**
     * 验证手机验证码
     *
     * @param servletRequest
     * @param servletResponse
     */
    public void verifyPhoneCode(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
        throws IOException{
        // Writes the map from the private overload as JSON; verifyPhoneCodeAndResetPwd calls that
        // overload directly instead.
        Map<String, Object> mpData = verifyPhoneCode(servletRequest);
        String result = JSONUtils.toString(mpData);
        ActionUtil.writeResponseJson(servletResponse, result);
    }
    
    /**
     * Checks the submitted SMS code against the tenant-scoped P_CODE entry. On a match it issues a
     * UUID random code stored for 300 seconds along with a "number" flag; resetPassword needs
     * both. The third wrong attempt wipes the code and forces a new SMS.
     */
    private Map<String, Object> verifyPhoneCode(HttpServletRequest servletRequest){
        Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
        LoginLangUtils.setLang(lang);
        // To get a logged-in account name
        Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.empty()).getAccount();
        String accountId = currentCenter.getAccountId();
        String phone = servletRequest.getParameter(PHONE);
        String code = servletRequest.getParameter("code");
        String phoneVCode = CacheLoginData.getAttribute(RESETPWD, tenantCacheKey(accountId, phone + P_CODE));
        Map<String, Object> mpData = new HashMap<>(8);
        // Created up front but stored and returned only when verification succeeds.
        String randomCode = UUID.randomUUID().toString();

        String currentIP = NetAddressUtils.getRemoteHost(servletRequest);
        String cachedIP = CacheLoginData.getAttribute(RESETPWD, tenantCacheKey(accountId, phone + RESETPWD_IP_SUFFIX));
        // An IP that differs from the one stored at send time is only logged, with the phone
        // masked; verification goes on.
        if (cachedIP != null && !cachedIP.equals(currentIP)) {
            logger.warn("SECURITY: Password reset IP changed in verifyPhoneCode. phone={}, accountId={}, originalIP={}, currentIP={}",
                maskPhone(phone), accountId, cachedIP, currentIP);
        }

        // A blank code means it expired, was wiped after too many attempts, or was never stored
        // (the unknown-phone path). "false" in _sendStatus, set by checkUserStatus, makes the
        // unknown-phone case answer "wrong code" like an ordinary typo.
        if (StringUtils.isBlank(phoneVCode)) {
            String msg;
            String status = CacheLoginData.getAttribute(RESETPWD, phone + "_sendStatus");
            if("false".equals(status)) {
                msg = ResManager.loadKDString("短信验证码输入有误，请重新输入。", "ResetPasswordAction_15", BOS_LOGIN,
                    new Object[0]);
            } else {
                msg = ResManager.loadKDString("短信验证码超时，请重新获取验证码。", "ResetPasswordAction_14", BOS_LOGIN,
                    new Object[0]);
            }
            mpData.put(SUCCESS, false);
            mpData.put(MSG, msg);
            logger.warn("SECURITY: Verification code expired or not found. phone={}, accountId={}", maskPhone(phone), accountId);
        } else {
            mpData.put(SUCCESS, true);

            // 验证码比较
            if (!phoneVCode.equals(code)) {
                String msg =
                    ResManager.loadKDString("短信验证码输入有误，请重新输入。",
                        "ResetPasswordAction_15", BOS_LOGIN, new Object[0]);
                mpData.put(SUCCESS, false);
                mpData.put(MSG, msg);
                // 验证失败累计
                String errorTime = CacheLoginData.getAttribute(RESETPWD, phone + ERROR_TIME);
                int errorCount = 0;
                if (errorTime != null && errorTime.trim().length() != 0) {
                    errorCount = Integer.parseInt(errorTime);
                    if (errorCount >= 2) {
                        // 最多验证3次
                        msg =
                            ResManager.loadKDString(
                                "验证失败，已超过验证次数，请重新发送短信验证码。",
                                "ResetPasswordAction_16", BOS_LOGIN, new Object[0]);
                        mpData = new HashMap<>();
                        mpData.put(SUCCESS, false);
                        mpData.put(MSG, msg);
                        mpData.put(REFRESH_CODE, true);
                        // Clearing the counter to "" counts as zero on the next read. Removing
                        // both code entries also lifts the resend lock, so a new SMS can be asked
                        // for at once.
                        CacheLoginData.setAttribute(RESETPWD, phone + ERROR_TIME, "");
                        CacheLoginData.remove(RESETPWD, tenantCacheKey(accountId, phone + P_CODE));
                        CacheLoginData.remove(RESETPWD, tenantCacheKey(accountId, phone));
                        logger.warn("SECURITY: Verification code max attempts exceeded. phone={}, accountId={}", maskPhone(phone), accountId);
                        return mpData;
                    }
                }
                errorCount++;
                CacheLoginData.setAttribute(RESETPWD, phone + ERROR_TIME, String.valueOf(errorCount));
                logger.warn("SECURITY: Verification code mismatch. phone={}, accountId={}, attempt={}",
                    maskPhone(phone), accountId, errorCount);
            } else {
                // Counter resets to "0". The "number" flag and random code let resetPassword go
                // ahead within 300 seconds.
                CacheLoginData.setAttribute(RESETPWD, phone + ERROR_TIME, VALUE_0);
                CacheLoginData.setAttribute(RESETPWD, tenantCacheKey(accountId, phone + NUMBER), "true", VERIFYCODE_LONGTIME); // 验证码有效
                CacheLoginData.setAttribute(RESETPWD, tenantCacheKey(accountId, phone + RANDOM_CODE), randomCode, VERIFYCODE_LONGTIME); // 验证码有效
                logger.info("SECURITY: Verification code validated successfully. phone={}, accountId={}", maskPhone(phone), accountId);
            }
        }
        // The random code is only returned on success.
        if(Boolean.TRUE.equals(mpData.get(SUCCESS))){
            mpData.put(RANDOM_CODE, randomCode);
        }
        return mpData;
    }

    /**
     * 获取手机验证码
     *
     * @param servletRequest
     * @param servletResponse
     * @throws IOException
     */
    public void getCloudPhoneCode(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
        throws IOException {

        // Activation, step one: checks the captcha, refuses admins, applies a resend limit, then
        // asks the cloud service to send a code via getActiveCode. On the activation page it also
        // reports whether the user still has the default password. The account comes from "phone",
        // or "eMail" when phone is empty.
        Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
        LoginLangUtils.setLang(lang);
        String account = servletRequest.getParameter(PHONE);
        if(StringUtils.isEmpty(account)) {
            account = servletRequest.getParameter(E_MAIL);
        }
        Map<String, Object> mpData = new HashMap<>(8);
        boolean isEmail = ValidationUtils.isEmail(account);
        // A non-email value is refused only in global deployment; elsewhere a phone number is
        // accepted.
        if(!isEmail) {
            boolean isGlobalDeploy = GlobalDeployUtils.isGlobalDeploy(RevProxyUtil.getTenantId(servletRequest));
            if(isGlobalDeploy) {
                mpData.put(SUCCESS, false);
                mpData.put(ERROR, ResManager.loadKDString("邮箱格式错误。", "ResetPasswordAction_94", BOS_LOGIN,
                        new Object[0]));
                String result = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, result);
                return;
            }
        }
        String token = servletRequest.getParameter("token");
        String vCode = servletRequest.getParameter(V_CODE);
        // Reads the captcha from the resetpwd namespace written by getVerifyCode, so that call
        // must have used this same value as its phone parameter.
        String vCodeCache = CacheLoginData.getAttribute(RESETPWD, account + token);

        if (vCodeCache == null) {
            mpData.put(SUCCESS, false);
            mpData.put(LEVEL, TipLevel.WARN.getLevel());
            mpData.put(ERROR, ResManager.loadKDString("验证码超时，请刷新后重新输入。", "ResetPasswordAction_1", BOS_LOGIN,
                    new Object[0]));
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        }

        // Same comparison as verifyCode, but both outcomes are written to the activepwd namespace,
        // which activeUser reads for its captcha check.
        boolean isSame = !"verifyCodeFalse".equals(vCodeCache) && vCodeCache.equalsIgnoreCase(vCode);
        if(isSame) {
            CacheLoginData.setAttribute(ACTIVEPWD, account + token, "true", VERIFYCODE_LONGTIME);
            mpData.put(SUCCESS, true);

            // 进行60秒内仅能获取1次手机验证码限制
            String attribute = CacheLoginData.getAttribute(ACTIVEPWD, account);
            if (attribute != null && attribute.trim().length() != 0) {
                mpData.put(SUCCESS, false);
                mpData.put(LEVEL, TipLevel.WARN.getLevel());
                mpData.put(ERROR, String.format(
                        ResManager.loadKDString("%s秒内仅能获取一次手机验证码，请稍后重试。",
                                "ResetPasswordAction_79", BOS_LOGIN, new Object[0]), 60));
                String result = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, result);
                return;
            }

            RevProxyUtil.getTenantCode(servletRequest);
            Account currentCenter =
                    LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.empty())
                        .getAccount();

            // Admin accounts are never activated through this flow.
            if (AdminUtils.getAdminList().contains(account)) {
                mpData.put(SUCCESS, false);
                mpData.put(ERROR, ResManager
                    .loadKDString("管理员无需激活。", "ResetPasswordAction_17", BOS_LOGIN, new Object[0]));
                String result = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, result);
                return;
            }

            // 向云平台发送激活请求
            mpData = getActiveCode(currentCenter, account);
            
            AppLogParams logParams = LoginLogUtils.initParams(servletRequest, currentCenter, account,
                isEmail ? EMAIL : PHONE);
            logParams
                .setOpName(ResManager.loadKDString("用户激活", "ResetPasswordAction_90", BOS_LOGIN, new Object[0]));
            LoginLogUtils.addAppLog(logParams);
            
            // May turn the reply into a failure when the user cannot be found, even after the
            // cloud accepted the request.
            hasChangedPwd(servletRequest, mpData, account, currentCenter.getTenantId());

            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        } else {
            CacheLoginData.setAttribute(ACTIVEPWD, account + token, "verifyCodeFalse", VERIFYCODE_LONGTIME);
            mpData.put(SUCCESS, false);
            mpData.put(LEVEL, TipLevel.WARN.getLevel());
            mpData.put(ERROR, ResManager
                .loadKDString("输入图形验证码错误，请重新输入。", "ResetPasswordAction_2", BOS_LOGIN, new Object[0]));

            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        }
    }

    /**
     * Only on page=active. A missing user sets success false with a send-failure message. When the
     * stored hash no longer matches the tenant default password, the reply gets
     * hasChangedPwd=true.
     */
    private void hasChangedPwd(HttpServletRequest servletRequest, Map<String, Object> mpData,
        String account, String tenantId) {
        if ("active".equals(servletRequest.getParameter("page"))) {
            DynamicObject dynamicObject = getUserInfo(ValidationUtils.isPhone(account), account, "id,truename,password");
            if (dynamicObject == null || org.apache.commons.lang3.StringUtils.isBlank(dynamicObject.getString("id"))) {
                mpData.put(SUCCESS, false);
                mpData.put(ERROR, ResManager.loadKDString("验证码发送失败。", "ResetPasswordAction_13", BOS_LOGIN,
                        new Object[0]));
                return;
            }
            String userDefaultPsw = PswStrategyUtils.getUserDefaultPsw(tenantId);
            if (!checkDefaultPwd(dynamicObject, userDefaultPsw)) {
                mpData.put("hasChangedPwd", true);
            }
        }
    }

    /**
     * 根据手机号或邮箱获取用户信息
     * 
     * @param isPhone
     *            是否为手机号
     * @param account
     *            手机号或邮箱
     * @param selectProperties
     *            要获取的用户信息
     * @return UserInfo
     */
    private DynamicObject getUserInfo(boolean isPhone, String account, String selectProperties) {
        // Tries a mobile lookup when isPhone is set and falls back to an email lookup when that
        // returns null. The first element of whichever list is found is returned.
        if (isPhone) {
            DynamicObject[] userList =
                    LoginUserService.getUserList(account, UserProperType.Mobile, selectProperties, false);
            if (userList != null) {
                return userList[0];
            }
        }
        // Login using email
        DynamicObject[] userList =
                LoginUserService.getUserList(account, UserProperType.Email, selectProperties, false);
        if (userList != null) {
            return userList[0];
        }

        return null;
    }

    /**
     * True when the user's stored salted hash matches the default password, with the salt derived
     * from the user id; hasChangedPwd uses the negation.
     */
    private boolean checkDefaultPwd(DynamicObject user, String defaultPsw) {
        return PasswordEncryptUtil.checkPasswordWithSalt(
            LoginUtils.getCorrectUserIDSalt(user.getString("id")), defaultPsw,
            user.getString("password"));
    }

    /**
     * 云平台返回的激活code
     * @param currentCenter
     * @param account
     * @return
     */
    private Map<String, Object> getActiveCode(Account currentCenter, String account) {
        // Builds a signed GET to "clouderp/account/vcode" asking the cloud service to send an
        // activation code to the phone or email. It uses the first licensed product's client id,
        // secret and instance code, falling back to system properties or defaults. The map always
        // carries success, vCodeTime in milliseconds and a random code.
        Map<String, Object> obj = new HashMap<>(8);
        boolean success = false;

        StringBuilder url =
                new StringBuilder(getBaseUrl()).append("clouderp/account/vcode");

        // Starts as the tenant's SMS timeout; replaced by the service's resend_in when the service
        // provides one.
        int reSendTime = LoginMessageUtils.getMsgTimeout(currentCenter);
        String randomCode = UUID.randomUUID().toString();

        try {
            long timestamp = System.currentTimeMillis();
            Map<String, String> paramMap = getUserInfo(currentCenter, account);
            // Null when the tenant has no license row or no enabled, non-forbidden user matches
            // the account.
            if(paramMap == null || paramMap.isEmpty()) {
                obj.put(SUCCESS, false);
                obj.put(ERROR, ResManager
                        .loadKDString("发送验证码失败，请联系管理员。", "ResetPasswordAction_93", BOS_LOGIN,
                        new Object[0]));
                return obj;
            }
            
            String isactived = paramMap.get("isactived");
            // "1" in isactived means already activated, so no code is requested.
            if("1".equals(isactived)) {
                obj.put(SUCCESS, false);
                obj.put(ERROR, ResManager
                        .loadKDString("用户已激活。", "ResetPasswordAction_58", BOS_LOGIN, new Object[0]));
                return obj;
            }
            
            List<Map<String, Object>> productList = LicenseService.getProductList(currentCenter);
            if(productList.isEmpty()) {
                obj.put(SUCCESS, false);
                obj.put(ERROR, ResManager
                        .loadKDString("获取用户信息错误。", "ResetPasswordAction_18", BOS_LOGIN, new Object[0]));
                return obj;
            }
            String uid = "0";
            String usertype = paramMap.get("usertype");
            String is_remove_network = null;
            // usertype "2" gives is_remove_network "1"; "1", "7" or an empty usertype give "0".
            if (!kd.bos.util.StringUtils.isEmpty(usertype) && !usertype.equals("1") && !usertype.equals("7")) {
                is_remove_network = "1";
            } else {
                is_remove_network = "0";
            }

            Map<String, Object> product = productList.get(0);
            StringBuilder s = new StringBuilder();
            Object clientId = product.get("clientId");
            Object clientSecret = product.get("clientSecret");
            Object prodInstId = product.get(PROD_INST_CODE);
            if(ObjectUtils.isEmpty(clientId)) {
                clientId = getCloudClientId();
            }
            if(ObjectUtils.isEmpty(clientSecret)) {
                clientSecret = getClientSecret();
            }
            
            // Signature input is clientId, clientSecret, uid, product code, account and timestamp
            // concatenated in that order. With c, s, 0, p, a, 1 it hashes "cs0pa1". The timestamp
            // sent in the URL must be the same value.
            s.append(clientId).append(clientSecret).append(uid).append(prodInstId).append(account).append(timestamp);
            String signiture = TransferUtil.sha1(s.toString());
            
            boolean isEmail = ValidationUtils.isEmail(account);
            String erp_account = paramMap.get("username");
            String name = paramMap.get("truename");
            if(kd.bos.util.StringUtils.isEmpty(name)) {
                name = account;
            }
            if(kd.bos.util.StringUtils.isEmpty(erp_account)) {
                erp_account = account;
            }
            
            // Email, ERP account and name are URL-encoded as UTF-8; the phone branch appends the
            // number as is.
            if(isEmail) {
                url.append(CLIENT_ID_STR).append(clientId).append(UID_STR).append(uid)
                        .append("&erp_account=").append(URLEncoder.encode(erp_account, UTF_8))
                        .append("&name=").append(URLEncoder.encode(name, UTF_8))
                        .append(PROD_INST_CODE_STR).append(prodInstId).append(TIMESTAMP_STR).append(timestamp)
                        .append("&email=").append(URLEncoder.encode(account, UTF_8)).append("&is_remove_network=").append(is_remove_network)
                        .append(SIGNITURE_STR).append(signiture);

            } else {
                url.append(CLIENT_ID_STR).append(clientId).append(UID_STR).append(uid)
                        .append("&erp_account=").append(URLEncoder.encode(erp_account, UTF_8))
                        .append("&name=").append(URLEncoder.encode(name, UTF_8))
                        .append(PROD_INST_CODE_STR).append(prodInstId).append(TIMESTAMP_STR).append(timestamp)
                        .append("&phone=").append(account).append("&is_remove_network=").append(is_remove_network)
                        .append(SIGNITURE_STR).append(signiture);

            }

            // A null or empty body leaves success false and adds no error text.
            String returnValue = HttpClientUtils.get(url.toString());
            
            if (returnValue != null && returnValue.length() > 0) {
                Map<?, ?> map = JSONObject.parseObject(returnValue, Map.class);
                // String.valueOf lets both a numeric 0 and the string "0" count as success.
                if (map.get(ERRCODE) != null && VALUE_0.equals(String.valueOf(map.get(ERRCODE)))) {
                    success = true;
                    Map<String, Object> data = null;
                    if (null != map.get("data")) {
                        data = (Map<String, Object>) map.get("data");
                    }
                    if (null != data) {
                        // resend_in "120" gives a 120-second lock and vCodeTime 120000.
                        reSendTime = (null != data.get("resend_in"))
                                ? Integer.parseInt(String.valueOf(data.get("resend_in"))) : reSendTime;
                        // The first entry is the resend lock that getCloudPhoneCode checks. The
                        // second holds the random code, which activeUser compares, for 300
                        // seconds.
                        CacheLoginData.setAttribute(ACTIVEPWD, account, account, reSendTime);
                        CacheLoginData.setAttribute(ACTIVEPWD, account + RANDOM_CODE, randomCode, VERIFYCODE_LONGTIME);
                    }
                } else if (map.get(ERRCODE) != null && "4006".equals(String.valueOf(map.get(ERRCODE)))){
                	// 系统未注册，请先联系管理员同步许可
                	obj.put(ERROR,
                        ResManager.loadKDString("系统未注册，请先联系管理员同步许可。", "ResetPasswordAction_80", BOS_LOGIN,
                        new Object[0]));
                    obj.put("errorCode", map.get(ERRCODE));

                } else if (map.get(ERRCODE) != null && "1022".equals(String.valueOf(map.get(ERRCODE)))){
                    obj.put(ERROR,
                        ResManager.loadKDString("签名不一致，请联系管理员同步许可后再重新登录。",
                            "ResetPasswordAction_87", BOS_LOGIN, new Object[0]));
                    obj.put("errorCode", map.get(ERRCODE));
                } else {
                    // Error codes other than 4006 and 1022 pass the service's Chinese description
                    // and its code through unchanged.
                    obj.put(ERROR, map.get(DESCRIPTION_CN));
                    obj.put("errorCode", map.get(ERRCODE));
                }
            }

        } catch (Exception e) {
            // Any exception, including URL encoding or JSON parsing, gives the generic
            // send-failure message; success stays false.
            logger.error("getActiveCode error == " + e);
            obj.put(ERROR, ResManager.loadKDString("发送验证码失败，请联系管理员。", "ResetPasswordAction_93", BOS_LOGIN,
                    new Object[0]));
        }

        obj.put(SUCCESS, success);
        obj.put(V_CODE_TIME, reSendTime * 1000);
        obj.put(RANDOM_CODE, randomCode);
        return obj;
    }

    /**
     * Runs two queries on one connection. The first takes the product instance code from the
     * license table; when there is no row it returns null. The second finds an enabled,
     * non-forbidden user by email or phone, excluding four fixed account numbers. It returns null
     * when no user matches.
     */
    private Map<String, String> getUserInfo(Account currentAccount, String account) {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
         
        try {
            Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
            conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);

            String licSql = "SELECT FPRODINSTCODE from t_lic_license";
            stmt = conn.prepareStatement(licSql);
            rs = stmt.executeQuery();
            Map<String, String> map = new HashMap<>();
            boolean hasProdCode = false;
            if (rs.next()) {
                map.put(PROD_INST_CODE, rs.getString(1));
                hasProdCode = true;
            }
            // Closes the first result set and statement before the variables are reused; the
            // connection stays open for the second query.
            SQLUtils.cleanup(rs, stmt);
            if (!hasProdCode) {
                return null;
            }
            String sql;
            boolean isEmail = ValidationUtils.isEmail(account);
            if (isEmail) {
                sql = "SELECT t.femail,t.fuid,u.fusername,t.ftruename,t.fusertype,t.fid,u.fisactived from t_sec_user t left join t_sec_user_u u on t.fid = u.fid "
                    + "where t.femail = ? and t.fnumber not in('administrator','cosmic','security','auditor') and t.fenable = '1' and u.fisforbidden = '0' ";
            } else {
                sql = "SELECT t.fphone,t.fuid,u.fusername,t.ftruename,t.fusertype,t.fid,u.fisactived from t_sec_user t left join t_sec_user_u u on t.fid = u.fid "
                    + "where t.fphone = ? and t.fnumber not in('administrator','cosmic','security','auditor') and t.fenable = '1' and u.fisforbidden = '0' ";
            }

            stmt = conn.prepareStatement(sql);
            stmt.setString(1, account);

            rs = stmt.executeQuery();
            if (rs.next()) {
                // Column 1 is femail or fphone depending on the branch but is stored under "phone"
                // either way; verifyCloudCode reads it from there.
                map.put(PHONE, rs.getString(1));
                map.put("uid", rs.getString(2));
                map.put("username", rs.getString(3));
                map.put("truename", rs.getString(4));
                map.put("usertype", rs.getString(5));
                map.put("fid", rs.getString(6));
                map.put("isactived", rs.getString(7));
                // Returning from inside try still runs the finally block, which closes everything.
                return map;
            }

            SQLUtils.cleanup(rs, stmt);

        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQLConnection,
                    new Object[]{ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage()});
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQLConnection,
                    new Object[]{ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage()});
        } finally {
            SQLUtils.cleanup(rs, stmt, conn);
        }

        return null;
    }

    public void resetPassword(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
        throws IOException {
        // Public entry: an empty random code means the one in the request parameter is used.
        resetPassword(servletRequest, servletResponse, StringUtils.EMPTY);
    }

    /**
     * 将密码输入框中的密码更新到用户表
     * 
     * @param servletRequest
     * @param servletResponse
     * @param randomCode
     *            随机串
     * @throws IOException
     */
    private void resetPassword(HttpServletRequest servletRequest, HttpServletResponse servletResponse, String randomCode)
        throws IOException {
        // Resets a password in one of three modes selected by the request. passwordWarning checks
        // a cached "userId,randomCode" pair. "email" maps the link key to a user id. Any other
        // type is phone mode and needs the random code and flag from verifyPhoneCode. Then come
        // the policy checks, hashing, history update, database write, audit log, cache cleanup and
        // the forced logout of existing sessions.
        Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
        LoginLangUtils.setLang(lang);
        try{
            // Only POST requests are accepted; the KDException's code and message are returned as
            // the response.
            LoginUtils.forcePOSTSubmitCheck(servletRequest);
        } catch (KDException ex){
            logger.error("resetPassword异常", ex);
            ErrorCode code = ex.getErrorCode();
            String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
            ActionUtil.writeResponseJson(servletResponse, resp);
            return;
        }
        Map<String, Object> mpData = new HashMap<>(8);
        String type = servletRequest.getParameter("type");
        String password = servletRequest.getParameter("password");
        String phone = servletRequest.getParameter(PHONE);
        String accessKey = servletRequest.getParameter("accessKey");
        String userID = "";
        String userKey = "";
        LoginAccount loginAccount = LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.empty());
        Account currentCenter = loginAccount.getAccount();
        String accountIdParameter = loginAccount.getAccountId();
        // A code passed in by verifyPhoneCodeAndResetPwd takes priority over the request
        // parameter.
        if (StringUtils.isEmpty(randomCode)) {
            randomCode = servletRequest.getParameter(RANDOM_CODE);
        }

        String passwordWarning = servletRequest.getParameter(PASSWORD_WARNING);
        if (kd.bos.login.utils.StringUtils.isNotEmpty(passwordWarning) && Boolean.parseBoolean(passwordWarning)) {
            type = PASSWORD_WARNING;
            // Key is accountId-phone-verifyCode, for example "1001-13800000000-verifyCode"; the
            // value "123,abc" means user 123 and random code "abc".
            String passwordWarningCache = CacheLoginData.getAttribute(PASSWORD_WARNING, currentCenter.getAccountId() + "-" + phone + "-verifyCode");
            if (!kd.bos.login.utils.StringUtils.isNotEmpty(passwordWarningCache) || passwordWarningCache.split(",").length <= 0) {
                mpData.put(SUCCESS, false);
                mpData.put("overtime", true);
                mpData.put(MSG, ResManager.loadKDString("重置密码超时，请重新操作。", "ResetPasswordAction_78", BOS_LOGIN,
                    new Object[0]));
                String result = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, result);
                return;
            }
            userID = passwordWarningCache.split(",")[0];
            String randomCodeCache = passwordWarningCache.split(",")[1];
            // A mismatch throws a login business exception instead of writing a JSON reply.
            if(!randomCode.equals(randomCodeCache)) {
                throw new KDException(LoginErrorCode.loginBizException,
                    new Object[] {ResManager.loadKDString("禁止此操作登录，请重新登录。", "LoginAction_24", BOS_LOGIN,
                        new Object[0])});
            }
            // 获取解码密码
            password = LoginUtils.getDecryptedPassword(password, phone, accessKey, currentCenter.getAccountId());
        } else if (EMAIL.equals(type)) {
            // The userKey from the emailed link maps to the user id stored by sendEmail; once the
            // link lifetime passes, the reply says the link expired.
            userKey = servletRequest.getParameter("userKey");
            userID = CacheLoginData.getAttribute(RESETPWD, FIND_PSW_BY_EMAIL_KEY + userKey);
            if (StringUtils.isBlank(userID)) {
                mpData.put(SUCCESS, false);
                mpData.put(MSG,
                    ResManager.loadKDString("链接已过期，请重新获取链接。",
                        "ResetPasswordAction_19", BOS_LOGIN, new Object[0]));
                String result = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, result);
                return;
            }
            // Without an account id in the request, it comes from the reverse entry sendEmail
            // stored under the user id.
            if ( StringUtils.isEmpty(accountIdParameter)) {
                accountIdParameter = CacheLoginData.getAttribute(RESETPWD, FIND_PSW_BY_EMAIL_KEY + userID);
            }
            // 获取解码密码
            password = LoginUtils.getDecryptedPassword(password, userKey, accessKey, currentCenter.getAccountId());
        } else {
            // 获取解码密码
            password = LoginUtils.getDecryptedPassword(password, phone, accessKey, currentCenter.getAccountId());
            
            String accountId = currentCenter.getAccountId();
            // Both entries come from a successful verifyPhoneCode and live 300 seconds. The random
            // code is checked first and a mismatch throws; only then does a missing flag give the
            // overtime reply.
            String phonePwdCache = CacheLoginData.getAttribute(RESETPWD, tenantCacheKey(accountId, phone + NUMBER));
            String randomCodeCache = CacheLoginData.getAttribute(RESETPWD, tenantCacheKey(accountId, phone + RANDOM_CODE));
            if (kd.bos.util.StringUtils.isEmpty(randomCodeCache) || !randomCode.equals(randomCodeCache)) {
                throw new KDException(LoginErrorCode.loginBizException,
                        new Object[] {ResManager.loadKDString("非法操作！", "ApiInterfaceAction_4", BOS_LOGIN, new Object[0])});
            }
            if(phonePwdCache == null || phonePwdCache.trim().isEmpty()) {
                mpData.put(SUCCESS, false);
                mpData.put("overtime", true);
                mpData.put(MSG, ResManager.loadKDString("重置密码超时，请重新操作。", "ResetPasswordAction_78", BOS_LOGIN,
                    new Object[0]));

                String result = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, result);
                return;
            }
        }

        // Checked after decryption, so an empty or all-whitespace result is refused.
        if (password == null || password.trim().length() == 0) {
            mpData.put(SUCCESS, false);
            mpData.put(MSG,
                ResManager.loadKDString("新密码不能为空。", "ResetPasswordAction_21", BOS_LOGIN, new Object[0]));
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        }

        // Custom policy check that needs no user, run before any user lookup.
        Map<String, Object> verifyPwdResult = PswStrategyService.customVerifyPassword(password);

        if(verifyPwdResult != null && verifyPwdResult.get(SUCCESS) != null && !(boolean) verifyPwdResult.get(SUCCESS)) {
            mpData.put(SUCCESS, false);
            mpData.put(MSG, verifyPwdResult.get(MSG));
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        }

        // Built from the account id worked out above, which in email mode may come from the link's
        // cache entry instead of the request.
        Account currentAccount = LoginAccountFactory.createInstanceByCustom(accountIdParameter, servletRequest).getAccount();
        LoginUtils.createGuestRequestContext(servletRequest, currentAccount);
        String fid = "";
        String uid = "";
        String fpswhisstr = "";
        String fusername = "";
        String fphone = "";
        String femail = "";

        DynamicObject[] userArray = null;
        // Email and warning modes look the user up by id. Phone mode looks up admin names by user
        // name and every other value by mobile number.
        if (EMAIL.equals(type) || PASSWORD_WARNING.equals(type)) {
            userArray = LoginUserService.getUserList(userID, UserProperType.UserId, true);
        } else {
            if (AdminUtils.getAdminList().contains(phone)) {
                userArray = LoginUserService.getUserList(phone, UserProperType.UserName, false);
            } else {
                userArray = LoginUserService.getUserList(phone, UserProperType.Mobile, false);
            }
        }

        // The first match supplies id, history, user name, phone and email for the checks below.
        if (userArray != null && userArray.length > 0) {
            DynamicObject user = userArray[0];
            uid = user.getString("id");
            fid = user.getString("id");
            fpswhisstr = user.getString("pswhisstr");
            fusername = user.getString("username");
            fphone = user.getString(PHONE);
            femail = user.getString(EMAIL);
        }
        // Salt comes from the user id, so the same password gives different hashes for different
        // users. The hash is made here so it can go into the history.
        String encrypt =
                PasswordEncryptUtil.getEncryptePasswordWithSalt(password,
                    LoginUtils.getCorrectUserIDSalt(fid));
        // Rules run in order and the first failure decides the reply. For example, user name
        // "zhang" with password "zhang@123" is refused for containing the user name, even if it
        // also contains the phone.
        if (StringUtils.isNotBlank(fusername) && password.indexOf(fusername) != -1) {
            mpData.put(SUCCESS, false);
            mpData.put(MSG,
                ResManager.loadKDString("密码不能包含用户名。", "ResetPasswordAction_53", BOS_LOGIN,
                    new Object[0]));
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        } else if (StringUtils.isNotBlank(fphone) && password.indexOf(fphone) != -1) {
            mpData.put(SUCCESS, false);
            mpData.put(MSG,
                ResManager.loadKDString("密码不能包含手机号。", "ResetPasswordAction_51", BOS_LOGIN,
                    new Object[0]));
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        } else if (StringUtils.isNotBlank(femail) && password.indexOf(femail) != -1) {
            mpData.put(SUCCESS, false);
            mpData.put(MSG,
                ResManager.loadKDString("密码不能包含邮箱。", "ResetPasswordAction_52", BOS_LOGIN,
                    new Object[0]));
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        }
        // 检查密码是否含有空格、换行符等特殊字符;
        else if (checkPsw(password)) {
            mpData.put(SUCCESS, false);
            mpData.put(MSG,
                ResManager.loadKDString("密码不能含有空格、中文、非法符号。",
                    "ResetPasswordAction_60", BOS_LOGIN, new Object[0]));
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        }
        // Policy check against the user's own password history.
        verifyPwdResult = PswStrategyService.verifyPwdByStrategy(currentAccount,
                Long.parseLong(fid), password, fpswhisstr);
        if (verifyPwdResult != null && verifyPwdResult.get(SUCCESS) != null && !(boolean) verifyPwdResult.get(SUCCESS)) {
            mpData.put(SUCCESS, false);
            mpData.put(MSG, verifyPwdResult.get(MSG));
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        }
        // History is a comma list of hashes. With fewer than 10 entries the new hash is appended.
        // At h1..h10, blanking h1 and joining gives ",h2,…,h10"; substring(1) drops the leading
        // comma, and appending keeps 10 entries. A single-space history counts as empty.
        if (StringUtils.isEmpty(fpswhisstr) || " ".equals(fpswhisstr)) {
            fpswhisstr = encrypt;
        } else {
            String[] pswHisStrs = fpswhisstr.split(",");
            if(pswHisStrs.length < 10) {
                fpswhisstr = fpswhisstr + "," + encrypt;
            } else {
                pswHisStrs[0] = "";
                fpswhisstr = String.join(",", pswHisStrs).substring(1);
                fpswhisstr = fpswhisstr + "," + encrypt;
            }
        }

        LoginUserDTO loginUserDTO = new LoginUserDTO();
        loginUserDTO.setPassword(encrypt);
        loginUserDTO.setPasswordHis(fpswhisstr);
        loginUserDTO.setUserId(Long.parseLong(fid));
        // Writes the hash and history through ActiveUserService; a false result gives a
        // reset-failed reply and nothing below runs.
        if (!(new ActiveUserService("false").resetUserPassword(loginUserDTO))) {
            mpData.put(SUCCESS, false);
            mpData.put(MSG,
                ResManager.loadKDString("重置密码失败!", "ResetPasswordAction_25", BOS_LOGIN,
                    new Object[0]));
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        }

        Map<String, String> userInfo = LoginUserService.getErpUserInfoByUserId(currentAccount, fid, lang.toString());
        SessionParams params = new SessionParams();
        params.setClientEnum(AgentUtil.isMobile(servletRequest) ? LoginClientEnum.MOBILE: LoginClientEnum.WEB);
        params.setIP(NetAddressUtils.getRemoteHost(servletRequest));
        // Login log records the event as "ResetPassword" with the user's organization, a mobile or
        // web client type from the user agent, and the remote IP.
        LoginLogUtils.addLog(currentCenter,
                LoginLogUtils.initLoginLogInfo(fid, userInfo.get("forgid"), params, "ResetPassword"));
        // 重置成功，清除短信发送次数
        LoginUtils.clearSmsSendTimes(currentCenter.getAccountId(), fphone);

        // 重置成功，清除password缓存
        removePasswordCache(fusername, fphone, femail);
        PswStrategyCommonUtil.setChangePswTimesCache(fid);
        // clearCache uses the request's phone and userKey, the same values the flow entries were
        // written with.
        clearCache(currentCenter, phone, userKey, fid);
        SessionComService service = new SessionComServiceImpl();
        String date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // Ends every existing session of the user, with a localized notice naming the change time
        // in yyyy-MM-dd HH:mm:ss.
        service.removeSessionByUserId(Collections.singletonList(fid), String.format(
                ResManager.loadKDString("您的账号密码已于%1$s被修改，将自动退出登录，请使用新密码重新登录。", "ResetPasswordAction_97",
                        BOS_LOGIN, new Object[0]), date), false);
        mpData.put(SUCCESS, true);
        String result = JSONUtils.toString(mpData);
        ActionUtil.writeResponseJson(servletResponse, result);
        return;
    }

    /**
     * Verifies the SMS code and resets the password in one POST. The random code from verification
     * goes straight to resetPassword, so the client never has to send it back. On a failed check
     * the verification map is returned as is.
     */
    public void verifyPhoneCodeAndResetPwd(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
        throws IOException{
        try{
            LoginUtils.forcePOSTSubmitCheck(servletRequest);
        } catch (KDException ex){
            logger.error("verifyPhoneCodeAndResetPwd非法请求方式", ex);
            ErrorCode code = ex.getErrorCode();
            String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
            ActionUtil.writeResponseJson(servletResponse, resp);
            return;
        }
        Map<String, Object> mpData = verifyPhoneCode(servletRequest);
        Object isSuccess = mpData.get(SUCCESS);
        if(isSuccess != null && Boolean.parseBoolean(isSuccess.toString())) {
            String randomCode = StringUtils.EMPTY;
            Object value = mpData.get(RANDOM_CODE);
            if (value != null){
                randomCode = value.toString();
            }
            resetPassword(servletRequest, servletResponse, randomCode);
        } else {
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
        }
    }

    /**
     * True means the password is refused. "ab c" splits into two parts. " abc" splits into ["",
     * "abc"] and also differs from its trim. "abc " gives a single part but differs from its trim.
     * Any character above 0xFF is refused too.
     */
    private boolean checkPsw(String password) {
        String pattern = "\\s{1,}";
        String[] split = password.split(pattern);
        return StringUtils.isBlank(password) || split.length > 1 || !password.equals(password.trim())
               || isContainChineseChar(password);
    }

    private boolean isContainChineseChar(String value) {
        // Matches any character outside 0x00–0xFF: "中" is found, while "é" (0xE9) is not.
        String pattern = "[^\\x00-\\xff]{1,}";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(value);
        return m.find();
    }

    /**
     * Clears the web wrong-password counter and every flow entry. Keys must be built exactly as
     * their writers built them, through tenantCacheKey where the writer used it, or entries stay
     * behind until they expire.
     */
    private void clearCache(Account currentCenter, String phone, String userKey, String fid) {

        String accountId = currentCenter.getAccountId();
        // 清除输错密码的次数
        StrategeUtils.clearPasswordWrongTimes(currentCenter, fid, LoginClientEnum.WEB.toString());
        CacheLoginData.remove(RESETPWD, tenantCacheKey(accountId, phone + P_CODE));
        CacheLoginData.remove(RESETPWD, tenantCacheKey(accountId, phone));
        CacheLoginData.remove(RESETPWD, tenantCacheKey(accountId, phone + NUMBER));
        CacheLoginData.remove(RESETPWD, tenantCacheKey(accountId, phone + RANDOM_CODE));
        CacheLoginData.remove(RESETPWD, tenantCacheKey(accountId, phone + RESETPWD_IP_SUFFIX));
        CacheLoginData.remove(RESETPWD, FIND_PSW_BY_EMAIL_KEY + userKey);
        CacheLoginData.remove(PASSWORD_WARNING, accountId + "-" + phone + "-verifyCode");
    }

    /**
     * Drops locally cached login passwords for the user's name, phone and email, and always for
     * "administrator".
     */
    private void removePasswordCache(String fusername, String fphone, String femail) {
        String loginPassword = "s_login_password";
        LocalCacheUtils.remove(fusername + loginPassword);
        LocalCacheUtils.remove(fphone + loginPassword);
        LocalCacheUtils.remove(femail + loginPassword);
        LocalCacheUtils.remove("administrator" + loginPassword);
    }

    /**
     * 校验云平台验证码，激活用户并设置密码
     * 
     * @param servletRequest
     * @param servletResponse
     * @throws IOException
     */
    public void activeUser(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
        throws IOException {
        // Activation, step two, POST only. It checks format, the captcha, admin status and the
        // random code from getActiveCode, then the password policy and the user row. Next it
        // confirms the code with the cloud service, marks the user active with the service's uid
        // and sets the password. The privacy policy is signed whenever activation succeeded.
        Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
        LoginLangUtils.setLang(lang);
        
        try{
            LoginUtils.forcePOSTSubmitCheck(servletRequest);
        } catch (KDException ex){
            logger.error("activeUser异常", ex);
            ErrorCode code = ex.getErrorCode();
            String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
            ActionUtil.writeResponseJson(servletResponse, resp);
            return;
        }
        
        Map<String, Object> mpData = new HashMap<>(8);
        String account = servletRequest.getParameter(PHONE);
        if(kd.bos.dataentity.utils.StringUtils.isBlank(account)) {
            account = servletRequest.getParameter(E_MAIL);
        }
        boolean isEmail = ValidationUtils.isEmail(account);
        if(!isEmail) {
            boolean isGlobalDeploy = GlobalDeployUtils.isGlobalDeploy(RevProxyUtil.getTenantId(servletRequest));
            if(isGlobalDeploy) {
                mpData.put(SUCCESS, false);
                mpData.put(ERROR, ResManager.loadKDString("邮箱格式错误。", "ResetPasswordAction_94", BOS_LOGIN,
                        new Object[0]));
                String result = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, result);
                return;
            }
        }

        LoginAccount loginAccount = LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.empty());
        Account currentCenter = loginAccount.getAccount();

        String vCode = servletRequest.getParameter(V_CODE);
        String token = servletRequest.getParameter("token");
        String verifyCode = CacheLoginData.getAttribute(ACTIVEPWD, account + token);

        String vCodeCache = CacheLoginData.getAttribute(RESETPWD, account + token);

        // Refuses only when all four hold: no activepwd captcha outcome, a vCode was sent, a
        // resetpwd captcha entry exists, and the two differ case-insensitively. In every other
        // combination the check is skipped and the steps below decide.
        if (kd.bos.login.utils.StringUtils.isEmpty(verifyCode)
                && kd.bos.login.utils.StringUtils.isNotEmpty(vCode)
                && kd.bos.util.StringUtils.isNotEmpty(vCodeCache) && !vCodeCache.equalsIgnoreCase(vCode)) {
            mpData.put(SUCCESS, false);
            mpData.put(LEVEL, TipLevel.WARN.getLevel());
            mpData.put(ERROR, ResManager
                .loadKDString("输入图形验证码错误，请重新输入。", "ResetPasswordAction_2", BOS_LOGIN, new Object[0]));

            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        }

        if (AdminUtils.getAdminList().contains(account)) {
            mpData.put(SUCCESS, false);
            mpData.put(ERROR, ResManager
                .loadKDString("管理员无需激活。", "ResetPasswordAction_17", BOS_LOGIN, new Object[0]));

            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        }

        // Random code from getActiveCode, valid 300 seconds; it must be present and equal,
        // otherwise the reply is the generic wrong-code message.
        String randomCode = servletRequest.getParameter(RANDOM_CODE);
        String randomCodeCache = CacheLoginData.getAttribute(ACTIVEPWD, account + RANDOM_CODE);
        if(kd.bos.util.StringUtils.isEmpty(randomCodeCache) || kd.bos.util.StringUtils.isEmpty(randomCode)) {
            mpData.put(SUCCESS, false);
            mpData.put(ERROR,
                ResManager.loadKDString("短信/邮箱验证码输入错误，请重新输入。",
                    "ResetPasswordAction_88", BOS_LOGIN, new Object[0]));
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        }

        // 比较随机串uuid是否相同
        if (!randomCode.equals(randomCodeCache)) {
            mpData.put(SUCCESS, false);
            mpData.put(ERROR,
                ResManager.loadKDString("短信/邮箱验证码输入错误，请重新输入。",
                    "ResetPasswordAction_88", BOS_LOGIN, new Object[0]));

            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        }

        String code = servletRequest.getParameter("code");

        ActiveUserService activeUserService =
                new ActiveUserService(servletRequest, account, currentCenter);
        // The map returned by ActiveUserService becomes the base reply map for the rest of the
        // method.
        mpData = activeUserService.customVerifyPassword();
        if (null != mpData.get(SUCCESS) && !((boolean) mpData.get(SUCCESS))) {
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        }
        // Needs a license row and an enabled, non-forbidden user with an id, otherwise the reply
        // says the user is not registered.
        Map<String, String> paramMap = getUserInfo(currentCenter, account);
        if(paramMap == null || paramMap.isEmpty() || ObjectUtils.isEmpty(paramMap.get("fid"))) {
            mpData.put(SUCCESS, false);
            mpData.put(MSG, ResManager.loadKDString("该用户未注册，请联系管理员。",
                "ResetPasswordAction_9", BOS_LOGIN, new Object[0]));
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        }
        Map<String, Object> verifyPwdResult = activeUserService.verifyPwdByStrategy(paramMap, currentCenter);
        if (verifyPwdResult != null && verifyPwdResult.get(SUCCESS) != null
                && !(boolean) verifyPwdResult.get(SUCCESS)) {
            mpData.put(SUCCESS, false);
            mpData.put(MSG, verifyPwdResult.get(MSG));
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        }

        boolean success = false;
        String responseData = "";
        LoginUserDTO loginUserDTO = new LoginUserDTO();
        loginUserDTO.setUserId(Long.parseLong(paramMap.get("fid")));
        ParametersUtils.removeUserInfoBykey(currentCenter, account);
        // An empty result, from an exception or an empty body, skips every branch, leaves success
        // false and ends in "activation failed".
        Map<String, Object> result = verifyCloudCode(currentCenter, account, code);
        if(null != result && result.size() > 0) {
            if (result.get(ERRCODE) != null && VALUE_0.equals(String.valueOf(result.get(ERRCODE)))) {
                Map<String, Object> data = null != result.get("data") ? (Map<String, Object>) result.get("data")
                        : null;
                String uid = "";
                if (null != data) {
                    // uid from the service's data, "0" when absent, parsed as a long for the
                    // activation record.
                    uid = null != data.get("uid") ? data.get("uid").toString() : VALUE_0;
                } else {
                    uid = VALUE_0;
                }
                loginUserDTO.setUid(Long.parseLong(uid));
                success = activeUser(currentCenter, loginUserDTO);
            } else if (result.get(ERRCODE) != null && "4006".equals(String.valueOf(result.get(ERRCODE)))) {
                mpData.put(MSG, ResManager
                        .loadKDString("系统未注册，请先联系管理员同步许可。", "ResetPasswordAction_80", BOS_LOGIN, new Object[0]));
                mpData.put(SUCCESS, false);
            } else {
                mpData.put(SUCCESS, false);
                logger.info(String.valueOf(result.get(DESCRIPTION_CN)));
                mpData.put(MSG, ResManager
                    .loadKDString("短信/邮箱验证码不存在或已过期，请重新获取。", "ResetPasswordAction_110", BOS_LOGIN, new Object[0]));
                responseData = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, responseData);
                return;
            }
        }

        // A failed password write after a successful activation reports that mixed outcome. The
        // privacy policy is signed in both cases.
        if (success) {
            if (activeUserService.resetPassWord(paramMap, loginUserDTO)) {
                mpData.put(SUCCESS, true);
            } else {
                mpData.put(SUCCESS, false);
                mpData.put(MSG, ResManager
                        .loadKDString("激活成功，密码重置失败。", "ResetPasswordAction_28", BOS_LOGIN, new Object[0]));
            }
            //签署隐私协议
            PrivacyPolicyService.signPrivacyPolicy(servletRequest, paramMap.get("fid"));
            StringBuilder keyStr = new StringBuilder("prodInstId").append(account).append(currentCenter.getAccountId());
            CacheLoginData.remove(ACTIVEPWD, keyStr.toString());
        } else {
            mpData.put(SUCCESS, false);
            mpData.put(MSG,
                ResManager.loadKDString("用户激活失败。", "ResetPasswordAction_29", BOS_LOGIN, new Object[0]));
        }

        responseData = JSONUtils.toString(mpData);
        ActionUtil.writeResponseJson(servletResponse, responseData);
        return;

    }

    /**
     * Sets the active flag and password together for the enabled user with that email or phone
     * whose type is 1 to 5. It returns true when any row changed. Database errors are rethrown as
     * sQLConnection KDExceptions.
     */
    private boolean resetPsw(Account currentAccount, String account, String password) {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {

            Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
            if (dataBaseProperties == null) {
                throw new KDException(BosErrorCode.configNotFound,
                        new Object[]{ErrorCodeUtils.getDBGetError()});
            }
            conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);

            String sql;
            if (ValidationUtils.isEmail(account)) {
                sql = "UPDATE t_sec_user_u SET FISACTIVED = '1' , FPASSWORD = ? "
                    + "where fid = (SELECT fid from t_sec_user where FENABLE = '1' " + "and FEMAIL = ? "
                    + "AND FUSERTYPE IN ('1','2','3','4','5'))";
            } else {
                sql = "UPDATE t_sec_user_u SET FISACTIVED = '1' , FPASSWORD = ? "
                    + "where fid = (SELECT fid from t_sec_user where FENABLE = '1' " + "and FPHONE = ? "
                    + "AND FUSERTYPE IN ('1','2','3','4','5'))";
            }

            stmt = conn.prepareStatement(sql);
            stmt.setString(1, password);
            stmt.setString(2, account);

            int update = stmt.executeUpdate();
            if (update > 0) {
                return true;
            } else {
                return false;
            }

        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQLConnection,
                    new Object[]{ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage()});
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQLConnection,
                    new Object[]{ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage()});
        } finally {
            SQLUtils.cleanup(stmt, conn);
        }
    }

    /**
     * 查询验证码是否正确,并返回云平台的激活code
     * @param currentCenter
     * @param account
     * @param vcode
     * @return
     */
    private Map<String, Object> verifyCloudCode(Account currentCenter, String account, String vcode) {
        // Confirms an activation code with "clouderp/account/vcode/verifying" and returns the
        // service's parsed JSON (errcode, data, description_cn). Without a user row it returns a
        // local failure map; on an exception or empty body it returns an empty map.
        Map<String, Object> result = new HashMap<>();

        StringBuilder url =
                new StringBuilder(getBaseUrl()).append("clouderp/account/vcode/verifying");

        try {
            long timestamp = System.currentTimeMillis();

            Map<String, String> paramMap = getUserInfo(currentCenter, account);
            if(paramMap == null) {
                result.put(SUCCESS, false);
                result.put(ERROR, ResManager.loadKDString("系统异常，请联系管理员。",
                        "ResetPasswordAction_3", BOS_LOGIN, new Object[0]));
                return result;
            }
            String uid = "0";
            List<Map<String, Object>> productList = LicenseService.getProductList(currentCenter);
            // Uses the first licensed product, as getActiveCode does, so both requests are signed
            // with the same credentials.
            Map<String, Object> product = productList.get(0);
            Object clientId = product.get("clientId");
            Object clientSecret = product.get("clientSecret");
            Object prodInstId = product.get(PROD_INST_CODE);
            if(ObjectUtils.isEmpty(clientId)) {
                clientId = getCloudClientId();
            }
            if(ObjectUtils.isEmpty(clientSecret)) {
                clientSecret = getClientSecret();
            }
            
            // Value from the "phone" key, which holds the email when the user was found by email,
            // so the isEmail test below selects the email parameter.
            String phone = paramMap.get(PHONE);
            
            StringBuilder s = new StringBuilder();
            // Signature input order: client id, secret, uid, product code, account, vcode,
            // timestamp.
            s.append(clientId).append(clientSecret).append(uid).append(prodInstId)
                    .append(phone).append(vcode).append(timestamp);
            String signiture = TransferUtil.sha1(s.toString());
            
            boolean isEmail = ValidationUtils.isEmail(phone);
            
            if(isEmail) {
                url.append(CLIENT_ID_STR).append(clientId).append(UID_STR)
                .append(uid).append(PROD_INST_CODE_STR).append(prodInstId)
                .append("&vcode=").append(vcode).append(TIMESTAMP_STR)
                .append(timestamp).append("&email=").append(URLEncoder.encode(phone, UTF_8)).append(SIGNITURE_STR)
                .append(signiture);
            } else {
                url.append(CLIENT_ID_STR).append(clientId).append(UID_STR)
                .append(uid).append(PROD_INST_CODE_STR).append(prodInstId)
                .append("&vcode=").append(vcode).append(TIMESTAMP_STR)
                .append(timestamp).append("&phone=").append(phone).append(SIGNITURE_STR)
                .append(signiture);
            }
            

            String returnValue = HttpClientUtils.get(url.toString());
            logger.info("verifyCloudCode : returnValue = " + returnValue);
            if (returnValue != null && returnValue.length() > 0) {
                result = (Map<String, Object>) JSONObject.parseObject(returnValue, Map.class);
            }

        } catch (Exception e) {
            logger.error("verifyCode error == " + e);
        }
        return result;
    }
    
    /**
     * 验证手机验证码相邻位数相同的话，递增
     * @param msg
     * @return phoneCode
     */
    private String modifyPhoneCode(String msg) {
        // Left to right, each digit equal to the one before it (after earlier changes) is raised
        // by one, with '9' + 1 = ':' wrapping to '0'. "112299" becomes "123290": position 1
        // becomes 2, which makes position 2 become 3, and the final 9 wraps. Afterwards no two
        // neighbours are equal.
        char[] chars = msg.toCharArray();
        for (int i = 0; i < msg.length() - 1; i++) {
            // 判断相邻两个字符是否相同
            if (chars[i] == chars[i + 1]) {
                chars[i + 1]++;
                if (chars[i + 1] == ':') {
                    chars[i + 1] = '0';
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(chars);
        msg = sb.toString();
        return msg;
    }
    
    /**
     * 获取云平台返回的验证码
     * 
     * @param servletRequest
     * @param servletResponse
     * @throws IOException
     */
    public void getCodeFromCloudPlatform(HttpServletRequest servletRequest,
        HttpServletResponse servletResponse)
            throws IOException {

        // Asks the cloud service for an activation code for the phone parameter through
        // getActiveCode and returns its map unchanged.
        Map<String, Object> mpData = new HashMap<>();
        String phone = servletRequest.getParameter(PHONE);
        RevProxyUtil.getTenantCode(servletRequest);
        Account currentCenter =
                LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.empty())
                    .getAccount();

        // 向云平台发送激活请求
        mpData = getActiveCode(currentCenter, phone);
        String result = JSONUtils.toString(mpData);
        ActionUtil.writeResponseJson(servletResponse, result);
    }
    
    /**
     * 校验云平台验证码并激活用户
     * 
     * @param servletRequest
     * @param servletResponse
     * @throws IOException
     */
    public void verifyCode2CloudPlatform(HttpServletRequest servletRequest,
        HttpServletResponse servletResponse)
            throws IOException {
        // POST-only check of an activation code with the cloud service. On errcode "0" the user
        // with that phone is marked active directly in the database. Any other code returns the
        // service's description; an empty result gives "activation failed".
        Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
        LoginLangUtils.setLang(lang);
        try{
            LoginUtils.forcePOSTSubmitCheck(servletRequest);
        } catch (KDException ex){
            logger.error(ex);
            ErrorCode code = ex.getErrorCode();
            String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
            ActionUtil.writeResponseJson(servletResponse, resp);
            return;
        }
        Map<String, Object> mpData = new HashMap<>();
        String phone = servletRequest.getParameter(PHONE);
        String code = servletRequest.getParameter("code");
        LoginAccount loginAccount =
                LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.empty());
        Account currentCenter = loginAccount.getAccount();
        
        boolean success = false;
        String responseData = "";
        Map<String, Object> result = verifyCloudCode(currentCenter, phone, code);
        
        // A missing errcode counts as failure, just like an empty map.
        if(null != result && result.size() > 0 && result.get(ERRCODE) != null) {
            if (!VALUE_0.equals(String.valueOf(result.get(ERRCODE)))) {
                logger.info("verifyCloudCode : errcode = " + result.get(ERRCODE));
                mpData.put(SUCCESS, false);
                mpData.put(MSG, result.get(DESCRIPTION_CN));
                responseData = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, responseData);
                return;
            }
            success = true;
        }

        if (success) {
            // 注册成功
            boolean isChanged = activeUser(currentCenter, phone);
            if (isChanged) {
                mpData.put(SUCCESS, true);
            } else {
                mpData.put(SUCCESS, false);
                mpData.put(MSG, ResManager.loadKDString("用户信息修改失败。",
                    "ResetPasswordAction_38", BOS_LOGIN, new Object[0]));
            }
            responseData = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, responseData);
            return;
        } else {
            mpData.put(SUCCESS, false);
            mpData.put(MSG,
                    ResManager.loadKDString("用户激活失败。", "ResetPasswordAction_29", BOS_LOGIN, new Object[0]));
            responseData = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, responseData);
            return;
        }
    }
    
    /**
     * Sets FISACTIVED to 1 for the enabled user with that phone and returns true when a row
     * changed. Every exception, including missing DB configuration, is logged and gives false.
     */
    private boolean activeUser(Account currentAccount, String phone) {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
            if (dataBaseProperties == null) {
                throw new KDException(BosErrorCode.configNotFound,
                        new Object[]{ErrorCodeUtils.getDBGetError()});
            }
            conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);

            String sql = "UPDATE t_sec_user_u SET FISACTIVED = '1' "
                + "where fid = (SELECT fid from t_sec_user where FENABLE = '1' " + "and FPHONE = ? )";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, phone);

            int update = stmt.executeUpdate();
            if (update > 0) {
                return true;
            }
        } catch (SQLException e) {
            logger.error(e);
            return false;
        } catch (Exception e) {
            logger.error(e);
            return false;
        } finally {
            SQLUtils.cleanup(stmt, conn);
        }
        return false;
    }

    /**
     * 许可到期提醒
     *
     * @param request
     * @param response
     * @throws IOException 
     */
    public void validateLicDate(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // overTime is always false in this reply. The management-center system returns no license
        // list; other systems add licenseList from the license service.
        Map<String, Object> mpData = new HashMap<>(8);
        mpData.put(OVER_TIME, false);
        // 管理中心系统不做许可到期提醒
        if(LoginUtils.isMCSystem()) {
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(response, result);
            return;
        }

        ILicenseService licenseService = new LicenseServiceImpl();

        List<Map<String, Object>> list = licenseService.getLicenseExpireNotice();
        mpData.put("licenseList", list);

        String result = JSONUtils.toString(mpData);
        ActionUtil.writeResponseJson(response, result);
    }

    /**
     * Difference in calendar days, ignoring time of day. Within a year it is day2 − day1. Across
     * years it adds 366 for each leap year from year1 up to year2 − 1 and 365 otherwise. From day
     * 365 of a common year to day 1 of the next: 365 + (1 − 365) = 1.
     */
    public static int differentDays(Date date1, Date date2) {

        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        int day1 = cal1.get(Calendar.DAY_OF_YEAR);
        int day2 = cal2.get(Calendar.DAY_OF_YEAR);

        int year1 = cal1.get(Calendar.YEAR);
        int year2 = cal2.get(Calendar.YEAR);

        if (year1 != year2) // 不在同一年
        {
            int timeDistance = 0;
            for (int i = year1; i < year2; i++) {
                // Gregorian rule: divisible by 4 and not by 100, or divisible by 400.
                if (i % 4 == 0 && i % 100 != 0 || i % 400 == 0) // 闰年
                {
                    timeDistance += 366;
                } else // 不是闰年
                {
                    timeDistance += 365;
                }
            }

            return timeDistance + (day2 - day1);
        } else // 在同一年
        {
            return day2 - day1;
        }
    }
    
    protected Date getPreDate(Date holdDate) {

        // Moves back 30 calendar days in the default time zone and returns a new Date with that
        // instant.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(holdDate);
        calendar.add(Calendar.DATE, -30);
        Date utilDate = calendar.getTime();
        return new Date(utilDate.getTime());
    }
    
    /**
     * 发送邮件逻辑
     * @param servletRequest
     * @param currentCenter
     * @param email
     * @return
     */
    private Map<String, Object>  sendEmail(HttpServletRequest servletRequest, Account currentCenter, String email){
        // Finds the user by email. With no match it either warns (admin name) or reports success
        // with user "0" and sends nothing. With a match it mails a link to the email stored on the
        // user: through the first enabled email channel using a template, or through the common
        // email service when none is enabled. It then caches link key → user id and user id →
        // account id.
        Map<String, Object> mpData = new HashMap<>(4);
        mpData.put(SUCCESS, false);
        mpData.put(MSG, "");

        try {
            DynamicObject[] userArray =
                    LoginUserService.getUserList(email, UserProperType.Email, false);
            String userId = "";
            if (ObjectUtils.isEmpty(userArray)) {
                if(AdminUtils.getAdminList().contains(email)) {
                    mpData.put(MSG,
                            ResManager.loadKDString("账号未绑定邮箱。", "ResetPasswordAction_91", BOS_LOGIN,
                            new Object[0]));
                    mpData.put(LEVEL, TipLevel.WARN.getLevel());
                    return mpData;
                }
                mpData.put(SUCCESS, true);
                mpData.put(MSG, "");
                mpData.put("user", VALUE_0);
                return mpData;
            }

            // The first user found by the address is the one whose link is created.
            DynamicObject user = userArray[0];
            userId = String.valueOf(user.get("id"));
            String recipientEmail = String.valueOf(user.get(EMAIL));
            if (org.apache.commons.lang3.StringUtils.isBlank(recipientEmail)) {
                mpData.put(MSG,
                    ResManager.loadKDString("账号未绑定邮箱。", "ResetPasswordAction_91", BOS_LOGIN,
                        new Object[0]));
                mpData.put(LEVEL, TipLevel.WARN.getLevel());
                return mpData;
            }

            // Key becomes the userKey parameter of the link and the cache key that resetPassword
            // resolves back to the user id.
            String key = kd.bos.login.utils.StringUtils.randomWord(128);
            MsgChannel msgChannel = getMsgChannel();
            if (!msgChannel.getNotEmpty()) {
                String url = getFindPasswordUrl(servletRequest, key, currentCenter);
                // 公共邮件服务发送邮件
                mpData = sendEmailByCommonChannel(email, url, LoginLangUtils.getLoginLanguage(servletRequest));
                // No result or a result without success tells the user to ask the admin to
                // configure an email channel.
                if(mpData == null || !Boolean.parseBoolean(String.valueOf(mpData.get(SUCCESS)))) {
                    mpData.put(SUCCESS, false);
                    mpData.put(MSG,
                            ResManager.loadKDString("请联系管理员配置邮箱渠道。", "ResetPasswordAction_57", BOS_LOGIN,
                            new Object[0]));
                    return mpData;
                }
            } else {
                Map<String, String> templateMsgMap =
                    getTemplateMsgMap(servletRequest, currentCenter, user, key);
                if (templateMsgMap.isEmpty()) {
                    return mpData;
                }

                String subject = templateMsgMap.get("subject");
                String templateMsg = templateMsgMap.get("templateMsg");
                Properties props = getEmailProperties(msgChannel);
                EmailUtils.sendEmailByMsgChannel(props, recipientEmail, msgChannel, subject, templateMsg);

            }
            // Lifetime is configured in minutes and defaults to 5, so entries last 5 × 60 = 300
            // seconds.
            int emailExpire = getEmailExpire(currentCenter);
            CacheLoginData.setAttribute(RESETPWD, FIND_PSW_BY_EMAIL_KEY + key, userId,
                    emailExpire * 60);
            CacheLoginData.setAttribute(RESETPWD, FIND_PSW_BY_EMAIL_KEY + userId, currentCenter.getAccountId(),
                    emailExpire * 60);
            // Admins get the masked recipient address when admin tips are not switched off.
            if(AdminUtils.getAdminList().contains(email) && !ParametersUtils.closeAdminTips()) {
                mpData.put(MSG, EmailUtils.maskEmail(recipientEmail));
                mpData.put(LEVEL, TipLevel.SUCCESS.getLevel());
            }
        } catch (MessagingException e) {
            logger.error(e);
            String msg = e.getMessage();
            // Spaces are removed before the check, so "authentication failed" in the message text
            // counts as an authentication error; any other mail failure points to server
            // configuration.
            if (StringUtils.isNotEmpty(msg) && msg.replace(" ", "").contains("authenticationfailed")){
                mpData.put(MSG,
                    ResManager.loadKDString("邮箱认证失败， 请联系管理员。", "ResetPasswordAction_54",
                        BOS_LOGIN, new Object[0]));
            } else {
                mpData.put(MSG,
                    ResManager.loadKDString("邮件发送失败，请检查邮箱服务器配置。",
                        "ResetPasswordAction_55", BOS_LOGIN, new Object[0]));
            }
            return mpData;
        } catch (Exception e) {
            // Any other exception passes its message to the client with success false.
            logger.error(e);
            mpData.put(MSG, e.getMessage());
            return mpData;
        }
        mpData.put(SUCCESS, true);
        return mpData;
    }
    
    /**
     * 获取邮箱渠道
     * @return MsgChannel
     */
    private MsgChannel getMsgChannel() {
        // Loads email channels oldest first and uses the first one whose enable field reads
        // "true". Without one, the returned channel's notEmpty stays false, and sendEmail falls
        // back to the common service.
        DynamicObject[] msgChannelArray =
                BusinessDataServiceHelper.load("msg_channel",
                    "smtphost,smtpport,username, password,fromaccount,domain,enable,mobileappconfig,fromusername,auth",
                    new QFilter[] {new QFilter("category", "=", "email")}, "createdate asc");
        MsgChannel channel = new MsgChannel(false);
        for (DynamicObject data : msgChannelArray) {
            if ("true".equalsIgnoreCase(String.valueOf(data.get("enable")))) {
                setChannelFromDb(data, channel);
                return channel;
            }
        }
        return channel;
    }
    
    /**
     * Copies SMTP host, port, credentials, sender, domain, config JSON and auth flag, and sets
     * notEmpty to mark the channel as usable.
     */
    private void setChannelFromDb(DynamicObject data, MsgChannel channel) {
        channel.setPassword(String.valueOf(data.get("password")));
        channel.setSmtpHost(String.valueOf(data.get("smtphost")));
        channel.setSmtpPort(String.valueOf(data.get("smtpport")));
        channel.setUsername(String.valueOf(data.get("username")));
        channel.setFromAccount(String.valueOf(data.get("fromaccount")));
        channel.setFromUsername(String.valueOf(data.get("fromusername")));
        channel.setDomain(String.valueOf(data.get("domain")));
        channel.setConfig(String.valueOf(data.get("mobileappconfig")));
        channel.setNotEmpty(true);
        channel.setAuth(data.getBoolean("auth"));
    }
    
    private static String getBaseUrl() {
        // System property "url" takes precedence over the login properties file; the result goes
        // through getPathString before request paths are appended.
        String baseConfig = System.getProperty("url");
        if (StringUtils.isEmpty(baseConfig)) {
            baseConfig = LoginPropertiesUtils.get("kingdee_url");
        }
        return kd.bos.login.utils.StringUtils.getPathString(baseConfig);
    }
    
    private static String getCloudClientId() {
        // System property "clientId" if set, otherwise the built-in value; used only when the
        // licensed product has no client id.
        String cloudId = System.getProperty("clientId");
        if (StringUtils.isEmpty(cloudId)) {
            cloudId = "YOUR_CLIENT_ID";
        }
        return cloudId;
    }
    
    private static String getClientSecret() {
        // A system property is decoded with Encrypters. When it is absent or decodes to empty, the
        // default parameter "client_param" is used.
        String clientSecret = System.getProperty("clientSecret");
        if (StringUtils.isNotEmpty(clientSecret)) {
            clientSecret = Encrypters.decode(clientSecret);
        }
        if (kd.bos.util.StringUtils.isEmpty(clientSecret)) {
            // 未配置时取默认参数
            clientSecret = DefaultParameterService.getDefaultValueByKey("client_param");
        }
        return clientSecret;
    }

    /**
     * 校验手机号或邮箱对应的用户是否存在
     * 
     * @param mobile
     * @return 用户不存在时 success 为 false
     */
    private Map<String, Object> checkUserStatus(String mobile, Map<String, Object> mpData, String type) {
        // When no user matches (by email when type is email, otherwise by mobile), it sets success
        // and phone to false. It also stores _sendStatus "false" for 300 seconds so
        // verifyPhoneCode answers "wrong code" for this address. The phone key tells checkUser
        // that the failure means "not found".
        if (MapUtils.isEmpty(mpData)) {
            mpData = new HashMap<>(8);
        }
        DynamicObject[] userArray = null;
        if (EMAIL.equals(type)) {
            userArray = LoginUserService.getUserList(mobile, UserProperType.Email, false);
        } else {
            userArray = LoginUserService.getUserList(mobile, UserProperType.Mobile, false);
        }
        if ((userArray == null || userArray.length <= 0)) {
            mpData.put(SUCCESS, false);
            mpData.put(PHONE, false);
            CacheLoginData.setAttribute(RESETPWD, mobile + "_sendStatus", "false", VERIFYCODE_LONGTIME);
        }
        return mpData;
    }

    private boolean activeUser(Account currentCenter, LoginUserDTO loginUserDTO) {
        // Calls the ILoginUserService "activeUser" method in the "bos" service; a Boolean true or
        // the string "true" both count as success.
        Object data = DispatchServiceHelper.invokeBOSService("bos", "ILoginUserService",
            "activeUser", new Object[] {currentCenter, loginUserDTO});
        if ("true".equals(String.valueOf(data))) {
            return true;
        } else {
            return false;
        }
    }
    
    private Properties getEmailProperties(MsgChannel msgChannel) {
        // Builds JavaMail settings. The channel's smtpProtocol picks implicit SSL (ssl), STARTTLS
        // (tls), both (all) or neither. Host and port come from the channel, with the socket
        // factory on the same port and no fallback. Authentication is on and the connect and read
        // timeouts are 20000 ms.
        Properties props = new Properties();
        if (StringUtils.isNotEmpty(msgChannel.getDomain())) {
            props.put("mail.smtp.auth.ntlm.domain", msgChannel.getDomain());
            logger.info("sendEmail--email domain is setted");
        } else {
            props.remove("mail.smtp.auth.ntlm.domain");
        }

        if (StringUtils.isNotEmpty(msgChannel.getConfig())) {
            JSONObject jsonConfig = JSONObject.parseObject(msgChannel.getConfig());
            String smtpProtocol = jsonConfig.getString("smtpProtocol");
            if ("ssl".equalsIgnoreCase(smtpProtocol)) {
                props.put("mail.smtp.ssl.enable", "true");
                props.setProperty("mail.smtp.socketFactory.class",
                    "javax.net.ssl.SSLSocketFactory");
            } else if ("tls".equalsIgnoreCase(smtpProtocol)) {
                props.put("mail.smtp.starttls.enable", "true");
            } else if ("all".equalsIgnoreCase(smtpProtocol)) {
                props.put("mail.smtp.starttls.enable", "true");
                props.put("mail.smtp.ssl.enable", "true");
                props.setProperty("mail.smtp.socketFactory.class",
                    "javax.net.ssl.SSLSocketFactory");
            } else {
                props.remove("mail.smtp.ssl.enable");
                props.remove("mail.smtp.socketFactory.class");
                props.remove("mail.smtp.starttls.enable");
            }
        }

        props.setProperty("mail.smtp.host", msgChannel.getSmtpHost());
        props.setProperty("mail.smtp.socketFactory.fallback", "false");
        props.setProperty("mail.smtp.port", msgChannel.getSmtpPort());
        props.setProperty("mail.smtp.socketFactory.port", msgChannel.getSmtpPort());
        props.setProperty("mail.smtp.auth", "true");
        // 20s后连接超时或超过规定的操作时间也返回超时异常
        props.setProperty("mail.smtp.connectiontimeout", "20000");
        props.setProperty("mail.smtp.timeout", "20000");
        // 指定IPv4地址
        props.setProperty("java.net.preferIPv4Stack", "true");
        
        return props;
    }
    
    private Map<String, Object> getCheckSendResult(String phone, Map<String, Object> mpData,
        int msgTimeout, String accountId) {
        // 重新发送判定
        String attribute = CacheLoginData.getAttribute(RESETPWD, tenantCacheKey(accountId, phone));
        if (attribute != null && attribute.trim().length() != 0) {
            mpData.put(SUCCESS, false);
            mpData.put("hasSent", true);
            mpData.put(LEVEL, TipLevel.WARN.getLevel());
            mpData.put(MSG, String.format(
                    ResManager.loadKDString("%s秒内仅能获取一次手机验证码，请稍后重试。",
                            "ResetPasswordAction_79", BOS_LOGIN, new Object[0]), msgTimeout));
        }
        
        return mpData;
    }
    
    private Map<String, String> getTemplateMsgMap(HttpServletRequest servletRequest,
        Account currentCenter, DynamicObject user, String key) {
        // Always returns subject and templateMsg. It starts from a built-in HTML body (English for
        // en_US) and a localized subject, overridden by the message-center template
        // "findPswByEmail" when one exists. It then fills {url} and the user fields, with a null
        // field filled as two spaces.
        Map<String, String> result = new HashMap<>(2);
        String templateMsg =
                "<p>尊敬的 {name} ：&nbsp;</p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;如您的密码已遗忘，点击下方链接进入重置，</p><p>"
                    + "并妥存您的用户名和密码。&nbsp;</p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;此邮件无需回复。感谢您的支持。&nbsp;&nbsp;</p><p><a href=\"{url}\" target=\"_blank\">{url}</a><br></p>";

        // 英文环境使用英文模板
        if (Lang.en_US.equals(LoginLangUtils.getLoginLanguage(servletRequest))){
            templateMsg =
                "<p>Dear {name} : &nbsp;</p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; If you have forgotten your password,click the link below to go to reset,</p><p>"
                    + "and save your username and password. &nbsp;</p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;No reply is required. Thank you for your support. &nbsp;&nbsp;</p><p><a href=\"{url}\" target=\"_blank\">{url}</a><br></p>";
        }
        String subject =
                ResManager.loadKDString("账号密码重置", "ResetPasswordAction_46", BOS_LOGIN, new Object[0]);

        List<String> templateMsgList =
                MessageCenterServiceHelper.getMessageTemplateByFilters("warning", "email",
                    "findPswByEmail", "bos_user");
        // With no template in the current language, the login language is switched to the account
        // default and the lookup retried; the switch lasts for the rest of the request.
        if (CollectionUtils.isEmpty(templateMsgList)){
            // 未取到模板时切换为默认语言重新获取
            Lang lang = getDefaultLang(servletRequest, currentCenter);
            LoginLangUtils.setLang(lang);
            templateMsgList =
                    MessageCenterServiceHelper.getMessageTemplateByFilters("warning", "email",
                    "findPswByEmail", "bos_user");
        }

        if (!ObjectUtils.isEmpty(templateMsgList) && StringUtils.isNotBlank(templateMsgList.get(0))) {
            JSONObject json = JSONObject.parseObject(templateMsgList.get(0));
            if (null != json.get("emailTitle")) {
                subject = json.get("emailTitle").toString();
            }
            if (null != json.get("emailContent")) {
                templateMsg = json.get("emailContent").toString();
            }
        }

        String url = getFindPasswordUrl(servletRequest, key, currentCenter);
        // {url} is replaced before the user fields, so a user value containing "{url}" is not
        // expanded.
        templateMsg = templateMsg.replace("{url}", url);

        Map<String, Object> values = getUserMap(user);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            templateMsg = templateMsg.replace("{" + entry.getKey() + "}",
                null != entry.getValue() ? entry.getValue().toString() : "  ");
            subject = subject.replace("{" + entry.getKey() + "}",
                null != entry.getValue() ? entry.getValue().toString() : "  ");
        }
        result.put("templateMsg", templateMsg);
        result.put("subject", subject);
        return result;
    }

    /**
     * 获取默认语言
     * @param servletRequest
     * @param currentCenter
     * @return
     */
    private static Lang getDefaultLang(HttpServletRequest servletRequest, Account currentCenter) {
        // First language marked default for the account, otherwise the request's login language.
        List<Language> lList = LoginUtils.getAllLanguagesByAccount(currentCenter);
        for (Language language : lList) {
            if (language.isDefault()) {
                return Lang.from(language.getName());
            }
        }
        return LoginLangUtils.getLoginLanguage(servletRequest);
    }

    private static int getEmailExpire(Account currentCenter) {
        // Minutes a reset link stays valid: email_expire_interval from the common parameters, 5
        // when it is absent or the parameters are null.
        Integer val = 5;
        Map<String, Object> map = ConfigureationService.getCommonParameters(currentCenter);
        if(map == null) {
            return val;
        }
        Object expireInterval = map.get("email_expire_interval");
        if(expireInterval != null) {
            val = Integer.parseInt(expireInterval.toString());
        }

        return val;
    }

    private Map<String, Object> getUserMap(DynamicObject user) {
        // Placeholders a template may use: {id}, {name}, {number}, {userType}, {phone}, {email}.
        Map<String, Object> values = new HashMap<>(8);
        values.put("id", user.get("id"));
        values.put("name", user.get("name"));
        values.put(NUMBER, user.get(NUMBER));
        values.put("userType", user.get("userType"));
        values.put(PHONE, user.get(PHONE));
        values.put(EMAIL, user.get(EMAIL));
        return values;
    }

    /**
     * 构建找回密码链接
     * 
     * @param servletRequest
     * @param key
     * @param currentCenter
     * @return url
     */
    private String getFindPasswordUrl(HttpServletRequest servletRequest, String key, Account currentCenter) {
        // Base URL is the reverse-proxy context path, or the tenant's domain URL when that is
        // empty, with one trailing slash removed. The result is base +
        // "/login.html?userKey=KEY&accountId=ID&language=LANG#findPassword". A missing language
        // parameter is encoded as the text "null".
        String domainurl = RevProxyUtil.getURLContextPath(servletRequest);
        if (kd.bos.util.StringUtils.isEmpty(domainurl)) {
            domainurl = UrlService.getDomainContextUrlByTenantCode(RevProxyUtil.getTenantCode(servletRequest));
        }
        if (kd.bos.util.StringUtils.isNotEmpty(domainurl) && domainurl.endsWith("/")) {
            domainurl = domainurl.substring(0, domainurl.length() - 1);
        }
        // 获取语言参数值
        String lang = servletRequest.getParameter("language");
        StringBuilder sb = new StringBuilder();
        sb.append(domainurl)
            .append("/login.html?userKey=")
            .append(key)
            .append("&accountId=")
            .append(currentCenter.getAccountId())
            .append("&language=")
            .append(URLEncoder.encode(String.valueOf(lang), StandardCharsets.UTF_8)).append("#findPassword");
        return sb.toString();
    }

    /**
     * 通过公共邮件服务发送邮件
     * @param email
     * @param url
     * @param lang
     * @return
     */
    private Map<String, Object> sendEmailByCommonChannel(String email, String url, Lang lang){
        // Sends through the common email service and returns its map as is. On an exception or a
        // null reply it returns {success:false}, logging the exception at info level.
        Map<String, Object> result = new HashMap<>(8);
        result.put(SUCCESS, false);
        try{
            EmailInfo emailInfo = new EmailInfo();
            emailInfo.setReceiverEmail(email);
            emailInfo.setUrl(url);
            emailInfo.setLang(lang);
            Object data = DispatchServiceHelper.invokeBOSService("com-service", "ICommonEmailService", "sendEmail", new Object[] {
                emailInfo});
            if(data != null) {
                result = (Map<String, Object>)data;
            }
        } catch (Exception e){
            logger.info("ResetPasswordAction#sendEmailByCommonChannel", e);
        }
        return result;
    }

    /**
     * 获取短信的验证码
     *
     * @return
     */
    private String getSmsCode() {
        // 生成6位随机数
        SecureRandom random = new SecureRandom();
        int pCode = random.nextInt(1000000);
        String pCodeStr = "00000" + pCode;
        pCodeStr = pCodeStr.substring(pCodeStr.length() - 6);
        pCodeStr = modifyPhoneCode(pCodeStr);
        return pCodeStr;
    }

    /**
     * 生成短信验证二维码
     *
     * @param currentCenter
     * @param phone
     * @param code
     * @param state
     * @return
     */
    private static String getQRcodeSms(Account currentCenter, String phone, String code, String state) throws Exception {
        // Returns an empty string unless the tenant property has at least two comma-separated
        // parts and the default parameter login_sms_app_config is set. Otherwise it builds
        // "sign|template|country|phone|seconds|code|state", RSA-encrypts it with the property's
        // second part and URL-encodes it. It appends the result after the first part to the cloud
        // SMS URL and renders that URL as a 180×180 QR data URI.
        String str = SystemPropertyUtils.getProptyByTenant("bos_svc_login_sms_str", currentCenter.getTenantId());
        if (!isQrCodeSms(str, currentCenter)) {
            return StringUtils.EMPTY;
        }

        // 获取数字签名
        String smsAppSrtInfo = DefaultParameterService.getDefaultValueByKey("login_sms_app_config");
        if (StringUtils.isBlank(smsAppSrtInfo)){
            return StringUtils.EMPTY;
        }
        Map<String, Object> smsAppSrt = (Map<String, Object>) kd.bos.util.JSONUtils.cast(smsAppSrtInfo, HashMap.class);

        // 构建 sign_str|qr_template|country_code|phone_number|time_stamp|pcode|state
        StringBuilder encrptStr = new StringBuilder();

        Lang lang = Lang.get();

        // 验证时所需短信头
        if(smsAppSrt.get("sign_str") != null){
            // Templates are maps by language name. The current language's entry is used when
            // non-blank, with zh_CN as the fallback.
            Map<String, String> signTemplate = (Map<String, String>)smsAppSrt.get("sign_str");
            String template = signTemplate.get("zh_CN");
            if(lang != null) {
                template = signTemplate.get(lang.name());
            }
            if(org.apache.commons.lang3.StringUtils.isBlank(template)){
                template = signTemplate.get("zh_CN");
            }
            encrptStr.append(template + "|");
        }

        // 用于生成二维码的模板ID
        String template = "";
        if(smsAppSrt.get("qr_template") != null){
            Map<String, String> qrTemplate = (Map<String, String>)smsAppSrt.get("qr_template");
            template = qrTemplate.get("zh_CN");
            if(lang != null) {
                template = qrTemplate.get(lang.name());
            }
            if(org.apache.commons.lang3.StringUtils.isBlank(template)){
                template = qrTemplate.get("zh_CN");
            }
        }
        // Without a configured QR template the built-in identifier is used, so the template field
        // is never empty.
        if(org.apache.commons.lang3.StringUtils.isBlank(template)){
            template = "TIK3Pi16";
        }
        encrptStr.append(template + "|");

        String countryCode = "86";
        // "cc-number" input is split on the first dash: "1-5550100" gives country "1" and phone
        // "5550100"; input without a dash gets country code "86".
        if(phone.contains("-")) {
            String[] phoneArray = phone.split("-");
            countryCode = phoneArray[0];
            phone = phoneArray[1];
        }
        encrptStr.append(countryCode + "|");
        // 不带国家区号的电话号码
        encrptStr.append(phone + "|");
        //  时间戳
        encrptStr.append(System.currentTimeMillis() / 1000 + "|");
        // 生成二维码的随机数
        encrptStr.append(code + "|");
        // 参数 state
        encrptStr.append(state);

        // 加密生成qrCode参数，加密结果需进行 URL encode
        String url = DefaultParameterService.getDefaultValueByKey("cloud_platform_sms_url");
        String[] strArray = str.split(",");
        StringBuilder qrCodeUrl = new StringBuilder(url + "/console/offlineSms?p="+ strArray[0]+",");
        qrCodeUrl.append(URLEncoder.encode(RSAUtils.RSAEncode(strArray[1], encrptStr.toString()),UTF_8));
        logger.info(qrCodeUrl.toString());
        return "data:image/jpeg;base64,"+ QRcodeUtils.generateQRCodeBase64(qrCodeUrl.toString(), 180, 180);
    }

    /**
     * Admins pass through unchanged. For others, "no user found" becomes an apparent success with
     * a countdown of msgTimeout × 1000 milliseconds, and the phone marker is removed. A found user
     * comes back without a success key, which is how prepareAndSendMsg tells the cases apart.
     */
    private Map<String, Object> checkUser(String phone, Map<String, Object> mpData, boolean isAdmin, int msgTimeout, String type) {
        // 管理员账号无需验证
        if (!isAdmin) {
            mpData = checkUserStatus(phone, mpData, type);
            if (mpData.get(SUCCESS) != null && !((boolean) mpData.get(SUCCESS))) {
                // 未查询到用户
                if (mpData.get(PHONE) != null) {
                    mpData.put(SUCCESS, true);
                    mpData.put(V_CODE_TIME, msgTimeout * 1000);
                    mpData.remove(PHONE);
                }
                return mpData;
            }
        }
        return mpData;
    }

    /**
     * A blank argument is replaced by the tenant property. The result is true when the value has
     * at least two comma-separated parts: "a,b" is true, "a" is false.
     */
    private static boolean isQrCodeSms(String str, Account currentCenter) {
        if (StringUtils.isBlank(str)) {
            str = SystemPropertyUtils.getProptyByTenant("bos_svc_login_sms_str", currentCenter.getTenantId());
        }
        if (StringUtils.isBlank(str) || str.split(",").length < 2){
            logger.info("bos_svc_login_sms_str length less than two");
            return false;
        }
        return true;
    }

    /**
     * Email type gives the masked email. Otherwise it gives the last four characters, or the whole
     * value when shorter: "13800001234" → "1234", "12" → "12".
     */
    private String getAdminPhoneLast(String adminPhone, String type) {
        if (EMAIL.equals(type)) {
            return EmailUtils.maskEmail(adminPhone);
        }
        int lastSize = adminPhone.length() - 4;
        if (lastSize < 0) {
            lastSize = 0;
        }
        return adminPhone.substring(lastSize);
    }

    /**
     * Checks the captcha marker, unless QR mode is on and only a QR refresh is requested. Then it
     * checks the input format for the type. Both checks write to the same map, so a format error
     * replaces the captcha message while refreshCode stays set. Admin-list names skip the format
     * check.
     */
    private Map<String, Object> getValidFormatResult(HttpServletRequest servletRequest, Account currentCenter, String phone, String vCodeToken) {
        Map<String, Object> mpData = new HashMap<>(8);
        String refreshQrCodeOnly = servletRequest.getParameter("refreshQrCodeOnly");
        String vCodeTokenValue = CacheLoginData.getAttribute(RESETPWD, phone + vCodeToken);
        if(!"true".equals(vCodeTokenValue) && (!isQrCodeSms(null, currentCenter) || !"true".equals(refreshQrCodeOnly))) {
            mpData.put(SUCCESS, false);
            mpData.put(REFRESH_CODE, true);
            mpData.put(LEVEL, TipLevel.WARN.getLevel());
            mpData.put(MSG,
                ResManager.loadKDString("图片验证码失效，请重新输入。",
                    "ResetPasswordAction_4", BOS_LOGIN, new Object[0]));
        }

        // 校验邮箱或手机号格式
        String type = servletRequest.getParameter("type");
        if(EMAIL.equals(type)) {
            if(!ValidationUtils.isEmail(phone)
                    && !AdminUtils.getAdminList().contains(phone)) {
                mpData.put(SUCCESS, false);
                mpData.put(LEVEL, TipLevel.WARN.getLevel());
                mpData.put("customMsg", true);
                mpData.put(MSG,
                        ResManager.loadKDString("邮箱格式不正确。", "ResetPasswordAction_82", BOS_LOGIN,
                        new Object[0]));
            }
        } else {
            if(!ValidationUtils.isPhone(phone)
                && !AdminUtils.getAdminList().contains(phone)) {
                mpData.put(SUCCESS, false);
                mpData.put(LEVEL, TipLevel.WARN.getLevel());
                mpData.put("customMsg", true);
                mpData.put(MSG,
                        ResManager.loadKDString("手机号格式不正确。", "ResetPasswordAction_81", BOS_LOGIN,
                        new Object[0]));
            }
        }
        return mpData;
    }

    /**
     * Email of the first user whose user name matches, or null when none does.
     */
    private String getAdminEmail(String userName) {
        DynamicObject[] userArray = LoginUserService.getUserList(userName, UserProperType.UserName, true);
        if (userArray != null && userArray.length > 0) {
            DynamicObject user = userArray[0];
            return user.getString(EMAIL);
        }
        return null;
    }

    /**
     * Always returns adminPhone, which may be empty or null. Only a missing bound contact sets
     * success false, with an email-specific or phone-specific warning.
     */
    private Map<String, Object> checkAdminAccount(Account currentCenter, String phone, String type) {
        Map<String, Object> mpData = new HashMap<>();

        String adminPhone = "";
        // 获取管理员账号所绑定的邮箱
        if (EMAIL.equals(type)){
            adminPhone = getAdminEmail(phone);
            if(StringUtils.isEmpty(adminPhone)) {
                mpData.put(SUCCESS, false);
                mpData.put(LEVEL, TipLevel.WARN.getLevel());
                mpData.put(MSG, ResManager.loadKDString("账号未绑定邮箱。", "ResetPasswordAction_91",
                        BOS_LOGIN, new Object[0]));
            }
        } else {
            // 获取管理员账号所绑定的手机号
            adminPhone = getAdminPhone(currentCenter, phone);
            if(StringUtils.isEmpty(adminPhone)) {
                mpData.put(SUCCESS, false);
                mpData.put(LEVEL, TipLevel.WARN.getLevel());
                mpData.put(MSG, ResManager.loadKDString("账号未绑定手机号。", "ResetPasswordAction_92",
                        BOS_LOGIN, new Object[0]));
            }
        }
        mpData.put("adminPhone", adminPhone);
        return mpData;
    }

    /**
     * Prefixes the account id: "1001" and "13800000000pCode" give "1001:13800000000pCode". A blank
     * account id leaves the key bare, so readers and writers must both go through this method to
     * match.
     */
    private static String tenantCacheKey(String accountId, String key) {
        if (StringUtils.isNotBlank(accountId)) {
            return accountId + ":" + key;
        }
        return key;
    }

    /**
     * Keeps the first three and last four characters: "13812345678" → "138****5678". Blank input
     * or input shorter than four becomes "****". For five or six characters the two parts overlap:
     * "12345" → "123****2345".
     */
    private static String maskPhone(String phone) {
        if (StringUtils.isBlank(phone) || phone.length() < 4) {
            return "****";
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }
}
