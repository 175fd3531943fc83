/*
 * Function object that gives a null key for any item and ignores its argument.
 */
package com.jallato.mobile.ui

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
