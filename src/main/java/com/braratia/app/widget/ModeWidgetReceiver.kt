/*
 * Receiver that hosts the widget broadcasts and hands them to a ModeWidget instance.
 */
package com.braratia.app.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class ModeWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = ModeWidget()
}
