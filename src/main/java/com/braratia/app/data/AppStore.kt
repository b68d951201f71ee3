/*
 * Persists the saved PC connection, a tutorial flag, and per-connection routine caches and
 * favorite names in one Preferences DataStore, storing objects as JSON strings. Each read property
 * or function is a Flow that re-maps the whole preferences snapshot on every change, turning
 * missing or undecodable JSON into null or an empty collection instead of an error. Per-connection
 * entries sit under keys built from a hash of the connection's base URL, so connections with the
 * same base URL share routines and favorites. Every write runs inside a single DataStore edit
 * transaction.
 */
package com.braratia.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.braratia.app.model.PcConnection
import com.braratia.app.model.Routine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.security.MessageDigest

/**
 * The app's one Preferences DataStore, shared by the app, its widgets and its worker.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "braratia")

class AppStore(private val context: Context) {
    // Unknown fields in stored JSON are skipped, so entries written with extra fields still
    // decode.
    private val json = Json { ignoreUnknownKeys = true }
    private val connectionKey = stringPreferencesKey("connection")
    private val tutorialCompletedKey = booleanPreferencesKey("tutorial_completed")

    // Emits null both when nothing is saved and when the stored text fails to decode.
    val connection: Flow<PcConnection?> = context.dataStore.data.map { preferences ->
        preferences[connectionKey]?.let { stored ->
            runCatching { json.decodeFromString<PcConnection>(stored) }.getOrNull()
        }
    }

    val tutorialCompleted: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[tutorialCompletedKey] ?: false
    }

    // Emits an empty list when there is no cache for this connection or it fails to decode.
    fun cachedRoutines(connection: PcConnection): Flow<List<Routine>> =
        context.dataStore.data.map { preferences ->
            preferences[routinesKey(connection)]
                ?.let { runCatching { json.decodeFromString<List<Routine>>(it) }.getOrNull() }
                .orEmpty()
        }

    // Favorites are stored as a JSON list and exposed as a set, so duplicates collapse.
    fun favoriteRoutineNames(connection: PcConnection): Flow<Set<String>> =
        context.dataStore.data.map { preferences ->
            preferences[favoritesKey(connection)]
                ?.let { runCatching { json.decodeFromString<List<String>>(it) }.getOrNull()?.toSet() }
                .orEmpty()
        }

    suspend fun saveConnection(connection: PcConnection) {
        context.dataStore.edit { preferences ->
            preferences[connectionKey] = json.encodeToString(connection)
        }
    }

    suspend fun cacheRoutines(routines: List<Routine>, connection: PcConnection) {
        context.dataStore.edit { preferences ->
            preferences[routinesKey(connection)] = json.encodeToString(routines)
        }
    }

    // Reads, changes and writes the favorites in one edit block, so overlapping calls are applied
    // one after another and none is lost. Returns the set as written, for example adding "b" to
    // stored ["a"] gives {"a", "b"}.
    suspend fun setFavorite(isFavorite: Boolean, routineName: String, connection: PcConnection): Set<String> {
        var next = emptySet<String>()
        context.dataStore.edit { preferences ->
            val current = preferences[favoritesKey(connection)]
                ?.let { runCatching { json.decodeFromString<List<String>>(it) }.getOrNull()?.toMutableSet() }
                ?: mutableSetOf()
            // Adding a name already present or removing an absent one leaves the set unchanged but
            // still rewrites it.
            if (isFavorite) current += routineName else current -= routineName
            next = current
            // Sorting makes the same set always serialize to the same string.
            preferences[favoritesKey(connection)] = json.encodeToString(current.sorted())
        }
        return next
    }

    suspend fun completeTutorial() {
        context.dataStore.edit { preferences ->
            preferences[tutorialCompletedKey] = true
        }
    }

    // With a null connection only the connection and the tutorial flag are removed; cached
    // routines and favorites of any connection stay.
    suspend fun clear(connection: PcConnection?) {
        context.dataStore.edit { preferences ->
            connection?.let { current ->
                preferences.remove(routinesKey(current))
                preferences.remove(favoritesKey(current))
            }
            preferences.remove(connectionKey)
            preferences.remove(tutorialCompletedKey)
        }
    }

    // Routines and favorites keys share the same hash, differing only by prefix.
    private fun routinesKey(connection: PcConnection) =
        stringPreferencesKey("routines_${connection.idHash()}")

    private fun favoritesKey(connection: PcConnection) =
        stringPreferencesKey("favorites_${connection.idHash()}")

    // Hex of the first 12 bytes of the SHA-256 of the base URL.
    private fun PcConnection.idHash(): String =
        MessageDigest.getInstance("SHA-256")
            .digest(baseUrl.toByteArray())
            .take(12)
            .joinToString("") { "%02x".format(it) }
}
