package com.example

// Maps a list index to the content type of the item at that index
internal class LogsTabContentTypeLambda(
    val `$contentType`: (item: Any?) -> Any?,
    private val `$receiver`: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside the receiver's bounds makes the list lookup throw.
     */
    override operator fun invoke(index: Int): Any? = `$contentType`(`$receiver`[index])
}
