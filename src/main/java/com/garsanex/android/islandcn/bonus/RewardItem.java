/*
 * Holds one rolled reward. number is the amount for counted types and the part number for
 * blueprint parts, with 0 for a whole blueprint. count is set only by the four-argument
 * constructor and stays 0 otherwise.
 */
package com.garsanex.android.islandcn.bonus;

public class RewardItem {

    private String type;
    private int number;
    private String value;
    private int count;

    public RewardItem(String type, int number) {
        setType(type);
        setNumber(number);
    }

    public RewardItem(String type, int number, String value) {
        setType(type);
        setNumber(number);
        setValue(value);
    }

    public RewardItem(String type, int number, String value, int count) {
        setType(type);
        setNumber(number);
        setValue(value);
        this.count = count;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

	public int getCount() {
		return count;
	}

}
