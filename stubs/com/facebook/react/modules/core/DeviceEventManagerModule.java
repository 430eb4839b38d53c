// Stand-in for React Native's DeviceEventManagerModule. JS is not here: an emitted event goes to
// the log under the tag "ReactNativeJS", as its name and payload.
package com.facebook.react.modules.core;

import android.util.Log;

public class DeviceEventManagerModule {
    /**
     * A class here, an interface in React Native.
     */
    public static class RCTDeviceEventEmitter {
        public void emit(String eventName, Object data) {
            Log.i("ReactNativeJS", eventName + " " + data);
        }
    }
}
