/*
 * Checks GitRepoFinder.findRepos and resolveName against repos created in a temporary folder. The
 * expected order is the folder itself first, then the nested repos sorted. Some folders are
 * skipped, the search has a depth limit, and a missing folder gives no repos.
 */
package app.git

import java.nio.file.Files
import java.nio.file.Path
import org.eclipse.jgit.api.Git
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GitRepoFinderTest {
    @TempDir
    lateinit var tmp: Path

    /**
     * An empty relative path initialises a repo in the temporary folder itself.
     */
    private fun repo(rel: String) = Git.init().setDirectory(tmp.resolve(rel).toFile()).call().close()

    @Test
    fun `lists the folder itself first, then nested repos sorted, skipping ignored and hidden folders`() {
        repo("")
        repo("b")
        repo("a/c")
        repo("node_modules/x")
        repo(".hidden/y")
        // A ".git" file, as a linked worktree has, counts like a ".git" folder.
        Files.writeString(Files.createDirectories(tmp.resolve("wt")).resolve(".git"), "gitdir: ../b/.git\n")
        // Nothing is found under node_modules or .hidden, and "" comes before the sorted nested
        // paths.
        assertEquals(listOf("", "a/c", "b", "wt"), GitRepoFinder.findRepos(tmp))
        // A folder that only sits inside a repo counts as that repo.
        assertEquals(listOf(""), GitRepoFinder.findRepos(Files.createDirectories(tmp.resolve("plain"))))
    }

    @Test
    fun `finds a repo five levels down but not six`() {
        repo("1/2/3/4/5")
        repo("a/b/c/d/e/f")
        // The five-segment repo is found, and the six-segment one is not.
        assertEquals(listOf("1/2/3/4/5"), GitRepoFinder.findRepos(tmp))
    }

    @Test
    fun `a missing folder has no repos, and names come from the folder or the last segment`() {
        assertEquals(emptyList<String>(), GitRepoFinder.findRepos(tmp.resolve("missing")))
        // With an empty relative path, the name is the folder's last segment.
        assertEquals("proj", GitRepoFinder.resolveName(Path.of("/work/proj"), ""))
        assertEquals("b", GitRepoFinder.resolveName(Path.of("/work/proj"), "a/b"))
    }
}
