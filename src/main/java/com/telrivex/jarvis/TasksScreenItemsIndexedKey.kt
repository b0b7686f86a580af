/*
 * Gives each task row's key as key applied to its index and task pair.
 */
package com.telrivex.jarvis

internal class TasksScreenItemsIndexedKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Pair<String, Boolean>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
