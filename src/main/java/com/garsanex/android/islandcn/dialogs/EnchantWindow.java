/*
 * Holds only the nested Callback interface; its single method takes no parameters and returns
 * nothing.
 */
package com.garsanex.android.islandcn.dialogs;

/**
 * The enchant slots of a building. ChooseEnchantWindow reports through Callback once the chosen
 * enchant has been applied to a slot.
 */
public class EnchantWindow {

    public interface Callback {
        public void onEnchantApplied();
    }
}
