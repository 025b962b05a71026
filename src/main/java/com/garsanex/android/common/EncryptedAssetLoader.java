/*
 * Opens named game data files from the app's assets through the AssetManager taken at
 * construction; isReady only checks that one was obtained.
 */
package com.garsanex.android.common;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.InputStream;

/**
 * Opens the game's data files (GameFileStream mode 0). The files ship as plain assets, so the
 * named asset is opened as it is; the loader is ready as soon as the launcher has created it.
 */
public class EncryptedAssetLoader {
    private final AssetManager assets;

    public EncryptedAssetLoader(Context context) {
        assets = context.getAssets();
    }

    public boolean isReady() {
        return assets != null;
    }

    public InputStream openDecoded(String fileName) throws Exception {
        // AssetManager.open throws when no asset has that name; the caller must close the stream.
        return assets.open(fileName);
    }
}
