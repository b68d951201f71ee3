package com.braratia.app.ui.home

/**
 * Returns null for every item, leaving lazy list items keyed by position.
 */
object NoItemKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
