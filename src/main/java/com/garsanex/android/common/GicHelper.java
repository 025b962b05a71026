/*
 * Forwards the HUD button to FunzayHelper.showFunzay, which does nothing before init.
 */
package com.garsanex.android.common;

/**
 * The HUD's portal button.
 */
public class GicHelper {
    public static void showGic() {
        FunzayHelper.showFunzay();
    }
}
