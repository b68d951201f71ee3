package com.braratia.app.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.braratia.app.model.PcConnection
import com.braratia.app.model.Routine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStoreTest {
    @Test fun modesAndFavoritesAreKeptPerPc() = runBlocking {
        val store = AppStore(ApplicationProvider.getApplicationContext())
        val office = PcConnection("http://10.0.0.2:5057", "a")
        val home = PcConnection("http://10.0.0.3:5057", "b")
        store.saveConnection(office)
        store.cacheRoutines(listOf(Routine("Work", emptyList())), office)
        store.cacheRoutines(listOf(Routine("Game", emptyList())), home)
        store.setFavorite(true, "Work", office)
        assertEquals(setOf("Game"), store.setFavorite(true, "Game", home))
        assertEquals(emptySet<String>(), store.setFavorite(false, "Game", home))

        store.clear(null)
        assertNull(store.connection.first())
        assertEquals(listOf("Work"), store.cachedRoutines(office).first().map { it.name })
        assertEquals(setOf("Work"), store.favoriteRoutineNames(office).first())

        store.clear(office)
        assertEquals(emptyList<Routine>(), store.cachedRoutines(office).first())
        assertEquals(emptySet<String>(), store.favoriteRoutineNames(office).first())
        assertEquals(listOf("Game"), store.cachedRoutines(home).first().map { it.name })
    }
}
