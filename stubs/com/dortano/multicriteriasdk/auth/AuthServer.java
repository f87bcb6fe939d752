// Stand-in for the multicriteria SDK's authentication server (a licence part): refuses every app.
package com.dortano.multicriteriasdk.auth;

import com.dortano.multicriteriasdk.utils.AuthStatus;

/**
 * Stand-in for the multicriteria SDK's authentication server, which cannot be had here: a licence
 * part, it refuses every app.
 */
public class AuthServer {

    /** The server's answer for the app of the given package: always a refusal. */
    public static AuthStatus authenticate(String packageName) {
        return new AuthStatus(-1, "鉴权失败: " + packageName + " 未授权");
    }
}
