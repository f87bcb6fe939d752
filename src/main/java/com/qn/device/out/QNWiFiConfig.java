package com.qn.device.out;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

/**
 * The Wi-Fi network a dual-mode scale is to join: its name (SSID) and password.
 */
public class QNWiFiConfig {

    private String ssid;
    private String pwd;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    /** A network name is given, of at most 32 bytes. */
    public boolean checkSSIDVail() {
        // The limit counts UTF-8 bytes, not characters. For example, 11 characters of three bytes
        // each make 33 bytes and fail.
        return !TextUtils.isEmpty(ssid) && ssid.getBytes(StandardCharsets.UTF_8).length <= 32;
    }

    /** No password (an open network), or one of 8 to 63 characters. */
    public boolean checkPWDVail() {
        // Length here counts Java chars, not bytes. A null or empty password passes.
        return TextUtils.isEmpty(pwd) || (pwd.length() >= 8 && pwd.length() <= 63);
    }
}
