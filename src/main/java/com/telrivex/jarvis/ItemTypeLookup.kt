/*
 * Indexes items, which throws when out of range, yet returns null for every index.
 */
package com.telrivex.jarvis

internal class ItemTypeLookup(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
