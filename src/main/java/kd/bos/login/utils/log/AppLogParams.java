/*
 * Mutable holder for one application log entry. LoginLogUtils.initParams fills the package-private
 * identity fields, and callers set the operation fields through the setters.
 */
package kd.bos.login.utils.log;

/**
 * 应用日志参数
 */
public class AppLogParams {

    String accountId;
    String user;
    String type;
    String ip;
    String opName;
    String opResId;
    String opProjId;
    String opKey;
    /**
     * Starts as success, so an entry logs result=true unless setResult(false) is called.
     */
    boolean result = true;
    boolean admin;

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public void setOpResId(String opResId) {
        this.opResId = opResId;
    }

    public void setOpProjId(String opProjId) {
        this.opProjId = opProjId;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }
}
