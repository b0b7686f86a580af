package com.telrivex.jarvis

internal class MemoryScreenItemsIndexedContentType(
    private val items: List<String>,
) : (Int) -> Any? {
    // Every item shares the default (null) content type.
    override fun invoke(index: Int): Any? {
        // Read only for its bounds check; an invalid index still throws.
        items[index]
        return null
    }
}
