// Stand-in for the Facebook Android SDK's CallbackManager: the stand-in login never goes through an activity result.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    private CallbackManager() {
    }

    /**
     * The stand-in login completes without starting an activity, so no activity result is ever
     * one of its own: nothing is handled and false is returned.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
