/*
 * Returns null for every index, after reading items[index], which throws when the index is outside
 * the list.
 */
package com.telrivex.jarvis

class ItemContentTypeProvider(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
