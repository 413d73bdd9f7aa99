package app.git

import com.c0x12c.git.scope.GitScope
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the per-path cache of discovered repository roots and the user's scope
 * selection per path. One repo is just a single-item [GitScope].
 */
class GitScopeResolver {

    private val repoListCache = ConcurrentHashMap<Path, List<String>>()
    /**
     * Selections use the same real-path keys as repoListCache.
     */
    private val selectedRepos = ConcurrentHashMap<Path, String>()

    /** Relative repo paths under [path]; `""` means [path] itself is a repo. */
    fun listRepos(path: Path): List<String> {
        val real = path.toRealPathOrNull() ?: return emptyList()
        // Keyed by real path, so symlinked or relative spellings share an entry; the first scan
        // stays until refreshRepos.
        return repoListCache.getOrPut(real) { GitRepoFinder.findRepos(real) }
    }

    /** Re-scans the directory for repos, bypassing the cache. Mutator. */
    fun refreshRepos(path: Path): List<String> {
        val real = path.toRealPathOrNull() ?: return emptyList()
        val repos = GitRepoFinder.findRepos(real)
        repoListCache[real] = repos
        return repos
    }

    /**
     * Sets (or clears, when [id] is null) the selected scope for [path].
     * Returns the resolved scope, or null if [path] can't be resolved.
     * @throws IllegalArgumentException if [id] isn't a repo in [path].
     */
    fun selectRepo(path: Path, id: String?): GitScope? {
        val real = path.toRealPathOrNull() ?: return null
        if (id == null) {
            selectedRepos.remove(real)
        } else {
            // "*" is accepted even when the folder holds only one repo.
            require(id == "*" || id in listRepos(real)) {
                "No repository at $id in this folder."
            }
            selectedRepos[real] = id
        }
        return scopeFor(real)
    }

    /**
     * Resolves the [GitScope] for [path]: the selected repo when valid, otherwise
     * the all-repos scope `*` when the directory holds more than one repo, otherwise
     * the lone repo. Null when [path] can't be resolved or holds no repo.
     */
    fun scopeFor(path: Path): GitScope? {
        val real = path.toRealPathOrNull() ?: return null
        val repos = listRepos(real)
        if (repos.isEmpty()) return null
        val selected = selectedRepos[real]
            ?.takeIf { it == "*" || it in repos }
        // Example: repos ["", "lib"] with no selection gives "*", covering both; ["lib"] alone
        // gives "lib".
        val id = selected ?: if (repos.size == 1) repos.single() else "*"
        val ids = if (id == "*") repos else listOf(id)
        val parts = ids.map { rel ->
            GitScope.Part(
                rel,
                if (rel.isEmpty()) real else real.resolve(rel),
            )
        }
        return GitScope(id, parts)
    }

    /**
     * Repos for the repo dropdown: the current single-repo selection first, if
     * there is one, followed by all the other repos.
     */
    fun otherRepos(path: Path): List<String> {
        val repos = listRepos(path)
        val current = scopeFor(path)?.takeUnless { it.all }?.id
        // When there is no single-repo selection, this is just repos in scan order.
        return listOfNotNull(current) + repos.filter { it != current }
    }

    /**
     * The scope repo that contains [fileRel] (base-relative), or null when the
     * file is base-level. Longest match wins so a nested repo isn't shadowed by
     * an enclosing repo discovered in the same scan.
     */
    fun repoContaining(path: Path, fileRel: String): String? =
        longestMatch(listRepos(path), fileRel)

    /** Longest repo-rel that is a prefix of (or equal to) [fileRel]. Null for base-level. */
    fun longestMatch(repos: List<String>, fileRel: String): String? {
        var best: String? = null
        for (repo in repos) {
            // Requiring "$repo/" stops "lib" matching "library/x"; "" matches every file, so with
            // repos ["", "lib"] "libx/a" gives "" and "lib/a" gives "lib".
            val matches = repo.isEmpty() || fileRel == repo || fileRel.startsWith("$repo/")
            if (matches && (best == null || repo.length > best.length)) best = repo
        }
        return best
    }

    /** [toRealPath]-or-null in one place. */
    private fun Path.toRealPathOrNull(): Path? = runCatching { toRealPath() }.getOrNull()
}
