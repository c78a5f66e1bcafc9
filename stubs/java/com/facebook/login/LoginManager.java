// Stand-in for the Facebook Android SDK's LoginManager: logs in the local test identity (user 1000001) and out.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

public class LoginManager {

    static final String TEST_USER_ID = "1000001";

    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    /**
     * Makes the test identity's token current and reports it on the main looper. Without
     * FacebookSdk.sdkInitialize the callback gets onError instead.
     */
    public void logIn(final FacebookCallback<LoginResult> callback) {
        final boolean initialized = FacebookSdk.isInitialized();
        final AccessToken token = new AccessToken("fb-token-" + TEST_USER_ID, TEST_USER_ID);
        if (initialized) AccessToken.setCurrentAccessToken(token);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) return;
                if (initialized) {
                    callback.onSuccess(new LoginResult(token));
                } else {
                    callback.onError(new FacebookException("The SDK has not been initialized, call FacebookSdk.sdkInitialize() first."));
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
