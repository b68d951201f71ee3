/*
 * Renders PowerWidgetContent for each widget instance without using the id, so every placement
 * shows the same content.
 */
package com.braratia.app.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent

class PowerWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent { PowerWidgetContent() }
    }
}
