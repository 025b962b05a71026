/*
 * Pairs a blueprint name with a number. toMap exposes them under the keys "number" and
 * "blueprint_name".
 */
package com.garsanex.android.islandcn.blueprints;

import java.util.HashMap;

/**
 * Класс с данными о чертеже
 */
public class BlueprintEntry {
    private String blueprintName;
    private int number;

    public BlueprintEntry(String name, int num) {
        blueprintName = name;
        number = num;
    }

    public int getNumber() {
        return number;
    }

    public String getBlueprintName() {
        return blueprintName;
    }

    public HashMap<String, Object> toMap() {
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("number", number);
        res.put("blueprint_name", blueprintName);
        return res;
    }
}
