/*
 * Builds one discount pack from a loosely typed map and writes it back with toMap under the same
 * keys, so a map that toMap produces can be passed to the constructor again. DiscountPackGroup
 * creates these objects and lowers count as packs are consumed.
 */
package com.garsanex.android.islandcn;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class DiscountPack {
	String caption;
	String icon;
	String id;
	String title;
	String text;
	int count;
	int price;
	
	String productId;
	
	/**
	 * Holds the very list found under "resources" in the input map, and toMap hands that same list
	 * object back out.
	 */
	ArrayList <HashMap<String, Object>> resources;
	@SuppressWarnings("unchecked")
	public DiscountPack(HashMap<String, Object> aDict) {
		id = (String)aDict.get("id");
		caption = (String)aDict.get("caption");
		icon = (String)aDict.get("icon");
		title = (String)aDict.get("title");
		text = (String)aDict.get("text");
		// The value is cast straight to Integer, so "count" must be present and boxed as an
		// Integer; a missing key throws when it is unboxed.
		count = (Integer) aDict.get("count");
		price = CommonUtils.toInt(aDict.get("price"));
		productId = (String)aDict.get("productId");
		
		ArrayList<HashMap<String, Object>> res = (ArrayList<HashMap<String, Object>>) aDict.get("resources");
		
		// A list outside 1 to 3 entries is only logged and then kept as it is. A missing
		// "resources" key fails here on size().
		if (res.size() < 1 || 3 < res.size()){
			Log.e("ResourcesDiscountPack", "in every pack must be from 1 to 3 resources");
		}
		
		resources = res;
	}
	
	public String getProductId(){
		return productId;
	}
	
	public String getId(){
		return id;
	}
	
	public ArrayList<HashMap<String, Object>> getResources(){
		return resources;
	}

	public HashMap<String, Object> toMap(){
		HashMap<String, Object> dict = new  HashMap<String, Object>();
		
		dict.put("caption", caption);
		dict.put("icon", icon);
		dict.put("id", id);
		dict.put("title", title);
		dict.put("text", text);
		dict.put("count", count);
		dict.put("price", price);
		dict.put("productId", productId);
		dict.put("resources", resources);
		
		return dict;
	}
}
