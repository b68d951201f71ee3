/*
 * Glance widget that lists up to three routines for the current connection, with favorites first.
 * The flow switches to the new connection's cached routines and favorite names whenever the
 * connection changes, and emits empty values when there is none. Its first value seeds the
 * composition, which then keeps collecting.
 */
package com.braratia.app.widget

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import com.braratia.app.data.AppStore
import com.braratia.app.model.Routine
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

class ModeWidget : GlanceAppWidget() {
    @OptIn(ExperimentalCoroutinesApi::class)
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val store = AppStore(context)
        // Read inside the composition, so an update while the session is alive shows fresh data.
        val stored = store.connection.flatMapLatest { connection ->
            if (connection == null) flowOf(emptyList<Routine>() to emptySet())
            else combine(store.cachedRoutines(connection), store.favoriteRoutineNames(connection), ::Pair)
        }
        // Suspends until the flow emits once, so the first render already has the stored data and
        // not an empty placeholder.
        val initial = stored.first()

        provideContent {
            val (routines, favorites) = stored.collectAsState(initial).value
            // Favorites first, then by name ignoring case; only favorites are kept when any exist.
            val prioritized = routines
                .sortedWith(compareByDescending<Routine> { it.name in favorites }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name })
                .let { sorted -> if (favorites.isEmpty()) sorted else sorted.filter { it.name in favorites } }
            // The flag is true only when favorites exist, which is also when the list has been
            // filtered down to them.
            ModeWidgetContent(prioritized.take(3), favorites.isNotEmpty())
        }
    }
}
