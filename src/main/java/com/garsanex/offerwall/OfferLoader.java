/*
 * Fetches offers and pending currency transactions from the server, checks the response signature
 * and reports to an OfferListener. requestOffers builds the query from DeviceInfo plus
 * action=offer and caller parameters. A background thread then sends it and passes the reply to
 * verifyAndParse, which splits it, checks the MD5 of the JSON plus the user id, and builds the
 * Offer and Transaction lists. listener and url are static, so a second request started before the
 * first finishes replaces both for both requests.
 */
package com.garsanex.offerwall;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import com.garsanex.android.common.RequestManager;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfferLoader
{
    public static String url;
    private static OfferListener listener;
    private ArrayList<Offer> offers;
    private ArrayList<Transaction> transactions;

    /**
     * Expects hash=<hex>&json=<json>: splitting on &js leaves hash=... and on=..., and
     * substring(3) drops the on=. Any other shape, or another &js inside the JSON, returns null.
     * An empty hash value makes split("=")[1] throw, and the request thread turns that into
     * onError.
     */
    private static Map<String, String> parseResponse(String response) {
        Map<String, String> result = new HashMap<String, String>();
        String[] responseParts = response.split("&js");

        if (responseParts.length != 2) {
            return null;
        }

        String key;
        key = responseParts[0].split("=")[0];
        if (!key.equals("hash")) {
            return null;
        }
        result.put(key, responseParts[0].split("=")[1]);

        key = responseParts[1].split("=")[0];
        if (!key.equals("on")) {
            return null;
        }
        result.put(key, responseParts[1].substring(3));

        return result;
    }


    /**
     * Accepts the response only if the hash equals md5 of the JSON text followed by the user id,
     * e.g. the JSON {"offer":[],"money":[]} and user 42 must come with the md5 of that text plus
     * 42. Any parse failure marks the whole response bad. It returns true after calling the
     * listener once, so requestOffers' fallback error fires only when this method throws.
     */
    private boolean verifyAndParse(String response, String userId) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        JSONArray js = null;
        JSONArray tq = null;

        offers = new ArrayList<Offer>();
        transactions = new ArrayList<Transaction>();

        boolean error = false;

        Map<String, String> parsedResponse = parseResponse(response);

        if (parsedResponse == null) {
            error = true;
        } else {
            String hash = parsedResponse.get("hash");
            String on = parsedResponse.get("on");

            if (hash.equals("") || on.equals("")) {
                error = true;
            } else {
                String testHash = Md5Hasher.md5(on + userId);
                if(!hash.equals(testHash)) {
                    Log.e("HASH_SERV", hash);
                    Log.e("HASH_PHONE", Md5Hasher.md5(on + userId));
                    error = true;
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(on);
                        js = jsonObject.getJSONArray("offer");
                        tq = jsonObject.getJSONArray("money");
                        Log.v("OFFER", "Offers count: " + js.length());
                        for (int i = 0; i < js.length(); i++){
                            Offer offer = new Offer();
                            // terms, windowTitle and buttonText are optional; a missing one skips
                            // the rest of this block and leaves the later ones unset.
                            try {
                                offer.terms = js.getJSONObject(i).getString("terms").replaceAll("&amp;", "&");
                                offer.windowTitle = js.getJSONObject(i).getString("windowTitle").replaceAll("&amp;", "&");
                                offer.buttonText = js.getJSONObject(i).getString("buttonText").replaceAll("&amp;", "&");
                            } catch(Exception e) {}

                            // These fields are required; a missing one throws to the outer catch
                            // and fails the whole response.
                            offer.cost = js.getJSONObject(i).getString("cost").replaceAll("&amp;", "&");
                            offer.name = js.getJSONObject(i).getString("name").replaceAll("&amp;", "&");
                            offer.appUrl = js.getJSONObject(i).getString("appURL");
                            offer.iconUrl = js.getJSONObject(i).getString("iconURL");
                            offer.description = js.getJSONObject(i).getString("description").replaceAll("&amp;", "&");

                            // If the value can't be read as an int, the fallback reads it as a
                            // string and parses it, throwing if it is not numeric.
                            try {
                                offer.amount = js.getJSONObject(i).getInt("amount");
                            } catch(Exception e) {
                                offer.amount = Integer.parseInt(js.getJSONObject(i).getString("amount"));
                            }
                            try {
                                offer.maxTimesToDisplay = js.getJSONObject(i).getInt("maxTimesToDisplay");
                            } catch(Exception e) {
                                offer.maxTimesToDisplay = Integer.parseInt(js.getJSONObject(i).getString("maxTimesToDisplay"));
                            }

                            offer.maxTimesToDisplay = js.getJSONObject(i).getInt("maxTimesToDisplay");
                            offers.add(offer);
                        }
                        Log.v("OFFER", "Transactions count: " + tq.length());
                        for (int i = 0; i < tq.length(); i++){
                            Transaction transaction = new Transaction();
                            transaction.transactionId = tq.getJSONObject(i).getString("transactionId");
                            transaction.gameId = tq.getJSONObject(i).getString("gameId");
                            try {
                                transaction.amount = tq.getJSONObject(i).getInt("money");
                            } catch(Exception e) {
                                transaction.amount = Integer.parseInt(tq.getJSONObject(i).getString("money"));
                            }
                            transactions.add(transaction);
                        }
                    } catch (Exception e) {
                        error = true;
                    }
                }
            }
        }

        if (!error) {
            listener.onOffersLoaded(offers, transactions);
        } else {
            listener.onError("Bad response from server");
        }
        // The listener has been notified in both cases
        return true;
    }

    /**
     * Caller parameters are appended as param[key]=value after the hash, so the hash does not
     * cover them, and their order follows Hashtable iteration. Results arrive on the background
     * thread, not the caller's.
     */
    public void requestOffers(OfferListener listener, Hashtable<String,String> params, final String userId) {
        this.listener = listener;
        url = DeviceInfo.buildRequestUrl();
        url += "&action=offer";
        if (params != null) {
            for(Map.Entry<String, String> entry : params.entrySet()) {
	            url += "&param[" + entry.getKey() + "]="+ entry.getValue();
            }
        }

        Log.i("OFFER", "URLParams: " + url);
        new Thread(new Runnable() {
            public void run() {
                // Reads DeviceInfo.context, so DeviceInfo.init must have run first; a null
                // response goes straight to onError.
                String response = HttpHelper.sendRequest(RequestManager.getServerUrl(DeviceInfo.context) + "/di.php?", url, 15000, 30000);
                boolean isOffersLoaded = false;
                if (response != null) {
                    try {
                        isOffersLoaded = verifyAndParse(response, userId);
                    } catch(Exception e) {
                        isOffersLoaded = false;
                    }

                }
                if (!isOffersLoaded) {
                    OfferLoader.listener.onError("Error retrieving offers list from the server.");
                }
            }
        }).start();
    }
}
