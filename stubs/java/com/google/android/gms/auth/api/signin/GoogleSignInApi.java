// Stand-in for Google Play services' GoogleSignInApi: sign-in goes through the stand-in SignInHubActivity.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {

    /** Status code of a sign-in the user backed out of. */
    static final int SIGN_IN_CANCELLED = 12501;

    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInOptions options = client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
        Intent intent = new Intent(client.getContext(), SignInHubActivity.class);
        if (options != null) {
            intent.putExtra(SignInHubActivity.EXTRA_ID_TOKEN_REQUESTED, options.serverClientId != null);
        }
        return intent;
    }

    /**
     * Reads back the account the stand-in activity put in its result; without one the sign-in
     * counts as cancelled.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || !data.hasExtra(SignInHubActivity.EXTRA_ACCOUNT_ID)) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED, null));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra(SignInHubActivity.EXTRA_ID_TOKEN));
        return new GoogleSignInResult(account, new Status(0, null));
    }
}
