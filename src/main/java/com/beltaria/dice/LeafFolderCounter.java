/*
 * Recursively counts the directories under a path that have no subdirectories. A missing path, a
 * non-directory or any thrown error counts as zero.
 */
package com.beltaria.dice;

import java.io.File;

public class LeafFolderCounter {
    public static int countLeafFolders(String path) {
        try {
            File file = new File(path);
            if (!file.exists() || !file.isDirectory()) {
                return 0;
            }
            // Plain files are filtered out, so a folder holding only files still counts as a leaf.
            // A null result means the listing failed.
            File[] maybeChildren = file.listFiles((f)-> f.isDirectory());
            if (maybeChildren == null) {
                return 0;
            } else if (maybeChildren.length == 0) {
                // A directory without subdirectories is a leaf
                return 1;
            }
            var sum = 0;
            // For example, a root with an empty folder a and a folder b holding empty folders c
            // and d sums 1 + 2 = 3.
            for (File child : maybeChildren) {
                sum += countLeafFolders(child.getAbsolutePath());
            }
            return sum;
        } catch (Throwable ignored) {
            return 0;
        }
    }
}
