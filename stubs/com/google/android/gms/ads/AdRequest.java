/*
 * Stand-in for the ad service's request (not served here); there is no service to send it to.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        /**
         * The id is dropped here; the SDK's builder records it on the request.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
