/*
 * Loads the purchase configuration from the "purchases" map of the fallback provider into a static
 * shared instance. Its info map and each category list are then exposed through getters.
 */
package com.garsanex.android.islandcn;

import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Central registry of purchase options.
 */
public class Purchases {
	/**
	 * Created when the class is initialised, so the fallback provider must already return a
	 * "purchases" map at that point. The constructor is public, and each call reads the map again
	 * into a separate object.
	 */
	private static Purchases instance = new Purchases();

	HashMap<String, Object> info;
	
	ArrayList<Object> piastres;
	ArrayList<Object> dollars;
	ArrayList<Object> superSale;
	ArrayList<Object> masterpacks;
	ArrayList<Object> tickets;
	ArrayList<Object> common;

	public static Purchases getInstance() {
		return instance;
	}

	@SuppressWarnings("unchecked")
	public Purchases() {
		HashMap<String, Object> purchases =
			(HashMap<String, Object>)ServiceLocator.getFallbackProvider().getValue("purchases");

		// The lists are kept as the same objects found in the map, and the getters return them
		// directly, so every caller shares them.
		info = (HashMap<String, Object>) purchases.get("info");

		dollars = (ArrayList<Object>) purchases.get("dollars");
		piastres = (ArrayList<Object>) purchases.get("piastres");
		superSale = (ArrayList<Object>) purchases.get("super_sale");
		tickets = (ArrayList<Object>) purchases.get("tickets");
		masterpacks = (ArrayList<Object>) purchases.get("masterpacks");
		common = (ArrayList<Object>) purchases.get("common");
	}

	/**
	 * Returns the info entry for aKey, cast to a map; a key that is absent gives null.
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> getInfo(String aKey) {
		return (HashMap<String, Object>) info.get(aKey);
	}

	public ArrayList<Object> getDollars() {
		return dollars;
	}

	public ArrayList<Object> getPiastres() {
		return piastres;
	}

	public ArrayList<Object> getSuperSale() {
		return superSale;
	}
	
	public ArrayList<Object> getTickets() {
		return tickets;
	}

	public ArrayList<Object> getMasterpacks() {
		return masterpacks;
	}

	public ArrayList<Object> getCommon() {
		return common;
	}
}
