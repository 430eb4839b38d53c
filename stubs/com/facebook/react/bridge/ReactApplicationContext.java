// Stand-in for React Native's ReactApplicationContext: the app's context, the activity the host
// has resumed, and the JS modules that native code calls into.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ReactApplicationContext extends ContextWrapper {
    private Activity currentActivity;

    public ReactApplicationContext(Context context) {
        super(context);
    }

    /** The host's call when an activity comes to the front. */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Builds the class by its no-argument constructor, unlike React Native, which returns a proxy
     * into JavaScript.
     */
    public <T> T getJSModule(Class<T> jsInterface) {
        try {
            return jsInterface.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No JS module " + jsInterface.getName(), e);
        }
    }
}
