// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.auth): login and logout.
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.AbortableFuture;

public interface AuthService {

    /**
     * Succeeds for a non-empty account and token, fails with code 302 otherwise.
     */
    AbortableFuture<LoginInfo> login(LoginInfo info);

    void logout();
}
