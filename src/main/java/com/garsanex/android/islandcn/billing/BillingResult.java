/*
 * Wraps a response code and message from the purchase service; a result is a success only when the
 * code equals BillingHelper.RESPONSE_OK, and every other code counts as failure.
 */
package com.garsanex.android.islandcn.billing;

/**
 * Ответ сервиса покупок на операцию BillingHelper
 */
public class BillingResult {
    private int response;
    private String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == BillingHelper.RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response " + response + ")";
    }
}
