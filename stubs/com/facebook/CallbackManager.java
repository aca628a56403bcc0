package com.facebook;

import android.content.Intent;

/**
 * Stand-in for the Facebook SDK's CallbackManager (see com.facebook.login.LoginManager). The
 * LoginManager stand-in answers its callback itself, with no login screen, so no activity result
 * is ever one of its own: onActivityResult returns false.
 */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
