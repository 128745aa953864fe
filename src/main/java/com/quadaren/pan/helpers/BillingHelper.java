/*
 * Runs one in-app billing request (query ownership, purchase, or consume of a single sku) over an
 * IIabHelper and reports one result through a callback. Each static request method builds a fresh
 * instance with a new IabHelper, records the request type, and starts asynchronous setup. When
 * setup succeeds, setupHelperReady dispatches on the recorded type. Every path, whether it
 * succeeds or fails, ends in billingHelperRequestFinished, which calls the callback with the sku
 * and then disposes the helper. Because of that disposal, an instance serves only one request.
 */
package com.quadaren.pan.helpers;

import android.app.Activity;
import android.content.Intent;

import com.quadaren.pan.billing.IIabHelper;
import com.quadaren.pan.billing.IabHelper;
import com.quadaren.pan.billing.IabResult;
import com.quadaren.pan.billing.Inventory;
import com.quadaren.pan.billing.Purchase;
import com.quadaren.pan.misc.Constants;
import com.quadaren.pan.misc.Tools;

import java.util.ArrayList;

public class BillingHelper {
    /**
     * Sent with each purchase and compared to the payload that comes back on the completed
     * purchase.
     */
    public static final String DEVELOPER_PAYLOAD = "bGoa+V7g/fqDXvKRqq+JTFn4uQZbPiQJo5pf9RzJ";

    private enum ERequestType {
        QUERY,
        PURCHASE,
        CONSUME,
    }

    public enum EResponseType {
        OK,
        ERROR,
    }

    /**
     * Must be set before setupHelper, because setup finishes asynchronously and the dispatch reads
     * this field afterwards.
     */
    private ERequestType _requestType;

    private Activity _activity = null;
    private String _sku = "";
    private ICallback _callback = null;
    /**
     * Set to null when setup fails, so dispose does not touch a helper that never started.
     */
    private IIabHelper _inappHelper = null;

    public interface ICallback {
        void onBillingHelperRequestFinished(String sku, EResponseType responseType, Object result);
    }

    public BillingHelper(Activity activity, String sku, IIabHelper iabhelper, ICallback callback) {
        _activity = activity;
        _sku = sku;
        _inappHelper = iabhelper;
        _callback = callback;
    }

    public static void requestProductState(Activity activity, String sku, ICallback callback) {
        Tools.Log("BillingHelper: requesting product state");
        BillingHelper bh = new BillingHelper(activity, sku, new IabHelper(activity, Constants.InApps.getBase64EncodedPublicKey()), callback);
        bh.callForProductState();
    }

    /**
     * Returns the instance because the purchase completes through the activity result: the caller
     * must forward onActivityResult to productPurchaseFix on this same object.
     */
    public static BillingHelper requestProductPurchase(Activity activity, String sku, ICallback callback) {
        Tools.Log("BillingHelper: requesting product purchase");
        BillingHelper bh = new BillingHelper(activity, sku, new IabHelper(activity, Constants.InApps.getBase64EncodedPublicKey()), callback);
        bh.callForProductPurchase();
        return bh;
    }

    public static void requestProductConsume(Activity activity, String sku, ICallback callback) {
        Tools.Log("BillingHelper: requesting product consume");
        BillingHelper bh = new BillingHelper(activity, sku, new IabHelper(activity, Constants.InApps.getBase64EncodedPublicKey()), callback);
        bh.callForProductConsume();
    }

    /**
     * An async operation still in progress makes dispose throw; that exception is logged and
     * dropped so the callback path is not interrupted.
     */
    private void dispose() {
        if (_inappHelper != null) {
            try {
                _inappHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                Tools.Log("BillingHelper: dispose exception - " + e.toString());
            }
        }
    }

    public void callForProductState() {
        _requestType = ERequestType.QUERY;
        // Catches only what startSetup throws synchronously; setup failures reported later are
        // handled inside the setup listener.
        try {
            setupHelper();
        } catch (Exception ex) {
            Tools.Log("BillingHelper: requestProductState exception - " + ex.toString());
            billingHelperRequestFinished(EResponseType.ERROR, null);
        }
    }

    public void callForProductPurchase() {
        _requestType = ERequestType.PURCHASE;
        try {
            setupHelper();
        } catch (Exception ex) {
            Tools.Log("BillingHelper: requestProductPurchase exception - " + ex.toString());
            billingHelperRequestFinished(EResponseType.ERROR, null);
        }
    }

    public void callForProductConsume() {
        _requestType = ERequestType.CONSUME;
        try {
            setupHelper();
        } catch (Exception ex) {
            Tools.Log("BillingHelper: requestProductConsume exception - " + ex.toString());
            billingHelperRequestFinished(EResponseType.ERROR, null);
        }
    }

    /**
     * The listener runs once setup completes. On success it continues with the recorded request,
     * and on failure it reports ERROR with a null result.
     */
    private void setupHelper() {
        _inappHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    Tools.Log("BillingHelper: In-app Billing is successfully set up");
                    setupHelperReady();
                } else {
                    Tools.Log("BillingHelper: problem setting up In-app Billing: " + result);
                    _inappHelper = null;
                    billingHelperRequestFinished(EResponseType.ERROR, null);
                }
            }
        });
    }

    private void setupHelperReady() {
        switch (_requestType) {
            case QUERY:
                queryInventory(_sku);
                break;
            case PURCHASE:
                productPurchase(_sku);
                break;
            case CONSUME:
                productConsume(_sku);
                break;
            default:
                break;
        }
    }

    /**
     * Queries inventory for just this sku; the OK result is a Boolean that is true when the
     * inventory holds a purchase of the sku.
     */
    private void queryInventory(final String sku) {
        IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result.isFailure()) {
                    Tools.Log("BillingHelper: onQueryInventoryFinished failed - " + result);
                    billingHelperRequestFinished(EResponseType.ERROR, null);
                } else {
                    Tools.Log("BillingHelper: onQueryInventoryFinished OK");
                    // Computed only on a successful query, since the inventory is read only in
                    // this branch.
                    boolean adsDisabled = inventory.hasPurchase(sku);
                    billingHelperRequestFinished(EResponseType.OK, adsDisabled);
                }
            }
        };

        try {
            ArrayList<String> listItemSkus = new ArrayList<>();
            listItemSkus.add(sku);
            // Catches both the in-progress exception and any other exception, so a failure to even
            // start the query still reaches the callback.
            _inappHelper.queryInventoryAsync(false, listItemSkus, null, mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Tools.Log("BillingHelper: queryInventoryAsync exception 1 - " + e.toString());
            billingHelperRequestFinished(EResponseType.ERROR, null);
        } catch (Exception ex) {
            Tools.Log("BillingHelper: queryInventoryAsync exception 2 - " + ex.toString());
            billingHelperRequestFinished(EResponseType.ERROR, null);
        }
    }

    /**
     * Starts the purchase flow. An OK result carries true only when the returned purchase has this
     * sku and the same developer payload. A different sku also gives OK, but with false, so
     * callers must check the Boolean as well as the response type.
     */
    private void productPurchase(final String sku) {
        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
                = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (result.isFailure()) {
                    Tools.Log("BillingHelper: Error purchasing: " + result);
                    billingHelperRequestFinished(EResponseType.ERROR, null);
                    return;
                } else {
                    // verify contents
                    if (purchase.getSku().equals(sku)) {
                        boolean theSame = purchase.getDeveloperPayload().equals(DEVELOPER_PAYLOAD);
                        Tools.Log("BillingHelper: product " + sku + " purchased [" + theSame + "]");
                        billingHelperRequestFinished(EResponseType.OK, theSame);
                    } else {
                        Tools.Log("BillingHelper: product " + sku + " not purchased");
                        billingHelperRequestFinished(EResponseType.OK, false);
                    }
                }
            }
        };

        // handleActivityResult must see this same request code, via productPurchaseFix, for the
        // purchase listener to be called.
        final int RC_REQUEST = 10001;

        try {
            _inappHelper.launchPurchaseFlow(_activity, sku, RC_REQUEST, mPurchaseFinishedListener, DEVELOPER_PAYLOAD);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Tools.Log("BillingHelper: productPurchase exception 1 - " + e.toString());
            billingHelperRequestFinished(EResponseType.ERROR, null);
        } catch (Exception ex) {
            Tools.Log("BillingHelper: productPurchase exception 2 - " + ex.toString());
            billingHelperRequestFinished(EResponseType.ERROR, null);
        }
    }

    /**
     * Returns the helper's verdict on whether this activity result belonged to the purchase flow.
     * Call it only after requestProductPurchase, while the helper has not yet been disposed.
     */
    public boolean productPurchaseFix(int requestCode, int resultCode, Intent data) {
        return _inappHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Consuming takes two asynchronous steps: a full inventory query, then consumeAsync on the
     * purchase the inventory holds for this sku. The callback fires once, from whichever step ends
     * the chain.
     */
    private void productConsume(final String sku) {
        IabHelper.QueryInventoryFinishedListener mGotInventoryListener
                = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                // Is it a failure?
                if (result.isFailure()) {
                    Tools.Log("BillingHelper: productConsume onQueryInventoryFinished failed - " + result);
                    billingHelperRequestFinished(EResponseType.ERROR, null);
                    return;
                } else {
                    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                            if (result.isSuccess()) {
                                Tools.Log("BillingHelper: productConsume OnConsumeFinishedListener ok");
                                // A successful consume reports OK with true; a failed consume
                                // reports ERROR with false, unlike the other error paths, which
                                // pass null.
                                billingHelperRequestFinished(EResponseType.OK, true);
                            } else {
                                Tools.Log("BillingHelper: productConsume OnConsumeFinishedListener failed - " + result);
                                billingHelperRequestFinished(EResponseType.ERROR, false);
                            }
                        }
                    };

                    try {
                        _inappHelper.consumeAsync(inventory.getPurchase(sku), mConsumeFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        Tools.Log("BillingHelper: productConsume onQueryInventoryFinished exception - " + e.toString());
                        billingHelperRequestFinished(EResponseType.ERROR, null);
                    }
                }
            }
        };

        try {
            _inappHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Tools.Log("BillingHelper: productConsume exception - " + e.toString());
            billingHelperRequestFinished(EResponseType.ERROR, null);
        }
    }

    /**
     * Each request reaches this point once, and it disposes the helper, so no call may use this
     * instance's helper after the callback.
     */
    private void billingHelperRequestFinished(EResponseType responseType, Object result) {
        if (_callback != null) {
            _callback.onBillingHelperRequestFinished(_sku, responseType, result);
        }
        dispose();
    }
}
