package com.example

// Maps a list index to the key of the item at that index
internal class LogsTabKeyLambda(
    val `$key`: (item: Any?) -> Any?,
    private val `$receiver`: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must be within the receiver's bounds, or the list lookup throws.
     */
    override operator fun invoke(index: Int): Any? = `$key`(`$receiver`[index])
}
