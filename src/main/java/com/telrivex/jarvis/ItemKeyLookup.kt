/*
 * Adapts a two-argument key function to an index-only lookup by passing it items[index].
 */
package com.telrivex.jarvis

internal class ItemKeyLookup(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
