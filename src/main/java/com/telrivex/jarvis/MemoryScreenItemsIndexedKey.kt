/*
 * Gives each row's key as key applied to its index and note.
 */
package com.telrivex.jarvis

internal class MemoryScreenItemsIndexedKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
