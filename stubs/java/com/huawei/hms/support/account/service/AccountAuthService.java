// Stand-in for HMS Core (not served by any registry here): only the members this app calls.
package com.huawei.hms.support.account.service;

import android.content.Intent;

public interface AccountAuthService {
    Intent getSignInIntent();
}
