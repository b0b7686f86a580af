package com.telrivex.jarvis

internal class TasksScreenItemsIndexedContentType(
    private val items: List<Pair<String, Boolean>>,
) : (Int) -> Any? {
    // Every item shares the default (null) content type.
    override fun invoke(index: Int): Any? {
        // Accessed only for the bounds check; out-of-range indices still throw.
        items[index]
        return null
    }
}
