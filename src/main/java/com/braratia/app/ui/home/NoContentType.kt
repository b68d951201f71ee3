/*
 * Defines a function object that gives lazy list items no content type.
 */
package com.braratia.app.ui.home

/**
 * Returns null for every item, so lazy list items share no content type.
 */
object NoContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
