// Stand-in for Facebook's LoginButton: a plain button that starts the login activity for a result.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;

public class LoginButton extends Button {
    private Fragment fragment;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Continue with Facebook");
        setOnClickListener(v -> {
            Intent login = new Intent(LoginManager.ACTION_LOGIN);
            if (fragment != null) fragment.startActivityForResult(login, LoginManager.REQUEST_CODE);
            else ((Activity) getContext()).startActivityForResult(login, LoginManager.REQUEST_CODE);
        });
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Permissions and login behavior are ignored in this stub, while the SDK's button passes them
     * to the login request.
     */
    public void setReadPermissions(String... permissions) {
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
    }
}
