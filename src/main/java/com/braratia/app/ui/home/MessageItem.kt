/*
 * Shows one string as an inline message inside a lazy list.
 */
package com.braratia.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.MessageItem(message: String) {
    InlineMessage(message)
}
