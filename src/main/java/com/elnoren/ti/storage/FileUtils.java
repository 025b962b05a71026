/*
 * Maps a download item to the fixed location of its cached icon: a file named after the package
 * inside a ti_icons folder under the temporary directory.
 */
package com.elnoren.ti.storage;

import com.elnoren.ti.model.DownloadItem;

import java.io.File;

public class FileUtils {
    /**
     * The cache file of an item's icon, in the app's cache folder (java.io.tmpdir on Android).
     */
    public static File getIconFile(DownloadItem item) {
        // Items with the same package name share one file.
        return new File(new File(System.getProperty("java.io.tmpdir"), "ti_icons"), item.packageName + ".png");
    }
}
