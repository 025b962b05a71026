package com.garsanex.android.islandcn;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.garsanex.android.common.EncryptedAssetLoader;
import com.garsanex.android.islandcn.billing.PurchaseManager;

/**
 * The game's activity: it opens the data files (through its EncryptedAssetLoader), hands out the
 * billing service and the hash of the package signature that signs every server request.
 */
public class IslandActivity extends Activity {
    protected EncryptedAssetLoader resourceManager;

    /** Null until the activity has created its loader; data files then can't be read. */
    public EncryptedAssetLoader getResourceManager() {
        return resourceManager;
    }

    public PurchaseManager getBillingService() {
        return PurchaseManager.getInstance();
    }

    /** The hash of the first certificate the package is signed with, 0 when it has none. */
    public int getSceneIndex() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures != null && info.signatures.length > 0)
                return info.signatures[0].hashCode();
        } catch (PackageManager.NameNotFoundException e) {
        }
        return 0;
    }
}
