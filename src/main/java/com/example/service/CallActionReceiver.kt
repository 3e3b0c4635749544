package com.example.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.example.PulseSipApplication
import com.example.entitlement.EntitlementManager

/**
 * Handles the actions of the call, missed-call, standby and feature-alert notifications. The engine
 * calls return at once (their work runs on the engine's scope), so no goAsync is needed.
 */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as? PulseSipApplication ?: return
        val sipEngine = app.container.sipEngine
        when (intent.action) {
            "com.example.action.CALL_DECLINE" -> sipEngine.declineIncomingCall()
            "com.example.action.CALL_HANGUP" -> sipEngine.endActiveCall()
            "com.example.action.CALL_MUTE" -> sipEngine.toggleMute()
            "com.example.action.CALL_HOLD" -> sipEngine.toggleHold()
            "com.example.action.LOGOUT_SIP" -> sipEngine.logOutSession()
            // The standby notification was swiped away: while standby runs, the service posts it
            // again.
            "com.example.action.REPOST_STANDBY" -> if (sipEngine.isStandbyServiceActive.value) {
                sipEngine.startBackgroundStandbyService(forceRefresh = true)
            }
            "com.example.action.CALL_BACK" -> {
                val uri = intent.getStringExtra("extra_callback_uri").orEmpty()
                if (uri.isNotBlank()) sipEngine.placeOutgoingCall(uri, intent.getStringExtra("extra_callback_name"))
            }
            "com.example.action.UPGRADE_PRO" -> runCatching {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(EntitlementManager.UPGRADE_URL))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }
}
