/*
 * Handles a widget tap by passing its action and optional routine to WidgetActionWorker, so the
 * command runs as background work.
 */
package com.braratia.app.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

class WidgetActionCallback : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters
    ) {
        // A tap without an action queues nothing.
        val action = parameters[actionKey] ?: return
        WidgetActionWorker.enqueue(context, action, parameters[routineKey])
    }
}
