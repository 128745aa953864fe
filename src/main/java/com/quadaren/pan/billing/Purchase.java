/*
 * Parses a purchase's JSON into the SKU, the token that consumeAsync sends to the store, and the
 * developer payload.
 */
package com.quadaren.pan.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store's purchase data (JSON) describes it.
 */
public class Purchase {
    private String _sku;
    private String _token;
    private String _developerPayload;

    Purchase(String purchaseData) throws JSONException {
        JSONObject data = new JSONObject(purchaseData);
        // getString throws JSONException when productId or purchaseToken is missing, failing
        // construction; optString below does not throw for a missing payload.
        _sku = data.getString("productId");
        _token = data.getString("purchaseToken");
        _developerPayload = data.optString("developerPayload");
    }

    public String getSku() {
        return _sku;
    }

    String getToken() {
        return _token;
    }

    public String getDeveloperPayload() {
        return _developerPayload;
    }
}
