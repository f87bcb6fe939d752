/*
 * Stand-in for the QN licence's cipher (com.kitnew's EncryptUtils, which no registry serves). It is
 * a licence part and always refuses: nothing decrypts, so no config file, server answer or hmac
 * string is ever accepted.
 */
package com.kitnew.ble.utils;

public class EncryptUtils {

    /** Refuses: always null, as for text that does not decrypt. */
    public static String decrypt(String content) {
        return null;
    }
}
