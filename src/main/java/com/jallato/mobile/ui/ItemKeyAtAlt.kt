/*
 * Turns an index into a key by passing items[index] to key.
 */
package com.jallato.mobile.ui

private class ItemKeyAtAlt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
