/*
 * Exercises BillingHelper and IabHelper against a billing service that Robolectric binds for the
 * store's intent, and against no service at all. Each query or consume reports through a callback
 * that stores its response type and result in _finished, and the tests wait for it while idling
 * the main looper. A purchase whose signature the app's public key cannot verify counts as not
 * owned and is not consumed through BillingHelper, yet IabHelper.consumeAsync still reaches the
 * store with it. setUp resets the ads state, which is static and outlives a single test.
 */
package com.quadaren.pan.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StoreBillingServiceStandIn;
import com.quadaren.pan.MainActivity;
import com.quadaren.pan.helpers.AdsHelper;
import com.quadaren.pan.helpers.BillingHelper;
import com.quadaren.pan.misc.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final String SKU = Constants.InApps.SKU_NOADS;
    /**
     * The purchase JSON the store returns: the product id of the no-ads SKU and the purchase token
     * that a consume passes back.
     */
    private static final String PURCHASE = "{\"productId\":\"" + SKU + "\",\"purchaseToken\":\"token-1\"}";

    private Activity _activity;
    private StoreBillingServiceStandIn _store;
    /**
     * Set by the callback when an operation ends; it stays null until then, which is what
     * assertFinished waits on.
     */
    private Object[] _finished;

    @Before
    public void setUp() {
        // BillingHelper needs only an Activity, so a plain one is built here; only
        // start_storeAbsent_turnsAdsOn builds MainActivity.
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the ads state is static: start as a fresh process does
        AdsHelper.setAdsState(AdsHelper.EAdsState.UNKNOWN);
    }

    private void connectStore() {
        _store = new StoreBillingServiceStandIn();
        // Registering the service for this exact action and package makes bindService connect to
        // _store; without connectStore the bind finds no service.
        Intent intent = new Intent(IabHelper.BILLING_SERVICE_ACTION).setPackage(IabHelper.BILLING_SERVICE_PACKAGE);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(IabHelper.BILLING_SERVICE_PACKAGE, "BillingService"), _store);
    }

    /** Idles the main looper until done holds; the store calls run on IabHelper's worker thread. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, so about five seconds. Idling runs the callbacks posted
        // back to the main thread, and the final assert fails the test if done never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private BillingHelper.ICallback callback() {
        // Whatever the SKU, only the response type and the result are kept, as a two-element
        // array.
        return (sku, responseType, result) -> _finished = new Object[] {responseType, result};
    }

    private void assertFinished(BillingHelper.EResponseType responseType, Object result) throws InterruptedException {
        waitUntil(() -> _finished != null);
        // Comparing the two as lists checks the type and the result together, so an expected null
        // result must really be null.
        assertEquals(Arrays.asList(responseType, result), Arrays.asList(_finished));
    }

    @Test
    public void start_storeAbsent_turnsAdsOn() throws InterruptedException {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Building MainActivity starts the billing check; with no store answering, the state must
        // move from UNKNOWN to ENABLED.
        waitUntil(() -> AdsHelper.getAdsState() != AdsHelper.EAdsState.UNKNOWN);
        assertEquals(AdsHelper.EAdsState.ENABLED, AdsHelper.getAdsState());
    }

    @Test
    public void storeAbsent_queryEndsWithError() throws InterruptedException {
        BillingHelper.requestProductState(_activity, SKU, callback());
        // Without a service, the query ends in ERROR with no result at all.
        assertFinished(BillingHelper.EResponseType.ERROR, null);
    }

    @Test
    public void storeUnpaid_queryEndsNotOwned() throws InterruptedException {
        connectStore();
        BillingHelper.requestProductState(_activity, SKU, callback());
        // A store with nothing owned answers OK with false.
        assertFinished(BillingHelper.EResponseType.OK, false);
    }

    @Test
    public void purchaseTheKeyCantVerify_isNotOwned() throws InterruptedException {
        connectStore();
        // markOwned records the purchase with a signature that does not verify against the app's
        // key, so the query reports the product as not owned.
        _store.markOwned(PURCHASE, "c2lnbmF0dXJl");
        BillingHelper.requestProductState(_activity, SKU, callback());
        assertFinished(BillingHelper.EResponseType.OK, false);
    }

    @Test
    public void consumeOfUnverifiedPurchase_consumesNothing() throws InterruptedException {
        connectStore();
        _store.markOwned(PURCHASE, "c2lnbmF0dXJl");
        BillingHelper.requestProductConsume(_activity, SKU, callback());
        // The consume ends in ERROR with false, and the store records no consumed token.
        assertFinished(BillingHelper.EResponseType.ERROR, false);
        assertEquals(Collections.emptyList(), _store.getConsumedTokens());
    }

    @Test
    public void consumeAsync_reachesTheStore() throws Exception {
        connectStore();
        _store.markOwned(PURCHASE, "c2lnbmF0dXJl");
        // IabHelper is used directly here: startSetup must succeed before consumeAsync is called,
        // and result is reset between the two so each wait sees its own outcome.
        final IabHelper helper = new IabHelper(_activity, Constants.InApps.getBase64EncodedPublicKey());
        final IabResult[] result = new IabResult[1];
        helper.startSetup(setup -> result[0] = setup);
        waitUntil(() -> result[0] != null);
        assertTrue(result[0].toString(), result[0].isSuccess());
        result[0] = null;
        helper.consumeAsync(new Purchase(PURCHASE), (purchase, consumed) -> result[0] = consumed);
        waitUntil(() -> result[0] != null);
        assertTrue(result[0].toString(), result[0].isSuccess());
        // The token comes from PURCHASE's JSON, so the store must have received token-1.
        assertEquals(Collections.singletonList("token-1"), _store.getConsumedTokens());
    }

    @Test
    public void purchaseRefusedByTheStore_endsWithError() throws InterruptedException {
        connectStore();
        // The store here refuses to start the purchase, and BillingHelper reports that as ERROR
        // with no result.
        BillingHelper.requestProductPurchase(_activity, SKU, callback());
        assertFinished(BillingHelper.EResponseType.ERROR, null);
    }
}
