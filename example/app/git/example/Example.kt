/*
 * Command-line walk-through of the git scope code. It lists the repos beneath the folder, applies
 * an optional selection, then asks the resolver for the scope. For each repo in the scope it runs
 * a JGit status and prints the changes. All of these status calls share one BlobIdCache through
 * CachingTreeIterator.
 */
package app.git.example

import app.git.BlobIdCache
import app.git.CachingTreeIterator
import app.git.GitRepoFinder
import app.git.GitScopeResolver
import java.nio.file.Path
import kotlin.system.exitProcess
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.storage.file.FileRepositoryBuilder

/**
 * Lists the git repos beneath FOLDER, selects REPO (a repo's relative path, or `*`) when given,
 * then prints the scope and each scope repo's changes. Usage: FOLDER [REPO]
 */
fun main(args: Array<String>) {
    val folder = Path.of(args[0]).toAbsolutePath().normalize()
    val resolver = GitScopeResolver()
    val cache = BlobIdCache()
    val repos = resolver.listRepos(folder)
    if (repos.isEmpty()) {
        println("No git repository beneath $folder.")
        return
    }
    println("repos:")
    // An empty relative path stands for the folder itself, so it is printed as ".".
    for (rel in repos) println("  ${rel.ifEmpty { "." }} (${GitRepoFinder.resolveName(folder, rel)})")
    if (args.size > 1) {
        try {
            resolver.selectRepo(folder, args[1])
        } catch (e: IllegalArgumentException) {
            System.err.println(e.message)
            // An unknown repo id ends the run with exit status 1, and nothing about the scope is
            // printed.
            exitProcess(1)
        }
    }
    val scope = resolver.scopeFor(folder)!!
    println("scope: ${scope.id}")
    println("dropdown: ${resolver.otherRepos(folder).joinToString { it.ifEmpty { "." } }}")
    for (part in scope.parts) {
        println("changes in ${part.rel.ifEmpty { "." }}:")
        // The use block closes each repository after its status has been read.
        FileRepositoryBuilder().findGitDir(part.path.toFile()).build().use { repository ->
            val status = Git.wrap(repository).status()
                .setWorkingTreeIt(CachingTreeIterator(repository, cache)).call()
            val changes = mapOf(
                "added" to status.added, "changed" to status.changed, "modified" to status.modified,
                "missing" to status.missing, "removed" to status.removed, "untracked" to status.untracked,
            )
            // Kinds print in the map's insertion order, and paths are sorted within each kind.
            for ((kind, paths) in changes) paths.sorted().forEach { println("  $kind $it") }
        }
    }
}
