package app.git

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory blob ids of working-tree files, each kept with the file's size and mtime when it was
 * hashed. Safe to share between walks on several threads.
 */
class BlobIdCache {
    private class Entry(val size: Long, val mtime: Instant, val id: ByteArray)

    private val entries = ConcurrentHashMap<String, Entry>()

    /** The id recorded for [path], or null when none is or the file's size or mtime has changed. */
    fun lookup(path: String, size: Long, mtime: Instant): ByteArray? =
        entries[path]?.takeIf { it.size == size && it.mtime == mtime }?.id

    /** Keeps [id] for [path] with its [size] and [mtime], in place of what [path] held. */
    fun record(path: String, size: Long, mtime: Instant, id: ByteArray) {
        entries[path] = Entry(size, mtime, id)
    }
}
