/*
 * Stand-in for the Facebook SDK's CallbackManager, which can't be had here. The real one hands the
 * results of the SDK's own activities to the registered callbacks; the stand-ins start no
 * activity and deliver their results to the callbacks themselves, so no activity result is ever
 * one of theirs.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
