/*
 * Checks that CachingTreeIterator serves blob ids from BlobIdCache while a file's size and mtime
 * are unchanged. It also checks that the ids stay correct when the iterator is linked to the
 * index, and that git status through the iterator matches a plain status. Each test works in a
 * fresh temporary repo.
 */
package app.git

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.time.Instant
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.dircache.DirCacheIterator
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.ObjectInserter
import org.eclipse.jgit.treewalk.TreeWalk
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CachingTreeIteratorTest {
    @TempDir
    lateinit var tmp: Path

    /**
     * Computes the git blob id of the text without storing it, which is the id a file with that
     * content should report.
     */
    private fun blobId(text: String) = ObjectInserter.Formatter().idFor(Constants.OBJ_BLOB, text.toByteArray())

    /**
     * Rewrites the content and puts back the old mtime. If the new text has the same length, the
     * cache key (size plus mtime) is unchanged.
     */
    private fun rewriteKeepingMtime(file: Path, text: String) {
        val mtime = Files.getLastModifiedTime(file)
        Files.writeString(file, text)
        Files.setLastModifiedTime(file, mtime)
    }

    @Test
    fun `the walk takes an id from the cache while size and mtime are unchanged`() {
        val top = tmp.resolve("top.txt")
        val nested = Files.createDirectories(tmp.resolve("sub")).resolve("nested.txt")
        Files.writeString(top, "one")
        Files.writeString(nested, "two")
        Git.init().setDirectory(tmp.toFile()).call().use { git ->
            val cache = BlobIdCache()
            fun walk(): Map<String, ObjectId> = TreeWalk(git.repository).use { walk ->
                walk.addTree(CachingTreeIterator(git.repository, cache))
                walk.isRecursive = true
                // The walk is recursive, so the nested file appears as "sub/nested.txt" with its
                // own id from tree 0.
                buildMap { while (walk.next()) put(walk.pathString, walk.getObjectId(0)) }
            }
            val first = walk()
            assertEquals(mapOf("sub/nested.txt" to blobId("two"), "top.txt" to blobId("one")), first)
            rewriteKeepingMtime(top, "ONE")
            // "ONE" and "TWO" are three bytes, like the old texts, so neither file changes size or
            // mtime.
            rewriteKeepingMtime(nested, "TWO")
            // The walk still reports the old ids for the new content. That proves the ids came
            // from the cache, not from rehashing.
            assertEquals(first, walk())
            rewriteKeepingMtime(top, "three")
            // "three" is five bytes against the three of "one", so top.txt misses the cache and is
            // rehashed. nested.txt keeps its cached id for "two".
            assertEquals(mapOf("sub/nested.txt" to blobId("two"), "top.txt" to blobId("three")), walk())
        }
    }

    @Test
    fun `with the index attached, a clean file's cached id is still its real id`() {
        val file = tmp.resolve("a.txt")
        Files.writeString(file, "a")
        // Older than the index, so the index entry stays clean and its id is offered to the walk.
        Files.setLastModifiedTime(file, FileTime.from(Instant.now().minusSeconds(10)))
        Git.init().setDirectory(tmp.toFile()).call().use { git ->
            git.add().addFilepattern(".").call()
            val cache = BlobIdCache()
            // The first pass fills the cache and the second can read from it. Both must report the
            // real id.
            repeat(2) {
                TreeWalk(git.repository).use { walk ->
                    val index = walk.addTree(DirCacheIterator(git.repository.readDirCache()))
                    val iterator = CachingTreeIterator(git.repository, cache)
                    iterator.setDirCacheIterator(walk, index)
                    walk.addTree(iterator)
                    walk.next()
                    // The index is tree 0 and the working tree is tree 1, so the iterator's id is
                    // read at 1.
                    assertEquals(blobId("a"), walk.getObjectId(1))
                }
            }
        }
    }

    @Test
    fun `git status through the iterator lists the same changes as a plain one`() {
        Files.writeString(tmp.resolve("a.txt"), "a")
        Files.writeString(tmp.resolve("b.txt"), "b")
        Git.init().setDirectory(tmp.toFile()).call().use { git ->
            git.add().addFilepattern(".").call()
            git.commit().setMessage("init").setSign(false).call()
            Files.writeString(tmp.resolve("a.txt"), "changed")
            // Touched only: status compares its content, through the iterator's id.
            Files.setLastModifiedTime(tmp.resolve("b.txt"), FileTime.from(Instant.now().plusSeconds(10)))
            // a.txt grew from one byte to seven, so it counts as modified. b.txt has new content
            // nowhere, only a new mtime, and must not be listed.
            val plain = git.status().call().modified
            assertEquals(setOf("a.txt"), plain)
            val cache = BlobIdCache()
            // Running twice checks both the uncached and the cached ids against the plain result.
            repeat(2) {
                assertEquals(plain, git.status().setWorkingTreeIt(CachingTreeIterator(git.repository, cache)).call().modified)
            }
        }
    }
}
