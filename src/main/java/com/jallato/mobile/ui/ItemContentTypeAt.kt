/*
 * Maps a list index to a content type by applying contentType to items[index].
 */
package com.jallato.mobile.ui

private class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
