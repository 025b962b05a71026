package com.garsanex.android.islandcn.bonus;

/**
 * The fields are set only by the three-argument constructor.
 */
public class ItemReward extends RewardTable
{
	private String itemName;
	private boolean instant;
	private String category;

	public ItemReward() {
	}

	public ItemReward(String item, boolean instantUse, String itemCategory) {
		itemName = item;
		instant = instantUse;
		category = itemCategory;
	}

	public String checkRestrictions() {
		// Returns the item name; it is null after the no-argument constructor.
		return itemName;
	}

	public boolean isInstant() {
		return instant;
	}

	public String getCategory() {
		return category;
	}
}
