/*
 * Serializes any object to a JSON string with fastjson.
 */
package kd.bos.login.utils;

import com.alibaba.fastjson.JSON;

public class JSONUtils {

    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }
}
