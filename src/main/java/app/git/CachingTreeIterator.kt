package app.git

import java.io.File
import org.eclipse.jgit.lib.Constants.OBJECT_ID_LENGTH
import org.eclipse.jgit.lib.FileMode
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.treewalk.AbstractTreeIterator
import org.eclipse.jgit.treewalk.FileTreeIterator
import org.eclipse.jgit.treewalk.FileTreeIterator.FileEntry
import org.eclipse.jgit.treewalk.FileTreeIterator.FileModeStrategy
import org.eclipse.jgit.util.FS

/**
 * A [FileTreeIterator] that takes a regular file's object id from [BlobIdCache]
 * when the cache holds one for the file's (path, size, mtime) triple, and records
 * freshly computed non-zero ids there otherwise.
 */
class CachingTreeIterator : FileTreeIterator {
    private val cache: BlobIdCache

    constructor(repository: Repository, cache: BlobIdCache) : super(repository) {
        this.cache = cache
    }

    private constructor(
        parent: CachingTreeIterator,
        directory: File,
        fs: FS,
        fileModeStrategy: FileModeStrategy
    ) : super(parent, directory, fs, fileModeStrategy) {
        // Subtree iterators share the parent's cache, so nested files read and record in the same
        // store.
        cache = parent.cache
    }

    override fun enterSubtree(): AbstractTreeIterator {
        // Built through the private constructor so the child iterator also uses the cache.
        return CachingTreeIterator(this, (current() as FileEntry).file, fs, fileModeStrategy)
    }

    private var lastIdBuffer: Pair<String, ByteArray>? = null

    override fun idBuffer(): ByteArray {
        // Only regular files go through the cache.
        if (!isRegularFile) {
            return super.idBuffer()
        }
        val path = (current() as FileEntry).file.path
        // Repeated calls for the same entry return the buffer already produced, with no second
        // cache lookup or hash.
        lastIdBuffer?.let { (p, buf) -> if (p == path) return buf }
        val size = entryLength
        val mtime = entryLastModifiedInstant
        var oid = cache.lookup(path, size, mtime)
        if (oid == null) {
            // Copied out at super's offset: with an index attached, super may hand back the index
            // entry's buffer, where the id does not start at 0.
            val buffer = super.idBuffer()
            oid = buffer.copyOfRange(super.idOffset(), super.idOffset() + OBJECT_ID_LENGTH)
            // All-zero ids are never recorded, so a later lookup never returns one.
            if (oid.any { it.toInt() != 0 }) {
                cache.record(path, size, mtime, oid)
            }
        }
        lastIdBuffer = path to oid
        return oid
    }

    /** A regular file's id stands at 0 of the buffer [idBuffer] returns. */
    override fun idOffset(): Int = if (isRegularFile) 0 else super.idOffset()

    /** True when the current entry is a regular file, executable or not. */
    private val isRegularFile: Boolean
        get() = (entryRawMode and FileMode.TYPE_MASK) == FileMode.TYPE_FILE

}
