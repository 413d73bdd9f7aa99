/*
 * Checks GitScopeResolver with repos created in a temporary folder. The default scope depends on
 * how many repos there are. A selection can be set, cleared or refused. The repo list is cached
 * until it is refreshed. A file path is matched to the repo that contains it.
 */
package app.git

import java.nio.file.Path
import org.eclipse.jgit.api.Git
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class GitScopeResolverTest {
    @TempDir
    lateinit var tmp: Path

    private fun repo(rel: String) = Git.init().setDirectory(tmp.resolve(rel).toFile()).call().close()

    @Test
    fun `scopeFor gives no scope, the lone repo, or all repos by default`() {
        // With no repo yet, there is no scope.
        assertNull(GitScopeResolver().scopeFor(tmp))
        repo("lib")
        // The expected part paths are built from the real path of the temporary folder.
        val real = tmp.toRealPath()
        // With a single repo, the default scope is that repo, not "*".
        val lone = GitScopeResolver().scopeFor(tmp)!!
        assertEquals("lib", lone.id)
        assertEquals(listOf("lib" to real.resolve("lib")), lone.parts.map { it.rel to it.path })
        repo("")
        val all = GitScopeResolver().scopeFor(tmp)!!
        // With two repos and no selection, the default scope is "*".
        assertEquals("*", all.id)
        // Parts follow the sorted repo order, so the folder's own repo "" comes first.
        assertEquals(listOf("" to real, "lib" to real.resolve("lib")), all.parts.map { it.rel to it.path })
    }

    @Test
    fun `selectRepo picks a repo or all, clears, and refuses an unknown id, otherRepos puts the selection first`() {
        repo("a")
        repo("b")
        val resolver = GitScopeResolver()
        assertEquals(listOf("b"), resolver.selectRepo(tmp, "b")!!.parts.map { it.rel })
        assertEquals("b", resolver.scopeFor(tmp)!!.id)
        // After a selection, otherRepos lists the selected repo first, then the rest.
        assertEquals(listOf("b", "a"), resolver.otherRepos(tmp))
        assertEquals(listOf("a", "b"), resolver.selectRepo(tmp, "*")!!.parts.map { it.rel })
        assertEquals(listOf("a", "b"), resolver.otherRepos(tmp))
        resolver.selectRepo(tmp, "b")
        // Passing null clears the selection, so the scope falls back to the default "*".
        assertEquals("*", resolver.selectRepo(tmp, null)!!.id)
        val error = assertThrows<IllegalArgumentException> { resolver.selectRepo(tmp, "c") }
        assertEquals("No repository at c in this folder.", error.message)
    }

    @Test
    fun `listRepos keeps the first scan until refreshRepos`() {
        repo("a")
        val resolver = GitScopeResolver()
        assertEquals(listOf("a"), resolver.listRepos(tmp))
        repo("b")
        // b is missing because the list from the first scan is returned again without rescanning.
        assertEquals(listOf("a"), resolver.listRepos(tmp))
        assertEquals(listOf("a", "b"), resolver.refreshRepos(tmp))
        assertEquals(listOf("a", "b"), resolver.listRepos(tmp))
    }

    @Test
    fun `repoContaining picks the longest matching repo`() {
        repo("lib")
        repo("lib/sub")
        val resolver = GitScopeResolver()
        assertEquals("lib/sub", resolver.repoContaining(tmp, "lib/sub/x.kt"))
        assertEquals("lib", resolver.repoContaining(tmp, "lib/x.kt"))
        // "lib" does not match "library/x", because a match must end at a path segment.
        assertNull(resolver.repoContaining(tmp, "library/x"))
        assertNull(resolver.repoContaining(tmp, "top.txt"))
        // Only "" contains "libx/a", so longestMatch returns it.
        assertEquals("", resolver.longestMatch(listOf("", "lib"), "libx/a"))
    }
}
