/*
 * Supplies the list of offers for a single shop tab.
 */
package com.garsanex.android.islandcn.dialogs.shop;

import java.util.ArrayList;

/**
 * The offers of one shop tab.
 */
public interface OfferProvider {
    ArrayList<Offer> getOffers();
}
