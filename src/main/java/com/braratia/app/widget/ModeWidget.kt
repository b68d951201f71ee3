package com.braratia.app.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import com.braratia.app.data.AppStore
import com.braratia.app.model.Routine
import kotlinx.coroutines.flow.first

class ModeWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val store = AppStore(context)
        val connection = store.connection.first()
        // With no connection both lists are empty and the widget still renders.
        val routines = connection?.let { store.cachedRoutines(it).first() }.orEmpty()
        val favorites = connection?.let { store.favoriteRoutineNames(it).first() }.orEmpty()
        // Favorites first, then by name ignoring case; only favorites are kept when any exist.
        val prioritized = routines
            .sortedWith(compareByDescending<Routine> { it.name in favorites }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name })
            .let { sorted -> if (favorites.isEmpty()) sorted else sorted.filter { it.name in favorites } }

        provideContent {
            // Shows three routines at most. The flag tells the content whether the list is
            // favorites only.
            ModeWidgetContent(prioritized.take(3), favorites.isNotEmpty())
        }
    }
}
