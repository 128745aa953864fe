/*
 * Collects the purchases IabHelper adds during an inventory query and lets callers look them up by
 * SKU.
 */
package com.quadaren.pan.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases, by SKU; IabHelper puts in only purchases whose signature verifies.
 */
public class Inventory {
    private Map<String, Purchase> _purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        // A second purchase of the same SKU replaces the first.
        _purchases.put(purchase.getSku(), purchase);
    }

    public boolean hasPurchase(String sku) {
        return _purchases.containsKey(sku);
    }

    /** Null when sku is not owned. */
    public Purchase getPurchase(String sku) {
        return _purchases.get(sku);
    }
}
