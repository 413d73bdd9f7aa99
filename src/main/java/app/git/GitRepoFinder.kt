package app.git

import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import java.nio.file.FileVisitOption
import java.nio.file.Files
import java.nio.file.Path

/**
 * Walks [root] (recursively) and returns sorted relative paths of every git repo
 * found beneath it — `""` means root itself is a repo. Directories named in
 * [ignoredNames] and hidden directories are skipped.
 */
object GitRepoFinder {
    internal val ignoredNames = setOf(
        "node_modules", "build", "dist", "out", "target", "vendor", "Pods",
        "DerivedData", "venv", "__pycache__", "bin", "obj",
    )

    fun findRepos(root: Path, maxDepth: Int = 5): List<String> {
        val realRoot = runCatching { root.toRealPath() }.getOrNull() ?: return emptyList()
        val rootRepo = runCatching {
            // findGitDir also searches parent directories, so root counts as a repo when it sits
            // inside one.
            FileRepositoryBuilder().readEnvironment().findGitDir(realRoot.toFile()).gitDir != null
        }.getOrDefault(false)
        val found = sortedSetOf<String>()
        // Walk failures are swallowed, keeping whatever repos were found before the failure.
        runCatching {
            // Depth limit is maxDepth + 1 because the walk reports entries at its limit as files,
            // not directories; with 5, repos five levels down still get checked.
            Files.walkFileTree(
                realRoot,
                emptySet<FileVisitOption>(),
                maxDepth + 1,
                RepoFinderVisitor(realRoot, found),
            )
        }
        // The root entry "" always comes first, followed by the sorted nested repos.
        return (if (rootRepo) listOf("") else emptyList<String>()) + found
    }

    /** Display name for a repo entry: file name for the bare-root (""), else last segment. */
    fun resolveName(repoRoot: Path, rel: String): String =
        if (rel.isEmpty()) repoRoot.fileName?.toString() ?: "" else rel.substringAfterLast('/')
}
