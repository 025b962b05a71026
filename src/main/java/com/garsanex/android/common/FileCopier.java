/*
 * Copies one file over another through java.nio.file.Files.
 */
package com.garsanex.android.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileCopier {
    /**
     * Replaces dst with a copy of src. Throws if src cannot be read.
     */
    public static void copyFile(File src, File dst) throws IOException {
        // REPLACE_EXISTING lets the copy overwrite dst; without it, an existing dst would make
        // Files.copy throw.
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
