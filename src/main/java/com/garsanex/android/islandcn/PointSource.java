/*
 * Three point sources, each pairing a one-letter string id with a fixed long amount.
 */
package com.garsanex.android.islandcn;

public enum PointSource {
	PS_Money1("a", 10000),
	PS_Money2("b", 3),
	PS_Exp("c", 100);
	
	private String id;
	private long amount;
	
	PointSource(String pId, long pAmount) {
		id = pId;
		amount = pAmount;
	}
	
	public String getId() {
		return id;
	}
	
	public long getAmount() {
		return amount;
	}
}
