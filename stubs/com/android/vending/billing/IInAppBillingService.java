/*
 * Declares billing calls without the API-version and item-type arguments that the store's AIDL
 * interface takes.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stands in for the store app's in-app billing service interface (the store app is not here and
 * is not rebuilt). Only the calls that pan/billing/IabHelper makes, for in-app products only, in a
 * Binder-friendly form: the service is a local Binder (Stub) that IabHelper gets back from the
 * IBinder handed to onServiceConnected.
 */
public interface IInAppBillingService extends IInterface {
    String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    // Response codes
    int RESULT_OK = 0;
    int RESULT_USER_CANCELED = 1;
    int RESULT_BILLING_UNAVAILABLE = 3;
    int RESULT_ERROR = 6;
    int RESULT_ITEM_NOT_OWNED = 8;

    // Bundle and Intent keys
    String RESPONSE_CODE = "RESPONSE_CODE";
    String BUY_INTENT = "BUY_INTENT";
    String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    int isBillingSupported(String packageName) throws RemoteException;

    /** RESPONSE_CODE, and the purchase data (JSON) with its base64 signature, list by list. */
    Bundle getPurchases(String packageName) throws RemoteException;

    /** RESPONSE_CODE, and a BUY_INTENT PendingIntent when the store sells the product. */
    Bundle getBuyIntent(String packageName, String sku, String developerPayload) throws RemoteException;

    int consumePurchase(String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Null when the binder is not a billing service in this process. */
        public static IInAppBillingService asInterface(IBinder binder) {
            // Unlike the AIDL-generated Stub, which wraps a remote binder in a Proxy, a non-local
            // binder gives null here.
            IInterface local = (binder == null) ? null : binder.queryLocalInterface(DESCRIPTOR);
            return (local instanceof IInAppBillingService) ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
