/*
 * Keeps one purchase exactly as the service sent it. The raw JSON text and its signature are
 * stored unchanged, and the constructor reads the order id, product id, time and token out of that
 * JSON once.
 */
package com.garsanex.android.islandcn.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Покупка, как её описал сервис покупок
 */
public class Purchase {
    String orderId;
    String sku;
    long purchaseTime;
    String purchaseToken;
    String json;
    String signature;

    public Purchase(String json, String signature) throws JSONException {
        this.json = json;
        this.signature = signature;
        // optString and optLong give empty text or 0 for a missing key instead of failing, so only
        // JSON that cannot be parsed at all throws JSONException.
        JSONObject o = new JSONObject(json);
        orderId = o.optString("orderId");
        sku = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        purchaseToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase:" + json;
    }
}
