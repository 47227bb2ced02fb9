/*
 * Tip levels, each carrying its lowercase level name, "warning" or "success".
 */
package kd.bos.login.emun;

/**
 * 提示级别
 */
public enum TipLevel {
    WARN("warning"), SUCCESS("success");

    private final String level;

    TipLevel(String level) {
        this.level = level;
    }

    public String getLevel() {
        return level;
    }
}
