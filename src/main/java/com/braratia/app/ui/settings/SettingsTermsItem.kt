/*
 * Renders a full-width text button in a settings list whose click opens the terms page through a
 * view intent; its label comes from SettingsTermsLinkContent, styled with the given palette.
 */
package com.braratia.app.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.braratia.app.ui.BrandPalette

class SettingsTermsItem(
    private val context: Context,
    private val colors: BrandPalette
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Remembered per context, so recompositions reuse one click lambda.
        val openTerms = remember(context) {
            {
                // ACTION_VIEW with a parsed URI lets the system pick a handler for the link.
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://vendor.example/terms")
                    )
                )
            }
        }

        TextButton(
            onClick = openTerms,
            modifier = Modifier.fillMaxWidth(),
            content = SettingsTermsLinkContent(colors = colors),
        )
    }
}
