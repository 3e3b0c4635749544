/*
 * Registers a self-managed PhoneAccount and reports incoming and outgoing calls to Telecom,
 * putting the call id and name in extras that VoipConnectionService reads back. After a call is
 * reported, it drives call state by looking connections up by id in the service's static
 * activeConnections map. desiredAudioRoute records the user's route choice and is applied when a
 * call goes active or is rerouted; it resets to EARPIECE once no connections remain. The report
 * methods clear the id from endedCallIds, while disconnectCall adds it, so late creation callbacks
 * for ended calls are canceled.
 */
package com.example.telecom

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import androidx.core.content.ContextCompat
import com.example.R
import com.example.diagnostics.DiagnosticCategory
import com.example.diagnostics.DiagnosticLogger
import com.example.domain.model.AudioRoute

/**
 * Account-level Telecom bridge. Never retains any Connection instance:
 * after placeCall/addNewIncomingCall, the Connection is owned by the OS and looked up
 * via the static VoipConnectionService registry.
 */
class VoipTelecomController(
    private val context: Context,
    private val logger: DiagnosticLogger? = null
) {
    private val telecomManager =
        context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager

    @Volatile
    var eventListener: TelecomCallEventListener? = null

    /**
     * Every registration uses this same component and fixed account id, so calls always target one
     * account.
     */
    private val phoneAccountHandle: PhoneAccountHandle by lazy {
        PhoneAccountHandle(
            ComponentName(context, VoipConnectionService::class.java),
            "pulsesip_pbx_account"
        )
    }

    /**
     * The user's desired audio route, re-applied to any Connection at state changes.
     * Strictly application state — never a live dialer Connection reference.
     */
    @Volatile
    var desiredAudioRoute: AudioRoute = AudioRoute.EARPIECE

    /**
     * Runs before each report. Failures are only logged, so the report still goes ahead.
     */
    fun ensurePhoneAccountRegistered() {
        try {
            val builder = PhoneAccount
                .builder(phoneAccountHandle, context.getString(R.string.telecom_account_label))
                .addSupportedUriScheme("sip")
                .addSupportedUriScheme("tel")
            // CAPABILITY_SELF_MANAGED is only set on API 26 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
            }
            telecomManager.registerPhoneAccount(builder.build())
        } catch (t: Throwable) {
            logger?.log(DiagnosticCategory.TELECOM, "PhoneAccount registration note", t.message ?: "failed")
        }
    }

    fun reportIncomingCall(callId: String, callerName: String, callerUri: String) {
        ensurePhoneAccountRegistered()
        // Clears any ended marker left by an earlier call with the same id; otherwise the service
        // would return a canceled connection.
        VoipConnectionService.endedCallIds.remove(callId)
        logger?.log(DiagnosticCategory.TELECOM, "Reporting incoming call to Telecom", "callId=$callId")
        try {
            val extras = Bundle().apply {
                putString(EXTRA_CALL_ID, callId)
                putString(EXTRA_CALLER_NAME, callerName)
                // The parsed caller URI becomes the request address, which the service copies onto
                // the connection.
                putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.parse(callerUri))
            }
            telecomManager.addNewIncomingCall(phoneAccountHandle, extras)
        } catch (t: Throwable) {
            logger?.log(DiagnosticCategory.TELECOM, "Telecom addNewIncomingCall failed", t.message ?: "error")
        }
    }

    fun reportOutgoingCall(callId: String, calleeName: String, calleeUri: String) {
        ensurePhoneAccountRegistered()
        VoipConnectionService.endedCallIds.remove(callId)
        logger?.log(DiagnosticCategory.TELECOM, "Reporting outgoing call to Telecom", "callId=$callId")
        val extras = Bundle().apply {
            putString(EXTRA_CALL_ID, callId)
            putString(EXTRA_CALLER_NAME, calleeName)
            // This is put before the copy below, so the nested bundle carries the account handle
            // along with the id and name.
            putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle)
            // Telecom hands the ConnectionService only these nested extras, so the call id goes there too.
            putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, Bundle(this))
        }
        // This is false below API 26 or when MANAGE_OWN_CALLS is not granted. In that case
        // placeCall is skipped, so no outgoing connection is created for the call.
        val hasManageOwnCalls = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.MANAGE_OWN_CALLS
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && hasManageOwnCalls) {
            try {
                // Telecom answers with onCreateOutgoingConnection or
                // onCreateOutgoingConnectionFailed in the service.
                telecomManager.placeCall(Uri.parse(calleeUri), extras)
            } catch (sec: SecurityException) {
                logger?.log(DiagnosticCategory.TELECOM, "Telecom placeCall permission error", sec.message ?: "denied")
            } catch (t: Throwable) {
                logger?.log(DiagnosticCategory.TELECOM, "Telecom placeCall note", t.message ?: "unregistered")
            }
        }
    }

    /**
     * Does nothing if no connection is registered for the id. Otherwise it re-applies the stored
     * route after going active.
     */
    fun setCallActive(callId: String) {
        val connection = VoipConnectionService.activeConnections[callId]
        if (connection != null) {
            connection.setActive()
            connection.syncDesiredRoute(desiredAudioRoute)
        }
    }

    fun setCallOnHold(callId: String, hold: Boolean) {
        val connection = VoipConnectionService.activeConnections[callId]
        if (connection != null) {
            // Resuming from hold uses setActive. Unlike setCallActive, this does not re-apply the
            // route.
            if (hold) connection.setOnHold() else connection.setActive()
        }
    }

    /**
     * Commands explicit routing on the live Telecom Connection.
     * Scoped callId updates only the corresponding connection. If callId is null,
     * applies to the first active connection found.
     */
    fun setAudioRoute(callId: String?, route: AudioRoute) {
        // The route is stored even when no connection is found, so later activation or an outgoing
        // call still applies it.
        desiredAudioRoute = route
        val connection = if (callId != null) {
            VoipConnectionService.activeConnections[callId]
        } else {
            // ConcurrentHashMap iteration order is not insertion order, so with several calls the
            // connection chosen here is not necessarily the oldest.
            VoipConnectionService.activeConnections.values.firstOrNull()
        }
        connection?.syncDesiredRoute(route)
    }

    /**
     * Clean disconnect tear-down hook.
     * Terminates scoped connection, and with sweepOrphans every remaining one.
     * If no connections remain after termination,
     * reverts the user intent route (desiredAudioRoute) back to EARPIECE default.
     */
    fun disconnectCall(callId: String, sweepOrphans: Boolean = false) {
        // The id is marked ended before removal, so a creation callback arriving after this
        // returns a canceled connection.
        VoipConnectionService.endedCallIds.add(callId)
        val connection = VoipConnectionService.activeConnections.remove(callId)
        connection?.terminateLocally()
        if (sweepOrphans) {
            // Keys are copied to a list before the loop removes entries from the map.
            val remainingKeys = VoipConnectionService.activeConnections.keys.toList()
            for (orphanId in remainingKeys) {
                VoipConnectionService.endedCallIds.add(orphanId)
                VoipConnectionService.activeConnections.remove(orphanId)?.terminateLocally()
            }
        }
        // The route resets only when the map is empty. For example, ending one of two calls keeps
        // SPEAKER for the remaining call.
        if (VoipConnectionService.activeConnections.isEmpty()) {
            desiredAudioRoute = AudioRoute.EARPIECE
        }
        logger?.log(
            DiagnosticCategory.TELECOM,
            "Telecom connection disconnected",
            "callId=$callId remaining=${VoipConnectionService.activeConnections.size}"
        )
    }

    fun hasActiveConnections(): Boolean = VoipConnectionService.activeConnections.isNotEmpty()

    companion object {
        // VoipConnectionService reads the extras back with these keys, so both sides must use the
        // same strings.
        const val EXTRA_CALL_ID = "extra_call_id"
        const val EXTRA_CALLER_NAME = "extra_caller_name"
    }
}
