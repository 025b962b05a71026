/*
 * Stand-in for Google Play's in-app billing service (the Play Store app with its purchase screen),
 * which cannot be had here. It keeps the store's state in memory and answers unpaid: billing is
 * supported, the store lists the products of its price file prices.properties beside it (as a
 * developer's console would set them up), a purchase screen ends cancelled, and the inventory holds
 * no purchases. Only a test's own call to markPaid puts a paid purchase into it. It holds no Google
 * signing key, so it signs nothing, and nothing is sent anywhere.
 */
package com.android.vending.billing;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.UUID;

public class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    public static final String DETAILS = "DETAILS";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    private static InAppBillingService instance;

    /**
     * Paid purchases that are not consumed yet, in the order they were paid
     */
    private final ArrayList<HashMap<String, Object>> owned = new ArrayList<HashMap<String, Object>>();
    /**
     * The prices of the products the store lists, under their ids
     */
    private final Properties prices = new Properties();
    private int orderCount = 0;

    private InAppBillingService() {
        try (InputStream in = InAppBillingService.class.getResourceAsStream("prices.properties")) {
            prices.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized InAppBillingService getInstance() {
        if (instance == null) {
            instance = new InAppBillingService();
        }
        return instance;
    }

    /**
     * For tests only: the player pays for sku. The purchase stays owned until it is consumed; the
     * next purchase screen for sku ends paid with it, and the inventory lists it.
     */
    public static void markPaid(String sku) {
        getInstance().addPaid(sku);
    }

    private synchronized void addPaid(String sku) {
        orderCount++;
        HashMap<String, Object> purchase = new HashMap<String, Object>();
        purchase.put("orderId", "standin." + orderCount);
        purchase.put("productId", sku);
        purchase.put("purchaseTime", System.currentTimeMillis());
        purchase.put("purchaseToken", UUID.randomUUID().toString());
        purchase.put("developerPayload", "");
        purchase.put("handed", false);
        owned.add(purchase);
    }

    /**
     * Answers OK for any package without looking at it, whereas the Google Play service can answer
     * that billing is unavailable, for example for an unsupported API version.
     */
    public synchronized int isBillingSupported(String packageName) {
        return RESULT_OK;
    }

    /**
     * Details of the asked products that the store lists, under their ids
     */
    public synchronized Bundle getSkuDetails(String packageName, Bundle query) {
        Bundle details = new Bundle();
        ArrayList<String> skus = query.getStringArrayList(ITEM_ID_LIST);
        if (skus != null) {
            for (String sku : skus) {
                if (prices.containsKey(sku)) {
                    JSONObject o = new JSONObject();
                    try {
                        o.put("productId", sku);
                        o.put("type", "inapp");
                        o.put("price", prices.getProperty(sku));
                        // The title is the product id and the description is empty, whereas Google
                        // Play returns the title and description set for the product in its
                        // console.
                        o.put("title", sku);
                        o.put("description", "");
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    details.putString(sku, o.toString());
                }
            }
        }
        Bundle res = new Bundle();
        res.putInt(RESPONSE_CODE, RESULT_OK);
        res.putBundle(DETAILS, details);
        return res;
    }

    /**
     * Runs the purchase screen for sku and returns what the screen hands back: paid when a test
     * paid for sku and no purchase screen took that payment yet, cancelled otherwise.
     */
    public synchronized Intent buy(String packageName, String sku, String developerPayload) {
        Intent data = new Intent();
        for (HashMap<String, Object> purchase : owned) {
            if (sku.equals(purchase.get("productId")) && !((Boolean) purchase.get("handed"))) {
                purchase.put("handed", true);
                purchase.put("developerPayload", developerPayload);
                data.putExtra(RESPONSE_CODE, RESULT_OK);
                data.putExtra(INAPP_PURCHASE_DATA, toJson(purchase, packageName));
                data.putExtra(INAPP_DATA_SIGNATURE, "");
                return data;
            }
        }
        // A product that was paid but not consumed ends cancelled here once its payment has been
        // handed out; Google Play answers instead that the item is already owned.
        data.putExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
        return data;
    }

    /**
     * The owned purchases that are not consumed yet
     */
    public synchronized Bundle getPurchases(String packageName) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (HashMap<String, Object> purchase : owned) {
            data.add(toJson(purchase, packageName));
            signatures.add("");
        }
        Bundle res = new Bundle();
        res.putInt(RESPONSE_CODE, RESULT_OK);
        res.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
        res.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        return res;
    }

    public synchronized int consume(String packageName, String purchaseToken) {
        for (HashMap<String, Object> purchase : owned) {
            if (purchase.get("purchaseToken").equals(purchaseToken)) {
                owned.remove(purchase);
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    private static String toJson(HashMap<String, Object> purchase, String packageName) {
        JSONObject o = new JSONObject();
        try {
            o.put("orderId", purchase.get("orderId"));
            o.put("packageName", packageName);
            o.put("productId", purchase.get("productId"));
            o.put("purchaseTime", purchase.get("purchaseTime"));
            // Always 0, meaning purchased; Google Play can also report a cancelled or refunded
            // purchase in this field.
            o.put("purchaseState", 0);
            o.put("developerPayload", purchase.get("developerPayload"));
            o.put("purchaseToken", purchase.get("purchaseToken"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o.toString();
    }
}
