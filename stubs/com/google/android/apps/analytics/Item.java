/*
 * Stand-in for an e-commerce item of the Google Analytics v1 SDK (libGoogleAnalytics.jar), which
 * no registry serves: the values the game gives, recorded by GoogleAnalyticsTracker.
 */
package com.google.android.apps.analytics;

public class Item {
    private final String orderId;
    private final String itemSku;
    private final double itemPrice;
    private final long itemCount;
    private final String itemName;
    private final String itemCategory;

    private Item(Builder builder) {
        orderId = builder.orderId;
        itemSku = builder.itemSku;
        itemPrice = builder.itemPrice;
        itemCount = builder.itemCount;
        itemName = builder.itemName;
        itemCategory = builder.itemCategory;
    }

    @Override
    public String toString() {
        return orderId + " " + itemSku + " '" + itemName + "' [" + itemCategory + "] " + itemCount + " x " + itemPrice;
    }

    public static class Builder {
        private final String orderId;
        private final String itemSku;
        private final double itemPrice;
        private final long itemCount;
        private String itemName;
        private String itemCategory;

        public Builder(String orderId, String itemSku, double itemPrice, long itemCount) {
            this.orderId = orderId;
            this.itemSku = itemSku;
            this.itemPrice = itemPrice;
            this.itemCount = itemCount;
        }

        public Builder setItemName(String itemName) {
            this.itemName = itemName;
            return this;
        }

        public Builder setItemCategory(String itemCategory) {
            this.itemCategory = itemCategory;
            return this;
        }

        public Item build() {
            return new Item(this);
        }
    }
}
