// Stand-in for Firebase Analytics: nothing is sent; each logged event goes to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private final String packageName;

    private FirebaseAnalytics(String packageName) {
        this.packageName = packageName;
    }

    /**
     * A new object each call, unlike Firebase, which returns one shared instance.
     */
    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics(context.getPackageName());
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", packageName + " event " + name + " " + params);
    }
}
