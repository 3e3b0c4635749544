/*
 * Telecom calls the onCreate callbacks with a request whose extras carry the call id and display
 * name set by VoipTelecomController. Each successful callback builds a connection through
 * createManagedConnection, which stores it in the static activeConnections map by call id. The
 * controller later finds connections in that map to change their state. endedCallIds holds ids
 * that have already ended, so a creation callback that arrives late returns a canceled connection
 * instead. The failure callbacks mark the id as ended and drop it from the map.
 */
package com.example.telecom

import android.net.Uri
import android.os.Build
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import com.example.PulseSipApplication
import com.example.domain.model.AudioRoute
import java.util.concurrent.ConcurrentHashMap

class VoipConnectionService : ConnectionService() {

    companion object {
        /**
         * Registry keyed by call id and shared with VoipTelecomController. This service adds
         * entries on creation and removes them on failure, and the controller removes them on
         * disconnect.
         */
        val activeConnections = ConcurrentHashMap<String, VoipConnection>()
        /**
         * VoipTelecomController removes an id from this set when it reports that id again, so a
         * reused id is not canceled.
         */
        val endedCallIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection {
        // Missing extras fall back to the literal id "unknown".
        val callId = request?.extras?.getString(VoipTelecomController.EXTRA_CALL_ID) ?: "unknown"
        // A call that was disconnected before Telecom asked for its connection gets a canceled
        // connection and is not registered.
        if (callId in endedCallIds) {
            return Connection.createCanceledConnection()
        }
        val callerName = request?.extras?.getString(VoipTelecomController.EXTRA_CALLER_NAME) ?: "Incoming Call"
        val incomingConnection = createManagedConnection(callId, callerName, request?.address)
        incomingConnection.setRinging()
        return incomingConnection
    }

    override fun onCreateOutgoingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection {
        val callId = request?.extras?.getString(VoipTelecomController.EXTRA_CALL_ID) ?: "unknown"
        if (callId in endedCallIds) {
            return Connection.createCanceledConnection()
        }
        val calleeName = request?.extras?.getString(VoipTelecomController.EXTRA_CALLER_NAME) ?: "Outgoing Call"
        val app = applicationContext as? PulseSipApplication
        val outgoingConnection = createManagedConnection(callId, calleeName, request?.address)
        outgoingConnection.setDialing()
        // Without the application container the route counts as EARPIECE. Only a non-earpiece
        // route is pushed to the new connection at dial time.
        val desiredRoute = app?.container?.telecomController?.desiredAudioRoute ?: AudioRoute.EARPIECE
        if (desiredRoute != AudioRoute.EARPIECE) {
            outgoingConnection.syncDesiredRoute(desiredRoute)
        }
        return outgoingConnection
    }

    override fun onCreateOutgoingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ) {
        val callId = request?.extras?.getString(VoipTelecomController.EXTRA_CALL_ID)
        if (callId != null) {
            // The id is marked ended as well as removed, so a repeated creation request for it is
            // canceled.
            endedCallIds.add(callId)
            activeConnections.remove(callId)
        }
    }

    override fun onCreateIncomingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ) {
        val callId = request?.extras?.getString(VoipTelecomController.EXTRA_CALL_ID)
        if (callId != null) {
            endedCallIds.add(callId)
            activeConnections.remove(callId)
        }
    }

    private fun createManagedConnection(callId: String, displayName: String, address: Uri?): VoipConnection {
        val app = applicationContext as? PulseSipApplication
        val connection = VoipConnection(callId, app)

        // PROPERTY_SELF_MANAGED exists only from API 26, the same level at which the controller
        // makes the account self-managed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            connection.connectionProperties = Connection.PROPERTY_SELF_MANAGED
        }

        connection.connectionCapabilities =
            Connection.CAPABILITY_HOLD or Connection.CAPABILITY_SUPPORT_HOLD or Connection.CAPABILITY_MUTE
        connection.setCallerDisplayName(displayName, TelecomManager.PRESENTATION_ALLOWED)
        if (address != null) {
            connection.setAddress(address, TelecomManager.PRESENTATION_ALLOWED)
        }

        connection.setAudioModeIsVoip(true)

        // The connection is registered before it is returned to Telecom, so the controller can
        // look it up by id right away.
        activeConnections[callId] = connection
        return connection
    }
}
