/*
 * A plain serializable record of one offer's texts, links, price, amount and display limit, with
 * public mutable fields that are set and read directly.
 */
package com.garsanex.offerwall;

import java.io.Serializable;

/**
 * One offer of the offer wall, as OfferLoader reads it from the server. terms, windowTitle and
 * buttonText are optional and stay null when the server leaves them out.
 */
public final class Offer implements Serializable
{
    public String terms;
    public String windowTitle;
    public String buttonText;
    public String cost;
    public String name;
    public String appUrl;
    public String iconUrl;
    public String description;
    public int amount;
    public int maxTimesToDisplay;
}
