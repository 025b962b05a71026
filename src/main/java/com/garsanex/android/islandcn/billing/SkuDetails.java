/*
 * Holds one product's details parsed from a JSON string. Missing fields do not throw, because
 * optString is used, and only malformed JSON raises JSONException. toString returns the raw JSON.
 */
package com.garsanex.android.islandcn.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String productId;
    String type;
    String price;
    String title;
    String description;
    String json;
    String sku;

    /**
     * sku is stored as given and is never compared with the parsed productId.
     */
    public SkuDetails(String sku, String json) throws JSONException {
        this.sku = sku;
        this.json = json;
        JSONObject o = new JSONObject(this.json);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
