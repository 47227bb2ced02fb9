/*
 * Keeps login-related string values in one process-wide concurrent map, keyed by type and key
 * joined with a colon, so type "session" and key "1001" share the entry "session:1001". Writers
 * choose either an expiry in seconds or no expiry at all. Readers drop an expired entry when they
 * meet it, so a stale entry stays until it is read or removed.
 */
package kd.bos.login;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 登录数据缓存，缓存项到期失效
 */
public class CacheLoginData {

    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();

    /**
     * Immutable pair of value and absolute expiry in epoch milliseconds; Long.MAX_VALUE marks an
     * entry that never expires.
     */
    private static final class Entry {
        private final String value;
        private final long expireAt;

        private Entry(String value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }

    public static String getAttribute(String type, String key) {
        Entry entry = CACHE.get(type + ":" + key);
        if (entry == null) {
            return null;
        }
        // An entry counts as expired from its deadline onward, so with seconds 0 it is already
        // stale in the millisecond it was written. The two-argument remove deletes only this exact
        // entry, so a fresh value stored by another thread in between survives.
        if (entry.expireAt <= System.currentTimeMillis()) {
            CACHE.remove(type + ":" + key, entry);
            return null;
        }
        return entry.value;
    }

    /**
     * @param seconds 有效期(s)
     */
    public static void setAttribute(String type, String key, String value, int seconds) {
        // The 1000L literal makes the product long, so 300 seconds gives now + 300000 ms without
        // int overflow.
        CACHE.put(type + ":" + key, new Entry(value, System.currentTimeMillis() + seconds * 1000L));
    }

    public static void setAttribute(String type, String key, String value) {
        CACHE.put(type + ":" + key, new Entry(value, Long.MAX_VALUE));
    }

    public static void remove(String type, String key) {
        CACHE.remove(type + ":" + key);
    }
}
