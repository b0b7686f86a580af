package com.telrivex.jarvis

import kotlin.jvm.internal.Lambda

class ItemContentTypeProvider(private val items: List<Any?>) : Lambda<Any?>(1),
    Function1<Int, Any?> {
    /**
     * Every item gets a null content type. get() still throws for an index out of range.
     */
    override fun invoke(index: Int): Any? {
        items.get(index)
        return null
    }
}
