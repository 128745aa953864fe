/*
 * Stand-in for the wallet SDK's helper (not served here). The wallet is an app that is not
 * installed on this host.
 */
package com.appcoins.sdk.billing.helpers;

import android.content.Context;

public class WalletUtils {

    public static void setContext(Context context) {
    }

    public static boolean hasWalletInstalled() {
        // Always false here, where the SDK checks whether the wallet app is installed.
        return false;
    }
}
