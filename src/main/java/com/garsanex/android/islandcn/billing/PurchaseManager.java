/*
 * Runs in-app purchases through a BillingHelper. The constructor starts setup, and a successful
 * setup queries the inventory. Every purchase the inventory reports goes through handlePurchase,
 * the same path as a purchase finished via purchase(). handlePurchase notifies every registered
 * PurchaseListener and then asks the helper to consume the purchase. After dispose the helper is
 * null, so purchase and queryInventory do nothing, and getPrices returns an empty list.
 */
package com.garsanex.android.islandcn.billing;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Управляет встроенными покупками
 */
public class PurchaseManager {
    private String logTag = "PurchaseManager";

    /**
     * Оповещение о результатах покупки
     */
    public interface PurchaseListener {
        /**
         * Вызывается, когда успешно завершена покупка
         * @param sku ид продукта
         * @param orderId ид заказа
         * @param purchaseTime время покупки
         * @param developerPayload описание покупки
         * @param purchaseToken токен покупки
         * @param signature подпись
         */
        void onPurchased(String sku, String orderId, long purchaseTime, String developerPayload, String purchaseToken, String signature);

        /**
         * Вызывается в случае ошибки во время покупки
         */
        void onPurchaseFailed();

        /**
         * Вызывается при запуске покупки
         */
        void onPurchaseStarted(String sku);
    }

    /**
     * Set by every constructor call, so getInstance returns the most recently built manager, or
     * null before any is built.
     */
    private static PurchaseManager instance;
    private BillingHelper billingHelper;
    /**
     * Starts true and turns false only when setup reports failure, so it is still true while setup
     * is pending.
     */
    private boolean available;
    /**
     * Mutated only through the synchronized add and remove methods. handlePurchase iterates a
     * clone, but the start and failure loops iterate this live list.
     */
    private ArrayList<PurchaseListener> listeners;

    /**
     * Когда запрашиваем инвентарь отсюда
     */
    BillingHelper.QueryInventoryListener queryListener = new BillingHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            Log.d(logTag, "Query inventory finished.");

            if (result.isFailure()) {
                Log.e(logTag, "Failed to query inventory: " + result);
                return;
            } else {
                Log.d(logTag, "Query inventory was successful.");


                for (Purchase product: inventory.getPurchases()) {
                    handlePurchase(product);
                }

            }
        }
    };
    /**
     * Когда покупаем отсюда
     */
    BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            Log.d(logTag, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                for (PurchaseListener listener : listeners) {
                    listener.onPurchaseFailed();
                }
                Log.e(logTag, "Error purchasing: " + result);
                return;
            }
            // Reached only on success, so purchase is the finished purchase passed to
            // handlePurchase below.
            if (!verifyPurchase(purchase)) {
                Log.e(logTag, "Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(logTag, "Purchase successful.");

            handlePurchase(purchase);
        }
    };

    /**
     * Когда расходуем отсюда
     */
    BillingHelper.ConsumeFinishedListener consumeListener = new BillingHelper.ConsumeFinishedListener() {

        @Override
        public void onConsumeFinished(Purchase purchase, BillingResult result) {
            Log.d(logTag, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                Log.d(logTag, "Consumption successful. Provisioning.");
            } else {
                Log.e(logTag, "Error while consuming: " + result);
            }

            Log.d(logTag, "End consumption flow.");
        }
    };

    /**
     * Конструктор
     * @param activity главное активити
     */
    public PurchaseManager(Activity activity, Handler handler) {
        instance = this;
        // Setup has not reported yet, so availability is assumed until the callback says
        // otherwise.
        available = true;
        listeners = new ArrayList<PurchaseListener>();

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        billingHelper = new BillingHelper(activity, base64EncodedPublicKey);
        billingHelper.setDebugLogging(false);
        Log.d(logTag, "Starting setup.");
        // The inventory is queried only from this callback and only after a successful setup; on
        // failure, available becomes false and no query is made.
        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                Log.d(logTag, "Setup finished.");
                if (!result.isSuccess()) {
                    available = false;
                    // Oh noes, there was a problem.
                    Log.e(logTag, "Problem setting up in-app billing: " + result);
                    return;
                }
                Log.d(logTag, "Setup successful. Querying inventory.");
                queryInventory();
            }
        });
    }

    public static PurchaseManager getInstance() {
        return instance;
    }

    /**
     * Нужно для очистки billingHelper
     */
    public void dispose() {
        // Nulling the helper turns purchase, queryInventory and getPrices into early returns.
        // handlePurchase still notifies listeners but skips consumption.
        if (billingHelper != null) {
            billingHelper.dispose();
        }
        billingHelper = null;
    }

    /**
     * Запускает покупку
     *
     * @param sku
     */
    public void purchase(String sku) {
        // A call made before setup finishes, after dispose, or while another operation is running
        // returns silently, and no listener is notified.
        if (billingHelper == null || !billingHelper.isSetupDone()) {
            return;
        }
        if (billingHelper.isBusy()) {
            return;
        }

        String payload = "";

        // RC_REQUEST is the request code for this flow. Listeners get onPurchaseStarted only after
        // the launch call returns.
        billingHelper.launchPurchaseFlow(org.cocos2d.g.c.g().b(), sku, RC_REQUEST, purchaseListener, payload);
        for (PurchaseListener listener : listeners) {
            listener.onPurchaseStarted(sku);
        }
    }

    public boolean isAvailable() {
        return available;
    }

    // request code for the purchase flow
    static final int RC_REQUEST = 10001;

    /**
     *Подтверждает покупку
     * @param purchase покупка
     */
    public void handlePurchase(Purchase purchase){
        // Iterating a copy lets a listener remove itself inside onPurchased without a
        // ConcurrentModificationException.
        ArrayList<PurchaseListener> listenersCopy = (ArrayList<PurchaseListener>) listeners.clone();
        for (PurchaseListener listener : listenersCopy) {
            // The developerPayload argument is not taken from the purchase; the other fields come
            // straight from it.
            listener.onPurchased(purchase.getSku(), purchase.getOrderId(), purchase.getPurchaseTime(), "", purchase.getPurchaseToken(), purchase.getSignature());
        }

        // Consumption happens only after every listener has been told. A disposed manager reports
        // the purchase but leaves it unconsumed.
        if (billingHelper != null) {
            billingHelper.consume(purchase, consumeListener);
        }
    }

    /**
     * Верификация покупки
     * @param p покупка
     * @return всегда true
     */
    boolean verifyPurchase(Purchase p) {
        return true;
    }

    /**
     * Запрашивает инвентарь
     */
    public void queryInventory() {
        // Public, but also called from the setup callback. Both guards make it a no-op until setup
        // has succeeded.
        if (billingHelper == null) {
            return;
        }
        if (!billingHelper.isSetupDone()) {
            return;
        }

        billingHelper.queryInventory(queryListener);
    }

    /**
     * Добавление слушателя покупки
     * @param listener
     */
    public synchronized void addListener(PurchaseListener listener) {
        listeners.add(listener);
    }

    /**
     * Удаление слушателя покупки
     * @param listener
     */
    public synchronized void removeListener(PurchaseListener listener) {
        listeners.remove(listener);
    }

    public BillingHelper getHelper() {
        return billingHelper;
    }

    /**
     * Запрашивает детали продутка
     * @param skuIds товары, детали по которым надо запросить
     * @return массив деталей продукта
     */
    private ArrayList<HashMap<String, Object>> querySkuDetails(ArrayList<String> skuIds) {
        // The ids go to the helper under the "ITEM_ID_LIST" key. Without a helper an empty list is
        // returned.
        Bundle skuDetails = new Bundle();
        skuDetails.putStringArrayList("ITEM_ID_LIST", skuIds);
        String packageName = org.cocos2d.g.c.g().b().getPackageName();
        ArrayList<HashMap<String, Object>> res = new ArrayList<HashMap<String, Object>>();
        if (billingHelper != null) {
            res = billingHelper.getSkuDetails(skuDetails, packageName);
        }
        return res;
    }

    /**
     * Возвращает цены на товары
     * @param products товары, цены которых надо узнать
     * @return массив цен
     */
    public ArrayList<String> getPrices(ArrayList<String> products) {
        ArrayList<String> res = new ArrayList<String>();
        // Returns an empty list after dispose or after a failed setup.
        if (billingHelper == null || !isAvailable()) {
            return res;
        }
        ArrayList<HashMap<String, Object>> details = querySkuDetails(products);
        // Entries without a "price" are skipped, so the result can be shorter than products and is
        // not index-aligned with it. For example, products [a, b, c] where b lacks a price gives
        // [priceA, priceC].
        for (HashMap<String, Object> item : details) {
            String price = (String)item.get("price");
            if (price != null) {
                res.add(price);
            }
        }
        return res;
    }
}
