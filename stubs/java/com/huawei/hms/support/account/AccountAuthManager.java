// Stand-in for HMS Core (not served by any registry here): only the members this app calls.
// It rebuilds no sign-in: the intent is addressed to the HMS Core app, and the answer is read from
// what that app returns.
package com.huawei.hms.support.account;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;

import java.util.ArrayList;

public class AccountAuthManager {
    public static final String ACTION_SIGN_IN = "com.huawei.hms.account.SIGN_IN";
    public static final String EXTRA_SCOPES = "scopes";
    public static final String EXTRA_AUTHORIZATION_CODE = "authorizationCode";

    public static AccountAuthService getService(Activity activity, AccountAuthParams params) {
        return () -> new Intent(ACTION_SIGN_IN)
                .setPackage(HuaweiApiAvailability.SERVICES_PACKAGE)
                .putStringArrayListExtra(EXTRA_SCOPES, new ArrayList<>(params.getScopes()));
    }

    /** Succeeds when the returned intent carries an authorization code. */
    public static Task<AuthAccount> parseAuthResultFromIntent(Intent data) {
        String code = data == null ? null : data.getStringExtra(EXTRA_AUTHORIZATION_CODE);
        return new Task<>(code == null || code.isEmpty() ? null : new AuthAccount(code));
    }
}
