package com.g1.cdq.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File system utilities.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Delete everything inside a directory; a directory that does not exist is left alone.
     * @param dir the directory
     */
    public static void deleteDirectoryContents(File dir) throws IOException {
        // listFiles gives null for a missing path or a plain file, so either is skipped here.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDirectory(file);
            }
        }
    }

    /**
     * Delete a directory with all it holds. Symbolic links are removed, not followed.
     * @param dir the directory
     */
    public static void deleteDirectory(File dir) throws IOException {
        // A link is deleted itself, never descended into.
        if (!Files.isSymbolicLink(dir.toPath())) {
            deleteDirectoryContents(dir);
        }
        Files.deleteIfExists(dir.toPath());
    }

}
