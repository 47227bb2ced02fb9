/*
 * Stand-in for the platform's JSON helper (fastjson).
 */
package kd.bos.util;

import com.alibaba.fastjson.JSON;

public class JSONUtils {

    public static <T> T cast(String text, Class<T> type) {
        return JSON.parseObject(text, type);
    }
}
