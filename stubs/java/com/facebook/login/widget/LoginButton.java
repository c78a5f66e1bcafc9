// Stand-in for the Facebook Android SDK's LoginButton: a Button whose click logs in through the stand-in LoginManager.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Facebook");
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logIn(callback);
            }
        });
    }

    /**
     * The permissions are ignored here; the real LoginButton asks for them when logging in.
     */
    public void setReadPermissions(String... permissions) {
    }

    /**
     * The CallbackManager is ignored in this stub; the real button registers with it.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
