package com.telrivex.jarvis

import kotlin.jvm.internal.Lambda

class ItemKeyProvider(
    private val key: Function2<Int, Any?, Any>,
    private val items: List<Any?>,
) : Lambda<Any>(1),
    Function1<Int, Any> {
    /**
     * Passes the index and its item to key. The index must be within items.
     */
    override fun invoke(index: Int): Any {
        return key.invoke(Integer.valueOf(index), items.get(index))
    }
}
