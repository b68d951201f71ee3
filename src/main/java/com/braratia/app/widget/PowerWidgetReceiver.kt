/*
 * Connects the system's widget broadcasts to PowerWidget, which supplies the widget's Glance
 * content.
 */
package com.braratia.app.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class PowerWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = PowerWidget()
}
