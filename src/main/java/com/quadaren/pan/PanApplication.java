/*
 * Holds one activity reference in the application object, so any code that can reach the
 * application can reach that activity; the activity lifecycle is expected to set and clear it.
 */
package com.quadaren.pan;

import android.app.Activity;
import android.app.Application;

/**
 * Keeps the activity that is currently resumed, so code holding only a context can reach it.
 */
public class PanApplication extends Application {

    private Activity _currentActivity = null;

    public Activity getCurrentActivity() {
        return _currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        _currentActivity = activity;
    }

    /**
     * Clears only when the given activity is still the current one.
     */
    public void clearCurrentActivity(Activity activity) {
        // The identity check stops a late clear from an older activity from wiping out a newer one
        // that set itself in between.
        if (_currentActivity == activity) {
            _currentActivity = null;
        }
    }
}
