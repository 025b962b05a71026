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

	public String getIcon() {
		// Returns the item name, which names the icon; it is null after the no-argument constructor.
		return itemName;
	}

	public boolean isBestDeal() {
		return instant;
	}

	public String getCategory() {
		return category;
	}
}
