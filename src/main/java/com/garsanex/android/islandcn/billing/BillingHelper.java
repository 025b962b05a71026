/*
 * Passes InAppBillingService calls through and reports each outcome to a listener as a
 * BillingResult. startSetup must succeed first: setupDone gates purchases, consumption and
 * inventory queries, and busy allows one purchase at a time. service.buy answers at once, but its
 * answer is posted to the main-thread handler and goes through handleActivityResult. That method
 * clears busy and the stored listener before it reports. dispose drops the service, and any setup
 * answer still queued is then ignored.
 */
package com.garsanex.android.islandcn.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Связь с сервисом покупок Google Play: подключение, покупка, инвентарь и расходование.
 * Результаты приходят слушателям.
 */
public class BillingHelper {
    private String logTag = "BillingHelper";

    // ответы сервиса покупок
    public static final int RESPONSE_OK = InAppBillingService.RESULT_OK;
    public static final int RESPONSE_USER_CANCELED = InAppBillingService.RESULT_USER_CANCELED;
    public static final int RESPONSE_ERROR = InAppBillingService.RESULT_ERROR;

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    private Activity activity;
    private Handler handler;
    private InAppBillingService service;
    private boolean debugLogging = false;
    private boolean setupDone = false;
    /**
     * Set by launchPurchaseFlow and cleared by handleActivityResult or dispose; while it is set,
     * purchases and inventory queries are refused at once.
     */
    private boolean busy = false;
    /**
     * Results with another code are ignored by handleActivityResult.
     */
    private int requestCode;
    /**
     * handleActivityResult takes this and sets it to null, so each purchase is reported once.
     */
    private PurchaseFinishedListener purchaseListener;

    /**
     * Конструктор
     * @param activity главное активити
     * @param base64PublicKey открытый ключ приложения; подлинность покупок проверяет
     *                        PurchaseManager.verifyPurchase
     */
    public BillingHelper(Activity activity, String base64PublicKey) {
        this.activity = activity;
        // Everything posted here runs on the main thread.
        handler = new Handler(activity.getMainLooper());
    }

    public void setDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void logDebug(String msg) {
        if (debugLogging) {
            Log.d(logTag, msg);
        }
    }

    /**
     * Подключается к сервису; ответ приходит слушателю позже, в главном потоке
     */
    public void startSetup(final SetupFinishedListener listener) {
        service = InAppBillingService.getInstance();
        // Asked synchronously; only the report to the listener is deferred.
        final int response = service.isBillingSupported(activity.getPackageName());
        logDebug("Billing supported: " + response);
        // The listener is called later through the handler, and not at all if dispose has cleared
        // the service in the meantime.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (service == null) {
                    return;
                }
                setupDone = response == RESPONSE_OK;
                listener.onSetupFinished(new BillingResult(response, setupDone ? "Setup successful." : "Billing is not supported."));
            }
        });
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public boolean isBusy() {
        return busy;
    }

    public void dispose() {
        setupDone = false;
        busy = false;
        purchaseListener = null;
        service = null;
    }

    /**
     * Открывает окно покупки; его ответ приходит в handleActivityResult с тем же requestCode
     */
    public void launchPurchaseFlow(Activity act, String sku, final int requestCode, PurchaseFinishedListener listener, String payload) {
        // The refusal reaches the listener synchronously, with no purchase.
        if (!setupDone || busy) {
            listener.onPurchaseFinished(new BillingResult(RESPONSE_ERROR, "Billing is not ready for a purchase."), null);
            return;
        }
        busy = true;
        this.requestCode = requestCode;
        purchaseListener = listener;
        logDebug("Launching purchase flow for " + sku);

        final Intent data = service.buy(act.getPackageName(), sku, payload);
        // Any response but OK becomes RESULT_CANCELED; the full response still travels in data.
        final int resultCode = data.getIntExtra(InAppBillingService.RESPONSE_CODE, RESPONSE_ERROR) == RESPONSE_OK
                ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        // Posted, not called directly, so the listener runs on the main thread after
        // launchPurchaseFlow returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, resultCode, data);
            }
        });
    }

    /**
     * Разбирает ответ окна покупки
     * @return true, если это был ответ на запущенную покупку
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A mismatched code, or a result after the listener has already been used, returns false
        // and leaves the state as it is.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        // Cleared before the outcome is checked, so a new purchase may start from inside the
        // listener.
        busy = false;

        int response = data == null ? RESPONSE_ERROR : data.getIntExtra(InAppBillingService.RESPONSE_CODE, RESPONSE_ERROR);
        logDebug("Purchase result: " + resultCode + ", response " + response);
        // Example: RESULT_CANCELED with response OK is reported as USER_CANCELED, while RESULT_OK
        // with an error response reports that error code.
        if (resultCode != Activity.RESULT_OK || response != RESPONSE_OK) {
            if (response == RESPONSE_OK) {
                response = RESPONSE_USER_CANCELED;
            }
            listener.onPurchaseFinished(new BillingResult(response, "Purchase not completed."), null);
            return true;
        }

        Purchase purchase;
        try {
            // A parse failure becomes RESPONSE_ERROR with no purchase; the signature is only
            // carried along here.
            purchase = new Purchase(data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA),
                    data.getStringExtra(InAppBillingService.INAPP_DATA_SIGNATURE));
        } catch (JSONException e) {
            Log.e(logTag, "Bad purchase data", e);
            listener.onPurchaseFinished(new BillingResult(RESPONSE_ERROR, "Bad purchase data."), null);
            return true;
        }
        listener.onPurchaseFinished(new BillingResult(RESPONSE_OK, "Success."), purchase);
        return true;
    }

    public void consume(Purchase purchase, ConsumeFinishedListener listener) {
        if (!setupDone) {
            listener.onConsumeFinished(purchase, new BillingResult(RESPONSE_ERROR, "Billing is not set up."));
            return;
        }
        // Synchronous: the listener gets the service's response code before consume returns; busy
        // isn't checked.
        int response = service.consume(activity.getPackageName(), purchase.getPurchaseToken());
        logDebug("Consume " + purchase.getSku() + ": " + response);
        listener.onConsumeFinished(purchase, new BillingResult(response, response == RESPONSE_OK ? "Consumed." : "Not consumed."));
    }

    /**
     * Запрашивает оплаченные и ещё не израсходованные покупки
     */
    public void queryInventory(QueryInventoryListener listener) {
        if (!setupDone || busy) {
            listener.onQueryInventoryFinished(new BillingResult(RESPONSE_ERROR, "Billing is not ready for a query."), null);
            return;
        }
        Bundle owned = service.getPurchases(activity.getPackageName());
        int response = owned.getInt(InAppBillingService.RESPONSE_CODE, RESPONSE_ERROR);
        Inventory inventory = new Inventory();
        if (response == RESPONSE_OK) {
            ArrayList<String> data = owned.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(InAppBillingService.INAPP_DATA_SIGNATURE_LIST);
            try {
                // Data and signatures are paired by index. One bad entry stops the loop and makes
                // the response an error, but the listener still gets the purchases parsed before
                // it.
                for (int i = 0; i < data.size(); i++) {
                    inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                }
            } catch (JSONException e) {
                Log.e(logTag, "Bad purchase data", e);
                response = RESPONSE_ERROR;
            }
        }
        logDebug("Inventory: " + inventory.getPurchases().size() + " purchases, response " + response);
        // Here the inventory is never null, even when the response is an error.
        listener.onQueryInventoryFinished(new BillingResult(response, response == RESPONSE_OK ? "Inventory loaded." : "Inventory not loaded."), inventory);
    }

    /**
     * Запрашивает детали товаров
     * @param querySkus запрос со списком ид товаров под ключом ITEM_ID_LIST
     * @return детали товаров, которые есть в магазине
     */
    public ArrayList<HashMap<String, Object>> getSkuDetails(Bundle querySkus, String packageName) {
        ArrayList<HashMap<String, Object>> res = new ArrayList<HashMap<String, Object>>();
        // Before startSetup, or after dispose, the result is an empty list.
        if (service == null) {
            return res;
        }
        Bundle answer = service.getSkuDetails(packageName, querySkus);
        Bundle details = answer.getBundle(InAppBillingService.DETAILS);
        if (answer.getInt(InAppBillingService.RESPONSE_CODE, RESPONSE_ERROR) != RESPONSE_OK || details == null) {
            return res;
        }
        // Walks the requested ids in order, so the result keeps the request's order and skips ids
        // the answer has no details for.
        for (String sku : querySkus.getStringArrayList(InAppBillingService.ITEM_ID_LIST)) {
            String json = details.getString(sku);
            if (json == null) {
                continue;
            }
            try {
                SkuDetails skuDetails = new SkuDetails(sku, json);
                HashMap<String, Object> item = new HashMap<String, Object>();
                // Each item becomes a plain map, so callers need no SkuDetails; a bad JSON entry
                // is logged and left out.
                item.put("productId", skuDetails.getProductId());
                item.put("type", skuDetails.type);
                item.put("price", skuDetails.price);
                item.put("title", skuDetails.title);
                item.put("description", skuDetails.description);
                res.add(item);
            } catch (JSONException e) {
                Log.e(logTag, "Bad details of " + sku, e);
            }
        }
        return res;
    }
}
