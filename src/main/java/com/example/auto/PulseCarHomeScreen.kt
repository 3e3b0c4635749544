/*
 * Builds an Android Auto screen that shows the phone's SIP state. While the screen is started, it
 * combines four flows (contacts, call logs, registration state and the active call) and copies
 * their latest values into fields, then calls invalidate. Each invalidate makes the host call
 * onGetTemplate again, which builds a list from those fields. If a call is active, the rows
 * control that call. Otherwise the rows show contacts and recent calls, and the title shows the
 * registration state.
 */
package com.example.auto

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarColor
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.example.PulseSipApplication
import com.example.data.local.CallLogEntity
import com.example.data.local.ContactEntity
import com.example.domain.model.ActiveCallSession
import com.example.domain.model.AudioRoute
import com.example.domain.model.SipRegistrationState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

class PulseCarHomeScreen(carContext: CarContext) : Screen(carContext), DefaultLifecycleObserver {

    init {
        // The screen observes its own lifecycle, so the onStart, onStop and onDestroy overrides
        // below run as the host starts, stops and destroys it.
        lifecycle.addObserver(this)
    }

    /**
     * This scope lasts until onDestroy. Main.immediate keeps the field writes and invalidate on
     * the main thread, where onGetTemplate reads them.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the running collection so that a repeated onStart cancels it instead of adding a
     * second collector.
     */
    private var collectJob: Job? = null

    /**
     * These fields are snapshots read by onGetTemplate. Before the first emission they render an
     * idle, Offline screen with no rows.
     */
    private var contacts: List<ContactEntity> = emptyList()
    private var logs: List<CallLogEntity> = emptyList()
    private var regState: SipRegistrationState = SipRegistrationState.Offline
    private var activeCall: ActiveCallSession? = null

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        // If the application is not a PulseSipApplication, nothing is collected and the screen
        // keeps its default fields.
        val app = carContext.applicationContext as? PulseSipApplication ?: return
        val container = app.container
        
        collectJob?.cancel()
        collectJob = scope.launch {
            // combine emits only after each of the four flows has emitted once. After that it
            // emits on any change, always with the latest value from every flow.
            combine(
                container.callLogsRepository.contactsFlow,
                container.callLogsRepository.callLogsFlow,
                container.sipEngine.registrationState,
                container.sipEngine.activeCall
            ) { contactsList, logsList, reg, call ->
                Quad(contactsList, logsList, reg, call)
            }.collectLatest { (contactsList, logsList, reg, call) ->
                contacts = contactsList
                logs = logsList
                regState = reg
                activeCall = call
                // Asks the host to call onGetTemplate again, so the new snapshot is drawn.
                invalidate()
            }
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        // Collection stops while the screen is stopped. The fields keep their last values, and
        // onStart starts collecting again.
        collectJob?.cancel()
        collectJob = null
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Ends the scope for good. A later launch in this scope would not run.
        scope.cancel()
    }

    override fun onGetTemplate(): Template {
        // If the application cast fails, sipEngine is null and each ?. call in the click listeners
        // does nothing.
        val app = carContext.applicationContext as? PulseSipApplication
        val container = app?.container
        val sipEngine = container?.sipEngine

        val listBuilder = ItemList.Builder()

        // Copies the field into a local so the null check smart-casts it and every row and
        // listener uses the same snapshot.
        val call = activeCall
        if (call != null) {
            // Has Active Call: Show in-call panel
            val waiting = call.waitingIncomingCall
            // A waiting incoming call gets the top row, so it is answered with one tap.
            if (waiting != null) {
                listBuilder.addItem(
                    Row.Builder()
                        .setTitle("Incoming: ${waiting.remoteDisplayName}")
                        .addText("Tap to Hold current & Answer")
                        .setOnClickListener {
                            sipEngine?.answerWaitingCall()
                        }
                        .build()
                )
            }

            // The title prefers paiDisplayName and falls back to remoteDisplayName. The text shows
            // the hold state first, then the Bluetooth device name (default "Hands-Free"), then
            // any other route's enum name.
            listBuilder.addItem(
                Row.Builder()
                    .setTitle(call.paiDisplayName ?: call.remoteDisplayName)
                    .addText(
                        if (call.isOnHold) "ON HOLD · Tap to Unhold"
                        else if (call.audioRoute == AudioRoute.BLUETOOTH) "ACTIVE · BT: ${call.connectedBluetoothName ?: "Hands-Free"}"
                        else "ACTIVE · Audio: ${call.audioRoute.name}"
                    )
                    .setOnClickListener {
                        if (call.isOnHold) {
                            sipEngine?.setHoldState(false)
                        } else {
                            // Toggles between two routes. SPEAKER becomes BLUETOOTH, and any other
                            // route, including BLUETOOTH, becomes SPEAKER.
                            val nextRoute = if (call.audioRoute == AudioRoute.SPEAKER) AudioRoute.BLUETOOTH else AudioRoute.SPEAKER
                            sipEngine?.switchAudioRoute(nextRoute)
                        }
                    }
                    .build()
            )

            listBuilder.addItem(
                Row.Builder()
                    .setTitle(if (call.isMuted) "Unmute Microphone" else "Mute Microphone")
                    .addText(if (call.isMuted) "Microphone is muted" else "Microphone is live")
                    .setOnClickListener {
                        sipEngine?.toggleMute()
                    }
                    .build()
            )

            // The swap row appears only when a second call is held.
            val secondary = call.heldSecondaryCall
            if (secondary != null) {
                listBuilder.addItem(
                    Row.Builder()
                        .setTitle("Swap to ${secondary.remoteDisplayName}")
                        .addText("Switch active & held call legs")
                        .setOnClickListener {
                            sipEngine?.swapCalls()
                        }
                        .build()
                )
            }

            listBuilder.addItem(
                Row.Builder()
                    .setTitle("Hang Up Call")
                    .addText("End active SIP session on phone & PBX")
                    .setOnClickListener {
                        sipEngine?.endActiveCall()
                    }
                    .build()
            )
        } else {
            // Idle state: Show Favorites and Recent Call Logs
            val topContacts = (contacts.filter { it.isFavorite } + contacts.filter { !it.isFavorite })
                .distinctBy { it.id }
                .take(4)

            // The list puts favorites first, keeps the first entry for each id, and takes four.
            // For example, 2 favorites and 5 others give both favorites and then the first 2
            // others.
            if (topContacts.isNotEmpty()) {
                topContacts.forEach { contact ->
                    listBuilder.addItem(
                        Row.Builder()
                            .setTitle(contact.displayName)
                            .addText("Call · ${contact.sipExtensionOrUri}")
                            .setOnClickListener {
                                sipEngine?.placeOutgoingCall(contact.sipExtensionOrUri, contact.displayName)
                            }
                            .build()
                    )
                }
            }

            // Keeps the first log for each remoteUri in the order the flow gives them, with at
            // most four rows.
            val recentLogs = logs.distinctBy { it.remoteUri }.take(4)
            if (recentLogs.isNotEmpty()) {
                recentLogs.forEach { log ->
                    val name = log.remoteDisplayName.ifBlank { log.remoteUri }
                    // A blank display name is shown as the URI, but the tap passes the raw
                    // remoteDisplayName to placeOutgoingCall.
                    listBuilder.addItem(
                        Row.Builder()
                            .setTitle(name)
                            .addText("Recent · ${log.direction.lowercase()} · ${log.remoteUri}")
                            .setOnClickListener {
                                sipEngine?.placeOutgoingCall(log.remoteUri, log.remoteDisplayName)
                            }
                            .build()
                    )
                }
            }

            // The message is set only when both sections are empty, which is the only case where
            // the list has no rows.
            if (topContacts.isEmpty() && recentLogs.isEmpty()) {
                listBuilder.setNoItemsMessage("No saved PBX contacts or recent calls yet.")
            }
        }

        // Error is shown as Offline. The when is exhaustive, so adding a new state type makes this
        // stop compiling until it is handled.
        val statusText = when (val s = regState) {
            is SipRegistrationState.Registered -> {
                "PulseSIP · Connected (${s.transport.name})"
            }
            is SipRegistrationState.Registering -> "PulseSIP · Connecting…"
            SipRegistrationState.Offline, is SipRegistrationState.Error -> {
                "PulseSIP · Offline"
            }
        }

        val listTemplateBuilder = ListTemplate.Builder()
            .setTitle(statusText)
            .setHeaderAction(Action.APP_ICON)
            .setSingleList(listBuilder.build())

        // The green Unhold action repeats the held call row's tap action in the header strip.
        if (call != null && call.isOnHold) {
            listTemplateBuilder.setActionStrip(
                ActionStrip.Builder()
                    .addAction(
                        Action.Builder()
                            .setTitle("Unhold")
                            .setBackgroundColor(CarColor.GREEN)
                            .setOnClickListener {
                                sipEngine?.setHoldState(false)
                            }
                            .build()
                    )
                    .build()
            )
        }

        return listTemplateBuilder.build()
    }

    /**
     * Holds the four combined values in one object so collectLatest can destructure them through
     * the data class's componentN functions.
     */
    private data class Quad<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)
}
