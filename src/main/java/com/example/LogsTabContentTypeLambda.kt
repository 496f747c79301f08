package com.example

// Maps a list index to the content type of the item at that index
internal class LogsTabContentTypeLambda(
    val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside the list's bounds makes the list lookup throw.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
