/*
 * Keeps game values in a map in masked form, later checks new values against them, and reports
 * mismatches to analytics. Separately, it scans installed non-system apps against two fixed
 * package lists. storeValue masks a Long by swapping its halves and then XOR-ing it before putting
 * it in the map. checkValue compares an expected value with the stored one in one of two ways:
 * exactly, by masking the expected value, or within a limit, by unmasking the stored one.
 * checkAndReport chains the two, so each call checks against the previously stored value and then
 * stores the next one. getDetectedFlags does not use the map and returns a bit set built from
 * DETECTED_CIH and DETECTED_TRAINER.
 */
package com.garsanex.android.common;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CheatDetector {
    private static ArrayList<String>  blockedPackages;
    private static ArrayList<String>  trainerPackages;

    // Swaps the 32-bit halves and XORs the result with a fixed mask
    private Long   maskLong(long value){
        Long   maskValue = 0x976A7EE263DD513AL;
        Long   tempVal = value;
        // The & binds tighter than |, so the mask only strips the sign bits that the arithmetic
        // >>32 copies in. For example, 0x00000001_00000002 becomes 0x00000002_00000001 before the
        // XOR.
        Long   reversed = (tempVal<<32 | (tempVal>>32) & 0xffffffffL);
        tempVal = reversed ^ maskValue;

        return  tempVal;
    }

    /**
     * Only Long is masked; any other type yields null, so storing a non-Long puts null under its
     * key.
     */
    private  Object maskValue(Object value){
        Object resultObject = null;
        if (value instanceof Long){
            resultObject = maskLong((Long)value);
        } else {
            resultObject =  null;
        }
        return  resultObject;
    }

    // XORs with the fixed mask and swaps the 32-bit halves back
    private Long unmaskLong(long value){
        Long   unmaskValue = 0x976A7EE263DD513AL;
        // XOR comes before the swap here, which is the reverse of maskLong, so
        // unmaskLong(maskLong(x)) returns x.
        Long tempVal = value ^ unmaskValue;
        Long   unreversed  = (tempVal<<32 | (tempVal>>32) & 0xffffffffL);

        return unreversed;
    }

    private Object unmaskValue(Object value){
        Object resultObject = null;
        if (value instanceof  Long){
            resultObject = unmaskLong((Long)value);
        } else {
            resultObject = null;
        }
        return  resultObject;
    }

    static
    {
        // Entries are matched against installed package names by exact string equality.
        blockedPackages = new ArrayList<String>();
        blockedPackages.add("com.cih.gamecih");
        blockedPackages.add("com.cih.gamecih2");
        blockedPackages.add("idv.aqua.bulldog");
        blockedPackages.add("de.gonzo.paradise_trainer");
        blockedPackages.add("stericson.busybox");
        blockedPackages.add("org.reverse.android.pitrainer");

        trainerPackages = new ArrayList<String>();
        trainerPackages.add("cc.cz.madkite.freedom");
    }
    
    /**
     * The flags are distinct bits so they can be OR-ed; a result of 3 means packages from both
     * lists were found.
     */
    public static final int DETECTED_CIH = 1;
    public static final int DETECTED_TRAINER = 2;
    

    /**
     * Maps a parameter name to its masked Long, or to null when a non-Long was stored. getValues
     * returns this live map, and setValues ignores null.
     */
    private HashMap<String, Object> values;

    private Activity activity;

    public CheatDetector(Activity activity)
    {
        this.activity = activity;
        values = new HashMap<String, Object>();
    }
    
    public HashMap<String, Object> getValues()
    {
        return values;
    }

    public void setValues(HashMap<String, Object> values)
    {
        if (values != null)
        {
            this.values = values;
        }
    }
    
    public void clear()
    {
        values.clear();
    }

    private void reportCheat(String param, Object expectedValue, Object realValue)
    {
        Analytics.getInstance().logEvent("cheatActivity", "param", param, "expectedValue", expectedValue, "realValue", realValue);
    }
    
    public int getDetectedFlags()
    {
        int foundFlags = 0;

        PackageManager pm = activity.getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        String expectedValue;

        for (int i = 0; i < apps.size(); i++)
        {
            ApplicationInfo app = apps.get(i);

            expectedValue = app.packageName;

            // Preinstalled system apps, and updates to them, are skipped before the list checks.
            if ((app.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) != 0)
                continue;

            if (blockedPackages.contains(expectedValue))
            {
                foundFlags |= DETECTED_CIH;
            }

            if (trainerPackages.contains(expectedValue))
            {
                foundFlags |= DETECTED_TRAINER;
            }
        }

        return foundFlags;
    }

    /**
     * A diff of Long.MIN_VALUE selects an exact comparison; any other diff is a limit passed to
     * isWithinLimit.
     */
    public boolean checkValue(String param, Object expectedValue, long diff)
    {
        boolean valueIsValid    = false;
        Object storedValue = values.get(param);
        // Stored values are masked Longs, so only a Long expectedValue can match. A missing key
        // leaves valueIsValid false, which leads to a report.
        if ((storedValue != null) && (storedValue.getClass().equals(expectedValue.getClass()))){
            if (diff == Long.MIN_VALUE){
                valueIsValid = storedValue.equals(maskValue(expectedValue));
            } else {
                valueIsValid = isWithinLimit(storedValue, expectedValue, diff);
            }
        };

        if (!valueIsValid)
        {
            // Reports the unmasked stored value, which is null when the key was missing, along
            // with the expected value.
            reportCheat(param, unmaskValue(storedValue), expectedValue);
        }

        return valueIsValid;
    }

    private boolean isWithinLimit(Object realValue, Object expectedValue, long limit){
        boolean result = true;

        if ((realValue instanceof Long)){
            // Only a shortfall of the stored value counts. With stored 100 and limit 10, an
            // expected value of 105 gives a difference of 5 and passes, while 120 gives 20 and
            // fails; a stored value above the expected one gives a negative difference and passes.
            result = (((Long) expectedValue) - unmaskLong((Long)realValue)) >= limit ? false: true;
        }

        return  result;
    }
    

    public boolean checkAndReport(String mask, Object security, Object value, long diff)
    {
        // The new value is stored whatever the check returns, so the next call compares against
        // it.
        boolean isEqual = checkValue(mask, security, diff);
        storeValue(mask, value);
        return isEqual;
    }

    public void storeValue(String param, Object realValue) {
        values.put(param, maskValue(realValue));
    };

    public boolean hasValue(String param) {
        // This is true even when the stored value is null.
        return values.containsKey(param);
    };
}
