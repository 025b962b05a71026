/*
 * Converts dp to pixels with rounding, and checks whether a package is installed by asking the
 * package manager for its info.
 */
package com.elnoren.ti.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class DensityUtils {
    public static int dip2px(Context context, int dip) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // which becomes 5.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
