package com.example

// Maps a list index to the key of the item at that index
internal class LogsTabKeyLambda(
    val key: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must be within the list's bounds, or the list lookup throws.
     */
    override operator fun invoke(index: Int): Any? = key(items[index])
}
