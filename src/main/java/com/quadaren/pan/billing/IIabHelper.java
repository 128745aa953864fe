package com.quadaren.pan.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * Setup runs asynchronously and reports through its listener. The consume, query, purchase and
 * dispose calls declare IabHelper.IabAsyncInProgressException, so callers must handle it. When a
 * purchase flow is launched, the activity result must be passed to handleActivityResult with the
 * same requestCode.
 */
public interface IIabHelper {

    /**
     * Declares the same exception as the asynchronous calls, so callers that release the helper
     * must catch it as well.
     */
    void dispose() throws IabHelper.IabAsyncInProgressException;

    /** Starts the setup process. This will start up the setup process asynchronously.
     * You will be notified through the listener when the setup process is complete.
     * This method is safe to call from a UI thread.
     *
     * @param listener The listener to notify when the setup process is complete.
     */
    void startSetup(final IabHelper.OnIabSetupFinishedListener listener);

    /**
     * Consumes a given in-app product asynchronously. Consuming can only be done on an item
     * that's owned, and as a result of consumption, the user will no longer own it.
     */
    void consumeAsync(final Purchase purchase, final IabHelper.OnConsumeFinishedListener listener) throws IabHelper.IabAsyncInProgressException;

    /**
     * Queries the inventory.
     * This will query all owned items from the server, as well as
     * information on additional skus, if specified.
     *
     * @param querySkuDetails if true, SKU details (price, description, etc) will be
     *                        queried as well as purchase information.
     * @param moreItemSkus    additional PRODUCT skus to query information on, regardless
     *                        of ownership.
     * @param moreSubsSkus    additional SUBSCRIPTIONS skus to query information on, regardless
     *                        of ownership.
     * @param listener        the listener to notify when the refresh operation completes.
     */
    void queryInventoryAsync(final boolean querySkuDetails,
                             final List<String> moreItemSkus,
                             final List<String> moreSubsSkus,
                             final IabHelper.QueryInventoryFinishedListener listener) throws IabHelper.IabAsyncInProgressException;

    /**
     * Queries the inventory, notifying the given listener when the query completes.
     */
    void queryInventoryAsync(final IabHelper.QueryInventoryFinishedListener listener) throws IabHelper.IabAsyncInProgressException;

    /**
     * Handles an activity result that's part of the purchase flow in in-app billing. If you
     * are calling {@link #launchPurchaseFlow}, then you must call this method from your
     * Activity's {@link android.app.Activity#onActivityResult} method. This method
     * MUST be called from the UI thread of the Activity.
     *
     * @param requestCode The requestCode as you received it.
     * @param resultCode  The resultCode as you received it.
     * @param data        The data (Intent) as you received it.
     * @return Returns true if the result was related to a purchase flow and was handled;
     * false if the result was not related to a purchase, in which case you should
     * handle it normally.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Launches the purchase flow for the given SKU.
     */
    void launchPurchaseFlow(Activity act, String sku, int requestCode,
                            IabHelper.OnIabPurchaseFinishedListener listener, String extraData) throws IabHelper.IabAsyncInProgressException;
}
