/*
 * Builds ItemReward objects from the "gifts" option, keyed by gift id, and hands the map to the
 * game controller on status 0; status 1 or 2 sets the controller's gifts to null. Each gift takes
 * its "icon", "best-deal" flag and description. It gets one RewardEntry per element of its "items"
 * list, carrying type, value, count, weight and hidden flag. open does nothing.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.bonus.ItemReward;
import com.garsanex.android.islandcn.bonus.RewardEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GiftsPurchaseEvent extends EventAction implements EventHandler {

	public GiftsPurchaseEvent(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);		
	}

	@Override
	public String getName() {
		return "purchaseGifts";
	}
	
	@Override
	public void setStatus(int status) {
		if(status == 0) {
			applyGifts();
		} else if(status == 1 || status == 2) {		
			ServiceLocator.getGameController().setGifts(null);			
		}
	}

	@Override
	public String getIconName() {
		return "events/event11.png";
	}

	@Override
	public void open() {
	}
	
	@SuppressWarnings("unchecked")
	private void applyGifts() {
		ArrayList<HashMap<String, Object>> giftsTemplate = (ArrayList<HashMap<String, Object>>)options.get("gifts");
		
		if(giftsTemplate != null) {
			HashMap<String, ItemReward> gifts = new HashMap<String, ItemReward>();
			Iterator<HashMap<String, Object>> iterator = giftsTemplate.iterator();
			
			while(iterator.hasNext()) {
				HashMap<String, Object> object = iterator.next();
				// A gift without an "id" is skipped entirely, and a duplicate id replaces the
				// earlier gift in the map.
				String id = (String)object.get("id");
				
				if(id != null) {
					String name = (String)object.get("icon");
					// A missing "best-deal" flag counts as false.
					Boolean isBestDeal = (Boolean)object.get("best-deal");
					String description = (String)object.get("description");
					ItemReward gift = new ItemReward(name, isBestDeal==null?false:isBestDeal.booleanValue(), description);
					
					ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>)object.get("items");
					if(items != null) {
						Iterator<HashMap<String, Object>> iterator2 = items.iterator();
						
						while(iterator2.hasNext()) {
							HashMap<String, Object> object2 = iterator2.next();
							RewardEntry item = new RewardEntry();
							String type = (String)object2.get("type");
							String value = (String)object2.get("id");
							item.setType(type);
							fillGiftItem(item, type, value);
							
							Number count = (Number)object2.get("count");
							if(count != null) {
								// One "count" sets both minimum and maximum, so the entry yields
								// exactly that many. For example, count 3 gives a range of 3 to 3.
								item.setMinCount(count.intValue());
								item.setMaxCount(count.intValue());
							}
							
							Number weight = (Number)object2.get("weight");
							if(weight != null) {
								item.setWeight(weight.doubleValue());
							}
							
							Boolean hidden = (Boolean)object2.get("hidden");
							// setSpecial is only ever called with true, so a missing or false flag
							// leaves the entry's default.
							if(hidden != null && hidden == true) {
								item.setSpecial(hidden.booleanValue());
							}
							
							gift.addItem(item);
						}
					}
					
					gifts.put(id, gift);
				}
			}
			
			// If no gift had an id, setGifts is not called at all.
			if(gifts.size() > 0) {
				ServiceLocator.getGameController().setGifts(gifts);
			}
		}
	}
	
	// Blueprint part ids have the form "<blueprint>_<partNumber>"
	private void fillGiftItem(RewardEntry item, String type, String value) {
		if(!type.equals("blueprint_part")){
			item.setValue(value);
			return;
		}
		// Splits the id on underscores and rejoins all but the last piece. For "tower_roof_3" this
		// gives value "tower_roof" and part number 3. A last piece that is not a number leaves
		// part number -1.
		String[]blueprintParts = value.split("_");
		String str = "";
		for(int i=0; i<blueprintParts.length-1;i++) {
			str = str + blueprintParts[i] +"_";
		}

		if(str.substring(str.length()-1, str.length()).equals("_"))
			str = str.substring(0, str.length()-1);
		
		item.setValue(str);
		
		int numBlueprintPart = -1;
		try {
			numBlueprintPart = Integer.parseInt(blueprintParts[blueprintParts.length -1]);
		} catch ( NumberFormatException e) {
			e.printStackTrace();
		}
		item.putParam("blueprint_part_num", numBlueprintPart);
	}
}
