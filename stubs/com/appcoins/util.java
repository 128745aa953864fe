/*
 * Stand-in for the wallet SDK's proof-of-attention start (not served here). It is only called
 * when the wallet is installed, which it never is on this host.
 */
package com.appcoins;

import android.app.Activity;
import android.app.Application;

public class util {

    public static void startPOA(Application application, Activity activity) {
    }
}
