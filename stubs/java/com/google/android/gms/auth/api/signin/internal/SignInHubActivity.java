// Stand-in for Google Play services' sign-in activity: at once returns RESULT_OK with the local test account.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {

    public static final String EXTRA_ID_TOKEN_REQUESTED = "signin.idTokenRequested";
    public static final String EXTRA_ACCOUNT_ID = "signin.account.id";
    public static final String EXTRA_ID_TOKEN = "signin.account.idToken";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent result = new Intent();
        // Always this one account, with no picker, unlike Play services, where the user chooses
        // one.
        result.putExtra(EXTRA_ACCOUNT_ID, "2000001");
        if (request.getBooleanExtra(EXTRA_ID_TOKEN_REQUESTED, false)) {
            result.putExtra(EXTRA_ID_TOKEN, "google-token-2000001");
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
