package com.android.billingclient.api;

import org.json.JSONException;

/** Builds a ProductDetails from the JSON Play sends: its constructor is package-private. */
public class TestProductDetails {
    /**
     * Throws JSONException when the JSON doesn't parse. The package must stay as it is for the
     * constructor to be reachable.
     */
    public static ProductDetails of(String json) throws JSONException {
        return new ProductDetails(json);
    }
}
