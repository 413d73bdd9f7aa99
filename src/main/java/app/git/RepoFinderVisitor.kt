/*
 * Records, during a file tree walk, each directory below root that holds a ".git" entry as a
 * slash-joined root-relative path in the sorted set, pruning hidden and ignored-name directories.
 */
package app.git

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.TreeSet

internal class RepoFinderVisitor(
    private val root: Path,
    private val found: TreeSet<String>,
) : SimpleFileVisitor<Path>() {

    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
        // The root is never pruned or recorded here, even when its name is hidden or ignored.
        if (dir == root) return FileVisitResult.CONTINUE
        val name = dir.fileName?.toString() ?: ""
        if (name in GitRepoFinder.ignoredNames || name.startsWith(".")) return FileVisitResult.SKIP_SUBTREE
        // The walk continues into a repo, so nested repos are found too; its ".git" is pruned by
        // the dot rule.
        if (Files.exists(dir.resolve(".git"))) {
            // For example, root/a/b yields "a/b".
            val rel = root.relativize(dir).joinToString("/")
            found.add(rel)
        }
        return FileVisitResult.CONTINUE
    }

    /**
     * Unreadable entries are passed over instead of aborting the walk.
     */
    override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult =
        FileVisitResult.CONTINUE
}
