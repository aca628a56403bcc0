package com.facebook;

/**
 * Stand-in for the Facebook SDK's FacebookException (see com.facebook.login.LoginManager). The
 * stand-in login never fails, so none is thrown.
 */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
