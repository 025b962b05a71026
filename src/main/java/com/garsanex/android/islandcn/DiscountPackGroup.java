/*
 * Turns a group map into DiscountPack objects, removes each pack whose count reaches zero as it is
 * consumed, and serializes the remaining packs back into a map with writeTo.
 */
package com.garsanex.android.islandcn;

import java.util.ArrayList;
import java.util.HashMap;

public class DiscountPackGroup {
	String title;
	String text;
	
	public ArrayList<DiscountPack> packs;

	@SuppressWarnings("unchecked")
	public DiscountPackGroup(HashMap<String, Object> aDict) {
		title = (String)aDict.get("title");
		text = (String)aDict.get("text");
		
		ArrayList<Object> arr =  (ArrayList<Object>)aDict.get("packs");
		
		ArrayList<DiscountPack> tmpPacks = new ArrayList<DiscountPack>();
		for (HashMap<String, Object> dict : (ArrayList<HashMap<String, Object>>)(ArrayList<?>)arr) {
			DiscountPack pack = new DiscountPack(dict);
			tmpPacks.add(pack);
		}
		
		packs = tmpPacks;
	}
	
	public void consumePack(String productId){
		DiscountPack pack;
		
		// The size is cached in count, so the break after a removal is what keeps get(i) from
		// running past the shortened list. Example: a pack with count 1 drops to 0 and is removed.
		for (int i = 0, count = packs.size(); i < count; i++ ){
			pack = packs.get(i);
			if (pack.getId().equals(productId)){
				pack.count--;
				if (pack.count == 0){
					packs.remove(pack);
				}
				
				break;
			}
		}
	}
	
	public ArrayList<DiscountPack> getPacks(){
		return packs;
	}
	
	public void writeTo(HashMap<String, Object> aDict){
		aDict.put("title", title);
		aDict.put("text", text);
		
		ArrayList<Object> packsToSave = new ArrayList<Object>();
		for (DiscountPack pack : packs) {
			packsToSave.add(pack.toMap());
		}
		aDict.put("packs", packsToSave);
	}
}
