/*
 * Stand-in for Google Play services' GoogleApiClient, whose work the Play services app on a phone
 * does. Here it only keeps the context that the location-settings check reads.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    private final Context context;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Nothing to connect to: the check answers from the device's own LocationManager.
     */
    public void connect() {
    }

    public void disconnect() {
    }

    public static class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The API is ignored here; Play services adds it.
         */
        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }
}
