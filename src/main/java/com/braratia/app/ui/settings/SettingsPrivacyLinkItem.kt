/*
 * Adds one full-width lazy-list item: a text button labelled by SettingsPrivacyLinkContent that
 * asks Android to open the privacy policy on the web.
 */
package com.braratia.app.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.braratia.app.ui.BrandPalette

@Composable
internal fun SettingsPrivacyLinkItem(context: Context, colors: BrandPalette): LazyListScope.() -> Unit = {
    item {
        // On click, builds an ACTION_VIEW intent from a fixed address and starts it with the
        // passed context, so the system picks the app that opens it.
        TextButton(
            onClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app-website.example/privacy")))
            },
            modifier = Modifier.fillMaxWidth(),
            content = SettingsPrivacyLinkContent(colors = colors),
        )
    }
}
