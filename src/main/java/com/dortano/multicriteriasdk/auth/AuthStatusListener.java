package com.dortano.multicriteriasdk.auth;

import com.dortano.multicriteriasdk.utils.AuthStatus;

/**
 * Receives the result of the SDK's authentication.
 */
public interface AuthStatusListener {

    /**
     * Called once for each initAndAuthentication, before that call returns.
     */
    void onAuthStatus(AuthStatus status);
}
