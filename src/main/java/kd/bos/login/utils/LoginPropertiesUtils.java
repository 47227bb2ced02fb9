/*
 * Loads login.properties from the classpath once, when the class initializes, and serves values by
 * key.
 */
package kd.bos.login.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * login.properties 配置
 */
public class LoginPropertiesUtils {

    private static final Properties PROPERTIES = load();

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = LoginPropertiesUtils.class.getResourceAsStream("/login.properties")) {
            // A missing file leaves the properties empty, so every get returns null.
            if (in != null) {
                // Read as UTF-8, so non-ASCII values load as written.
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // This runs during class initialization, so the first caller sees the failure as
            // ExceptionInInitializerError.
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    public static String get(String key) {
        return PROPERTIES.getProperty(key);
    }
}
