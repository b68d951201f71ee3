/*
 * Refreshes the app's two home-screen widgets and rebuilds the launcher's dynamic shortcuts from
 * the data in AppStore. refresh redraws every ModeWidget and PowerWidget instance first, then
 * publishes shortcuts. Publishing reads the current connection on the IO dispatcher and clears all
 * dynamic shortcuts when there is none. Otherwise it picks up to two routines and makes a Run and
 * a Switch shortcut for each, so at most four. Each shortcut opens MainActivity with the action
 * and routine name stored under the two extra keys.
 */
package com.braratia.app.widget

import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.glance.appwidget.updateAll
import com.braratia.app.MainActivity
import com.braratia.app.R
import com.braratia.app.data.AppStore
import com.braratia.app.model.Routine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

object ExternalSurfacePublisher {
    suspend fun refresh(context: Context) {
        ModeWidget().updateAll(context)
        PowerWidget().updateAll(context)
        publishShortcuts(context)
    }

    private suspend fun publishShortcuts(context: Context): Unit = withContext(Dispatchers.IO) {
        val store = AppStore(context)
        val currentConnection = store.connection.first()
        // With no connection there are no routines to offer, so any earlier shortcuts are removed.
        if (currentConnection == null) {
            ShortcutManagerCompat.removeAllDynamicShortcuts(context)
            return@withContext
        }

        // first() takes one snapshot of each flow. For routines a, B and c with favorites {B},
        // only B is kept. With no favorites, a and B are kept.
        val routines = store.cachedRoutines(currentConnection).first()
        val favorites = store.favoriteRoutineNames(currentConnection).first()
        // Favorites first, then by name ignoring case; only favorites are kept when any exist.
        val target = routines
            .sortedWith(compareByDescending<Routine> { it.name in favorites }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name })
            .let { sorted -> if (favorites.isEmpty()) sorted else sorted.filter { it.name in favorites } }
            .take(2)

        // The id is the action plus the routine name's hash in unsigned hex, so the same routine
        // keeps the same id on each publish. A hash of -1 becomes ffffffff, giving run_ffffffff.
        val shortcuts = target.flatMap { routine ->
            listOf("run" to "Run", "switch" to "Switch").map { (action, label) ->
                ShortcutInfoCompat.Builder(context, "${action}_${routine.name.hashCode().toUInt().toString(16)}")
                    .setShortLabel("$label ${routine.name}".take(40))
                    .setLongLabel("$label ${routine.name} on your PC".take(80))
                    .setIcon(IconCompat.createWithResource(context, R.mipmap.ic_launcher))
                    .setIntent(
                        Intent(context, MainActivity::class.java)
                            .setAction(Intent.ACTION_VIEW)
                            .putExtra(EXTRA_ACTION, action)
                            .putExtra(EXTRA_ROUTINE, routine.name)
                    )
                    .build()
            }
        }
        // This replaces the whole dynamic set, so routines that fall out of the top two lose their
        // shortcuts.
        ShortcutManagerCompat.setDynamicShortcuts(context, shortcuts)
    }

    const val EXTRA_ACTION = "com.braratia.app.extra.ACTION"
    const val EXTRA_ROUTINE = "com.braratia.app.extra.ROUTINE"
}
