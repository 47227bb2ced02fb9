/*
 * Process-wide concurrent map of cached objects; only removal by key is offered here, and removing
 * an absent key does nothing.
 */
package kd.bos.login.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本地缓存
 */
public class LocalCacheUtils {

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static void remove(String key) {
        CACHE.remove(key);
    }
}
