/*
 * Prepares the Robolectric application for each test and provides waiting helpers for Compose
 * tests. start resets the store, sets up WorkManager with a synchronous executor, initializes ML
 * Kit, reports Wi-Fi and clears stored data; startPaired then pairs with a running agent on top of
 * that. waitFor and its callers step the main looper in fake time while sleeping in real time, so
 * both the app and the agent process make progress.
 */
package com.braratia.app

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.braratia.app.data.AgentApiClient
import com.braratia.app.data.AppStore
import com.braratia.app.model.PcConnection
import com.google.mlkit.common.sdkinternal.MlKitContext
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host's part of a launch under Robolectric: what Android's start-up providers do at process
 * start (WorkManager, ML Kit, a store not yet open), the phone on Wi-Fi, and no pairing left by an
 * earlier test.
 */
object AppHost {
    fun start(agent: AgentStandIn? = null): Application {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // A new process opens the store anew. Robolectric keeps one class loader for a class's
        // tests, so the last test's store would stay open, with any write it left waiting on the
        // old main looper.
        val delegate = Class.forName("com.braratia.app.data.AppStoreKt")
            .getDeclaredField("dataStore\$delegate").apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        // SynchronousExecutor runs each worker on the calling thread rather than on a background
        // pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        MlKitContext.initializeIfNeeded(app)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network Wi-Fi transport and internet capability, so ConnectivityManager
        // reports it as such.
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        runBlocking {
            val store = AppStore(app)
            // Clears the store with a connection for the agent's address when an agent is given,
            // and with null otherwise.
            store.clear(agent?.let { PcConnection("http://${it.address}", "") })
        }
        return app
    }

    /** [start], then pairs with [agent] through the app's own client and stores it, as the Link step does. */
    fun startPaired(agent: AgentStandIn, tourDone: Boolean = true): Pair<Application, PcConnection> {
        val app = start(agent)
        val connection = runBlocking {
            // Pairs using the code the agent printed, then saves the returned connection. The tour
            // is marked done unless tourDone is false.
            AgentApiClient.pair("http://${agent.address}", agent.code).also {
                AppStore(app).saveConnection(it)
                if (tourDone) AppStore(app).completeTutorial()
            }
        }
        return app to connection
    }
}

/** Lets the app's main-thread delays and the agent's real time run until [condition] holds. */
fun ComposeTestRule.waitFor(what: String, timeoutMillis: Long = 30_000, condition: () -> Boolean) {
    val deadline = System.nanoTime() + timeoutMillis * 1_000_000
    while (true) {
        // Each pass idles Compose, checks the condition, then advances the main looper by 100 ms
        // of fake time and sleeps 20 ms of real time. The deadline uses nanoTime, so the 30 s
        // timeout is real time, not looper time.
        waitForIdle()
        if (condition()) return
        // On timeout, the failure message lists every text on screen, showing what was there
        // instead.
        check(System.nanoTime() < deadline) { "Timed out waiting for $what. Screen: ${screenText()}" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 30_000) =
    waitFor("'$text'", timeoutMillis) {
        // Succeeds when the text appears as a substring of any node's text, or as a content
        // description.
        onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() ||
            onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()
    }

/** Every text on screen, in order: what a user sees. */
fun ComposeTestRule.screenText(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

/**
 * Joins the screen's texts with " | " under the given name, e.g. == Home: Home modes | Favorites.
 */
fun ComposeTestRule.printScreen(name: String) = println("== $name: ${screenText().joinToString(" | ")}")
