// Stand-in for Facebook's LoginBehavior.
package com.facebook.login;

public enum LoginBehavior {
    WEB_ONLY
}
