/*
 * Holds the app's whole UI state in one StateFlow and changes it in response to pairing, refresh,
 * favorite, wake, power and routine actions. Each public method reads the current state and
 * returns early when there is no connection or the app is busy. Otherwise it launches a coroutine
 * that calls AgentApiClient or AppStore and writes the results back through update. When a routine
 * run or switch is requested with no known status, the request is held in pendingOfflineAction
 * until the user confirms or dismisses it. Otherwise executeOperation wakes the PC if needed,
 * calls the agent and finishes with refresh.
 */
package com.braratia.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.braratia.app.data.AgentApiClient
import com.braratia.app.data.AppStore
import com.braratia.app.data.WakeOnLan
import com.braratia.app.model.ModeFailureDetails
import com.braratia.app.model.PcConnection
import com.braratia.app.model.PowerActionResult
import com.braratia.app.model.RoutineFailurePayload
import com.braratia.app.widget.ExternalSurfacePublisher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val store = AppStore(application)
    /**
     * Only this flow is ever written. The public state exposes it read-only.
     */
    private val mutableState = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = mutableState.asStateFlow()

    init {
        // Loads persisted state once at start. loadingStoredState stays true until this finishes, so
        // the UI can tell the initial load apart from an empty store.
        viewModelScope.launch {
            // first() reads a single stored value rather than collecting. Later store writes reach
            // the UI only because each method also updates mutableState itself.
            val connection = store.connection.first()
            // Cached routines and favorites are stored per connection, so with no saved connection
            // both start empty.
            val routines = connection?.let { store.cachedRoutines(it).first() }.orEmpty()
            val favoriteRoutineNames = connection?.let { store.favoriteRoutineNames(it).first() }.orEmpty()
            val tutorialCompleted = store.tutorialCompleted.first()
            mutableState.update {
                it.copy(
                    loadingStoredState = false,
                    connection = connection,
                    routines = routines,
                    favoriteRoutineNames = favoriteRoutineNames,
                    tutorialCompleted = tutorialCompleted
                )
            }
            if (connection != null) refresh()
        }
    }

    fun pair(address: String, code: String) {
        // A null result means the address could not be turned into a base URL. Both checks run
        // before any coroutine starts, so the error appears immediately.
        val normalized = AgentApiClient.normalizedBaseUrl(address)
        if (normalized == null) {
            showPairingError("Enter the PC address from the Windows agent.")
            return
        }
        // Example: "012345" passes and keeps its leading zero because the code stays a string,
        // while "12345a" and "1234567" are rejected.
        if (code.length != 6 || !code.all { it in '0'..'9' }) {
            showPairingError("Enter the six-digit pairing code.")
            return
        }
        viewModelScope.launch {
            mutableState.update { it.copy(pairing = true, pairingError = null, message = null) }
            // runCatching sends any exception from pair, including network errors, to onFailure.
            runCatching { AgentApiClient.pair(normalized, code) }
                .onSuccess { connection ->
                    store.saveConnection(connection)
                    ExternalSurfacePublisher.refresh(getApplication())
                    mutableState.update {
                        it.copy(
                            pairing = false,
                            connection = connection,
                            pairingError = null,
                            favoriteRoutineNames = emptySet()
                        )
                    }
                    // refresh reads the connection from state, so it must run after the update
                    // above.
                    refresh()
                }
                .onFailure { error ->
                    mutableState.update {
                        it.copy(pairing = false, pairingError = error.message ?: "Pairing failed.")
                    }
                }
        }
    }

    fun refresh() {
        val connection = mutableState.value.connection ?: return
        // Returns early while a refresh is already marked in progress. The flag itself is set
        // inside the coroutine.
        if (mutableState.value.refreshing) return
        viewModelScope.launch {
            mutableState.update { it.copy(refreshing = true) }
            val client = AgentApiClient(connection)
            // Any failure leaves status null, and elsewhere a null status is treated as the PC
            // being offline.
            val status = runCatching { client.status() }.getOrNull()
            // Routines are requested only when the status call succeeded.
            val routines = status?.let { runCatching { client.routines() }.getOrNull() }
            // Only a successful routine fetch is cached and published, so a failed fetch keeps the
            // last good cache.
            if (routines != null) {
                store.cacheRoutines(routines, connection)
                ExternalSurfacePublisher.refresh(getApplication())
            }
            mutableState.update {
                it.copy(
                    refreshing = false,
                    status = status,
                    routines = routines ?: it.routines
                )
            }
        }
    }

    /**
     * Lighter than refresh: it fetches status only, ignores the refreshing flag and caches
     * nothing. Power actions call it when they finish.
     */
    fun refreshStatus() {
        val connection = mutableState.value.connection ?: return
        viewModelScope.launch {
            val status = runCatching { AgentApiClient(connection).status() }.getOrNull()
            mutableState.update { it.copy(status = status) }
        }
    }

    fun toggleFavorite(routineName: String) {
        val connection = mutableState.value.connection ?: return
        viewModelScope.launch {
            // Whether to add or remove is decided from the current set. setFavorite returns the
            // resulting full set, which replaces the one in state.
            val nextFavorite = routineName !in mutableState.value.favoriteRoutineNames
            val names = store.setFavorite(nextFavorite, routineName, connection)
            mutableState.update { it.copy(favoriteRoutineNames = names) }
            ExternalSurfacePublisher.refresh(getApplication())
        }
    }

    fun requestRun(name: String) = requestOperation(name, ModeOperation.Run)

    @Suppress("unused")
    fun runRoutine(name: String) = requestRun(name)

    fun requestSwitch(name: String) = requestOperation(name, ModeOperation.Switch)

    private fun requestOperation(name: String, operation: ModeOperation) {
        // Only one run or switch can be active at a time. Extra requests are dropped with no
        // message.
        val busy = mutableState.value.runningRoutine != null || mutableState.value.switchingRoutine != null
        if (busy) return
        // With no known status, the request is stored for the user to confirm instead of being
        // sent to a PC that may be asleep.
        if (mutableState.value.status == null) {
            mutableState.update { it.copy(pendingOfflineAction = PendingOfflineAction(name, operation)) }
        } else {
            executeOperation(name, operation)
        }
    }

    fun performPendingOfflineAction() {
        val pending = mutableState.value.pendingOfflineAction ?: return
        // The pending action is cleared first so its prompt closes. executeOperation then wakes
        // the PC itself, because status is still null.
        mutableState.update { it.copy(pendingOfflineAction = null) }
        executeOperation(pending.routineName, pending.operation)
    }

    fun dismissOfflineAction() {
        mutableState.update { it.copy(pendingOfflineAction = null) }
    }

    fun wakeOnly() {
        val connection = mutableState.value.connection ?: return
        // The pending action is read before it is cleared so the message can name it. Example:
        // pending "Gaming" gives "Wake packet sent. Run Gaming when the PC shows online." Unlike
        // wakePc, this method does not check isWaking or powerAction.
        val pending = mutableState.value.pendingOfflineAction
        mutableState.update {
            it.copy(isWaking = true, pendingOfflineAction = null, message = null)
        }
        viewModelScope.launch {
            runCatching { sendWakePacket(connection) }
                .onSuccess {
                    val followUp = pending?.let { action ->
                        " Run ${action.routineName} when the PC shows online."
                    }.orEmpty()
                    showMessage("Wake packet sent.$followUp")
                }
                .onFailure { showMessage(it.message ?: "The wake packet could not be sent.") }
            // runCatching has already handled both outcomes, so isWaking is reset in every case.
            mutableState.update { it.copy(isWaking = false) }
        }
    }

    fun wakePc() {
        val connection = mutableState.value.connection ?: return
        // A second wake is ignored while one is still being sent or a power action is running.
        if (mutableState.value.isWaking || mutableState.value.powerAction != null) return
        mutableState.update { it.copy(isWaking = true, message = null) }
        viewModelScope.launch {
            runCatching { sendWakePacket(connection) }
                .onSuccess { showMessage("Wake packet sent.") }
                .onFailure { showMessage(it.message ?: "The wake packet could not be sent.") }
            mutableState.update { it.copy(isWaking = false) }
        }
    }

    fun sleepPc() {
        performPowerAction("Sleeping") { it.sleepPc() }
    }

    fun shutdownPc() {
        performPowerAction("Shutting down") { it.shutdownPc() }
    }

    fun cancelShutdown() {
        performPowerAction("Cancelling shutdown") { it.cancelShutdown() }
    }

    /**
     * label is used both in messages and to pick out sleep and shutdown for the status reset
     * below.
     */
    private fun performPowerAction(
        label: String,
        action: suspend (AgentApiClient) -> PowerActionResult
    ) {
        val connection = mutableState.value.connection ?: return
        // Only one power action runs at a time.
        if (mutableState.value.powerAction != null) return
        viewModelScope.launch {
            mutableState.update { it.copy(powerAction = label, message = null) }
            runCatching { action(AgentApiClient(connection)) }
                .onSuccess { result ->
                    showMessage(result.message.ifBlank {
                        if (result.success) "$label requested." else "$label failed."
                    })
                    // After a sleep or shutdown reply, status is cleared after 1.5 s so the PC
                    // shows as offline. Cancelling does not clear it. refreshStatus below may
                    // bring status back if the agent still answers.
                    if (label == "Sleeping" || label == "Shutting down") {
                        delay(1500)
                        mutableState.update { it.copy(status = null) }
                    }
                }
                .onFailure { showMessage(it.message ?: "$label failed.") }
            mutableState.update { it.copy(powerAction = null) }
            refreshStatus()
        }
    }

    private fun executeOperation(name: String, operation: ModeOperation) {
        val connection = mutableState.value.connection ?: return
        viewModelScope.launch {
            // Setting one of the two routine fields clears the other. The phase starts as "Waking"
            // when status is unknown, otherwise it goes straight to running or switching.
            mutableState.update {
                it.copy(
                    runningRoutine = if (operation == ModeOperation.Run) name else null,
                    switchingRoutine = if (operation == ModeOperation.Switch) name else null,
                    operationPhase = if (it.status == null) "Waking"
                    else if (operation == ModeOperation.Run) "Running" else "Switching",
                    failureDetails = null,
                    message = null
                )
            }
            runCatching {
                // This can suspend for up to five minutes. If the PC never answers it throws, and
                // the error ends up in onFailure below.
                ensureOnline(connection)
                mutableState.update {
                    it.copy(operationPhase = if (operation == ModeOperation.Run) "Running" else "Switching")
                }
                val client = AgentApiClient(connection)
                when (operation) {
                    ModeOperation.Run -> {
                        val result = client.startRoutine(name)
                        // A reply with success false shows the failure details. Exceptions are
                        // handled in onFailure.
                        if (result.success) showMessage("$name started.")
                        else presentFailure(RoutineFailurePayload.Run(result))
                    }

                    ModeOperation.Switch -> {
                        val result = client.switchRoutine(name)
                        if (result.success) showMessage("Switched to $name.")
                        else presentFailure(RoutineFailurePayload.Switch(result))
                    }
                }
            }.onFailure { error ->
                val payload = (error as? AgentApiClient.AgentException)?.failure
                if (payload is RoutineFailurePayload) {
                    presentFailure(payload)
                } else {
                    showMessage(error.message ?: "Could not ${operation.name.lowercase()} $name.")
                }
            }
            // isWaking is reset here too, because ensureOnline leaves it true when it throws.
            mutableState.update {
                it.copy(
                    runningRoutine = null,
                    switchingRoutine = null,
                    operationPhase = null,
                    isWaking = false
                )
            }
            // Reloads status and routines after every run or switch, whether it succeeded or not.
            refresh()
        }
    }

    fun dismissFailureDetails() {
        mutableState.update { it.copy(failureDetails = null) }
    }

    private fun presentFailure(failure: RoutineFailurePayload) {
        // Only the failed step results are kept. A switch also adds a note when the previous mode
        // did not close fully.
        val details = when (failure) {
            is RoutineFailurePayload.Run ->
                ModeFailureDetails("Mode failed", failure.result.routine, failure.result.results.filter { !it.success })

            is RoutineFailurePayload.Switch ->
                ModeFailureDetails(
                    "Switch failed",
                    failure.result.routine,
                    failure.result.startedMode.results.filter { !it.success },
                    if (failure.result.closedPreviousMode.success) null
                    else "The previous mode did not close completely."
                )
        }
        // details.summary is also shown as the general message.
        mutableState.update { it.copy(failureDetails = details, message = details.summary) }
    }

    private suspend fun ensureOnline(connection: PcConnection) {
        // A quick probe with a 2.5 s timeout. Any failure counts as offline.
        val alreadyOnline = runCatching {
            AgentApiClient(connection).status(timeoutMillis = 2500)
        }.isSuccess
        if (alreadyOnline) return

        mutableState.update { it.copy(isWaking = true, operationPhase = "Waking") }
        sendWakePacket(connection)

        // Poll with a growing delay until the agent answers or the deadline passes.
        val deadline = System.currentTimeMillis() + 5 * 60_000
        // Delays are 2000, 2350, 2700 ms and so on. Attempt 12 would be 6200 ms, so from then on
        // each wait is capped at 6000 ms. The 300 000 ms deadline is checked only before each
        // wait, so the last poll can finish after it.
        var attempt = 0
        while (System.currentTimeMillis() < deadline) {
            delay((2_000L + attempt++ * 350L).coerceAtMost(6_000L))
            val status = runCatching {
                AgentApiClient(connection).status(timeoutMillis = 2500)
            }.getOrNull()
            if (status != null) {
                // Storing the status here marks the PC as online right away, before the operation
                // is sent.
                mutableState.update { it.copy(isWaking = false, status = status) }
                return
            }
        }
        throw IllegalStateException("Wake packet sent, but the PC did not come online.")
    }

    private suspend fun sendWakePacket(connection: PcConnection) {
        // A connection without a MAC address cannot be woken, so this throws. Every caller catches
        // it through runCatching.
        val macAddress = connection.macAddress
            ?: throw IllegalStateException("This PC connection does not have a MAC address yet.")
        // Broadcast targets are derived from the agent's base URL.
        WakeOnLan.send(macAddress, WakeOnLan.broadcastAddresses(connection.baseUrl))
    }

    fun disconnect() {
        viewModelScope.launch {
            // The store is cleared for the current connection, which may be null.
            store.clear(mutableState.value.connection)
            ExternalSurfacePublisher.refresh(getApplication())
            // The whole state is replaced with defaults. loadingStoredState is false because there
            // is nothing left to load.
            mutableState.value = AppUiState(loadingStoredState = false)
        }
    }

    fun completeTutorial() {
        viewModelScope.launch {
            store.completeTutorial()
            mutableState.update { it.copy(tutorialCompleted = true) }
        }
    }

    /**
     * Passing null clears the message.
     */
    fun showMessage(message: String?) {
        mutableState.update { it.copy(message = message) }
    }

    /**
     * Passing null clears the pairing error.
     */
    fun showPairingError(message: String?) {
        mutableState.update { it.copy(pairingError = message) }
    }
}
