/*
 * Carries a response code and a message from IabHelper; success means exactly RESULT_OK, so
 * IabHelper's negative codes and every other store code count as failures.
 */
package com.quadaren.pan.billing;

import com.android.vending.billing.IInAppBillingService;

/**
 * The outcome of an IabHelper call: the store's response code (or one of IabHelper's own, below
 * zero) and a message.
 */
public class IabResult {
    private int _response;
    private String _message;

    /**
     * Package-private: only the billing classes create results.
     */
    IabResult(int response, String message) {
        _response = response;
        _message = message;
    }

    public boolean isSuccess() {
        return _response == IInAppBillingService.RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + _message + " (response " + _response + ")";
    }
}
