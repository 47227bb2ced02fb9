/*
 * Stand-in for the platform's encryption of configured secrets: this stand-in keeps them in plain text.
 */
package kd.bos.encrypt;

public class Encrypters {

    public static String decode(String value) {
        return value;
    }
}
