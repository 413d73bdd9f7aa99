package com.c0x12c.git.scope

import java.nio.file.Path

/**
 * The repos a folder's git view covers: one repo, whose relative path is [id], or every repo of
 * the folder when [id] is `"*"`.
 */
class GitScope(val id: String, val parts: List<Part>) {
    /** True for the all-repos scope `"*"`. */
    val all: Boolean get() = id == "*"

    /** One repo of the scope: its path relative to the folder ([rel]) and its absolute [path]. */
    class Part(val rel: String, val path: Path)
}
