/*
 * Checks what the mode widget really shows. The test seeds AppStore with four cached modes and
 * marks three as favorites. It binds a widget id for ModeWidgetReceiver in the shadow
 * AppWidgetManager and sizes it from the app's provider XML. It then renders ModeWidget through
 * Glance and reads every TextView in the view built for that id. With favorites set, the widget
 * must list only them, with a "Favorites" subtitle and the ▶ and ↻ glyphs. Once they are cleared,
 * it must fall back to recent modes.
 */
package com.braratia.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.util.Xml
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.glance.appwidget.updateAll
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.braratia.app.data.AppStore
import com.braratia.app.model.Routine
import com.braratia.app.widget.ModeWidget
import com.braratia.app.widget.ModeWidgetReceiver
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser

/**
 * The mode widget's content, rendered by ModeWidget itself (updateAll on a widget bound through
 * ShadowAppWidgetManager).
 */
@RunWith(AndroidJUnit4::class)
class ModeWidgetTest {
    @Test fun modeWidgetShowsFavoritesElseRecentModes() = AgentStandIn().use { agent ->
        val (app, connection) = AppHost.startPaired(agent)
        val favorites = listOf("Work", "Game", "Chill")
        val store = AppStore(app)
        runBlocking {
            // The modes carry no actions, because only their names reach the widget.
            store.cacheRoutines(listOf("Work", "Game", "Chill", "Read").map { Routine(it, emptyList()) }, connection)
            favorites.forEach { store.setFavorite(true, it, connection) }
        }
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Placed as a launcher does: bound, then its update broadcast, so the receiver tells Glance
        // which widget id is its own.
        val id = 1
        val provider = ComponentName(app, ModeWidgetReceiver::class.java)
        widgets.bindAppWidgetId(id, provider)
        // At the minimum size that the app's provider file gives, as Glance's single size mode uses.
        val attrs = intArrayOf(android.R.attr.minWidth, android.R.attr.minHeight)
        // The parser skips to the first start tag, the provider element, and obtainAttributes
        // resolves its minWidth and minHeight to pixels in the order of `attrs`, so index 0 is the
        // width and 1 is the height.
        val minSize = app.resources.getXml(R.xml.mode_widget_info).use { xml ->
            while (xml.next() != XmlPullParser.START_TAG) continue
            app.resources.obtainAttributes(Xml.asAttributeSet(xml), attrs)
        }
        widgets.putWidgetInfo(id, AppWidgetProviderInfo().apply {
            this.provider = provider
            // A missing attribute falls back to 0 pixels.
            minWidth = minSize.getDimensionPixelSize(0, 0)
            minHeight = minSize.getDimensionPixelSize(1, 0)
        })
        app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
        )

        // Glance composes off the test thread, and an earlier render may still be on screen. So
        // this asks for an update, then for up to 20 s idles the main looper 100 ms at a time and
        // reads the widget's texts. It returns as soon as the expected subtitle shows, and
        // otherwise fails with the last texts seen.
        fun render(subtitle: String): List<String> {
            runBlocking { ModeWidget().updateAll(app) }
            // 20_000_000_000 ns is 20 s.
            val deadline = System.nanoTime() + 20_000_000_000
            while (System.nanoTime() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                val texts = widgets.getViewFor(id)?.let(::texts).orEmpty()
                if (subtitle in texts) return texts.also { println("== widget: $it") }
                // A real sleep, so that work on other threads can move on between looper idles.
                Thread.sleep(20)
            }
            error("The mode widget never showed '$subtitle': ${widgets.getViewFor(id)?.let(::texts)}")
        }

        val shown = render("Favorites")
        assertTrue(shown.containsAll(favorites + listOf("▶", "↻")))
        // Read is cached but not a favorite, so it must stay off the favorites list.
        assertFalse("Read" in shown)

        runBlocking { favorites.forEach { store.setFavorite(false, it, connection) } }
        // Only three of the four modes are checked in the recent list.
        assertTrue(render("Recent modes").containsAll(listOf("Chill", "Game", "Read")))
    }

    /**
     * Collects text depth first, in child order, from every TextView, subclasses included. Views
     * that are neither a TextView nor a group add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
