/*
 * Receives OfferLoader's results, offers and transactions or an error message, on its background
 * thread.
 */
package com.garsanex.offerwall;

import java.util.ArrayList;

public interface OfferListener
{

    public void onOffersLoaded(ArrayList<Offer> offers, ArrayList<Transaction> transactionQueue);

    public void onError(String message);
}
