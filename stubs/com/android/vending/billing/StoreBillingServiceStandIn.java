package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the store app's billing service (the store app is not here and is not rebuilt).
 * It answers unpaid: nothing is owned and buying is refused. Only a test's own call to markOwned
 * puts a purchase (its data and signature, as the store would send them) in the owned list; the
 * app never registers this service, a test hands it to bindService itself.
 */
public class StoreBillingServiceStandIn extends IInAppBillingService.Stub {
    private final List<String> _ownedData = new ArrayList<>();
    private final List<String> _ownedSignatures = new ArrayList<>();
    private final List<String> _consumedTokens = new ArrayList<>();

    /** Test only: the store now lists this purchase (JSON with productId and purchaseToken). */
    public synchronized void markOwned(String purchaseData, String signature) {
        _ownedData.add(purchaseData);
        _ownedSignatures.add(signature);
    }

    /** The purchase tokens consumed so far. */
    public synchronized List<String> getConsumedTokens() {
        return new ArrayList<>(_consumedTokens);
    }

    @Override
    public int isBillingSupported(String packageName) {
        // Always OK here; the store may answer that billing is unavailable.
        return RESULT_OK;
    }

    @Override
    public synchronized Bundle getPurchases(String packageName) {
        Bundle owned = new Bundle();
        owned.putInt(RESPONSE_CODE, RESULT_OK);
        // The store also lists the owned product ids and a continuation token; here only the data
        // and signatures go out.
        owned.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<>(_ownedData));
        owned.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, new ArrayList<>(_ownedSignatures));
        return owned;
    }

    @Override
    public Bundle getBuyIntent(String packageName, String sku, String developerPayload) {
        Bundle refused = new Bundle();
        // Always refused, with no buy intent; the store returns one to start the purchase.
        refused.putInt(RESPONSE_CODE, RESULT_BILLING_UNAVAILABLE);
        return refused;
    }

    @Override
    public synchronized int consumePurchase(String packageName, String purchaseToken) {
        for (int i = 0; i < _ownedData.size(); i++) {
            try {
                if (new JSONObject(_ownedData.get(i)).optString("purchaseToken").equals(purchaseToken)) {
                    _ownedData.remove(i);
                    _ownedSignatures.remove(i);
                    _consumedTokens.add(purchaseToken);
                    return RESULT_OK;
                }
            } catch (JSONException e) {
                // data that can't be read holds no token
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
