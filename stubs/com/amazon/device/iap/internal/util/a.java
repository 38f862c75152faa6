package com.amazon.device.iap.internal.util;

import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Amazon IAP SDK's receipt reader: builds a Receipt from the receipt JSON
 * (receiptId, sku, productType) and throws on a broken one.
 */
public final class a {
    public static Receipt a(JSONObject receipt, String userId, String requestId) throws JSONException {
        return new Receipt(receipt.getString("receiptId"), receipt.getString("sku"),
                ProductType.valueOf(receipt.getString("productType")));
    }
}
