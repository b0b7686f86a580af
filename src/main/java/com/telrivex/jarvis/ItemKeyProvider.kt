/*
 * Maps a list index to a key by passing the index and the item at it to key.
 */
package com.telrivex.jarvis

class ItemKeyProvider(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
