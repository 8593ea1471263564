/*
 * Builds a temporary tree with folders a/b and a/c plus a file under a, then checks the leaf count
 * for the root, for a plain file and for a missing path.
 */
package com.beltaria.dice

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test

class LeafFolderCounterTest {
    @Test
    fun countsLeavesOfAMadeTree() {
        val root = Files.createTempDirectory("leaves").toFile()
        File(root, "a/b").mkdirs()
        File(root, "a/c").mkdirs()
        File(root, "a/file.txt").writeText("not a folder")
        // Only b and c count, because the root and a each hold a folder.
        assertEquals(2, LeafFolderCounter.countLeafFolders(root.path))
        assertEquals(0, LeafFolderCounter.countLeafFolders(File(root, "a/file.txt").path))
        assertEquals(0, LeafFolderCounter.countLeafFolders(File(root, "missing").path))
        root.deleteRecursively()
    }
}
