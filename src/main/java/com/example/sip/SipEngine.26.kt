package com.example.sip

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.example.diagnostics.DiagnosticCategory
import com.example.diagnostics.DiagnosticLogger
import com.example.diagnostics.DiagnosticSnapshot
import com.example.domain.model.ActiveCallSession
import com.example.domain.model.CallLifecycleState
import com.example.domain.model.CallStateMachine
import com.example.domain.model.CallStatus
import com.example.domain.model.SipCredentials
import com.example.domain.model.SipTransport
import com.example.domain.model.VoicemailMwiState
import com.example.entitlement.EntitlementManager
import com.example.service.ActiveCallService
import java.net.DatagramSocket
import java.net.Socket
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SipEngine(
    private val context: Context,
    private val scope: CoroutineScope,
    val diagnosticLogger: DiagnosticLogger,
    private val entitlementManager: EntitlementManager
) {

    private val _voicemailMwiState = MutableStateFlow(VoicemailMwiState())

    private val callStateMachine = CallStateMachine(diagnosticLogger)

    private val _activeCall = MutableStateFlow<ActiveCallSession?>(null)

    internal var streamSocket: Socket? = null
    internal var udpSocket: DatagramSocket? = null

    internal var activeTransport: SipTransport = SipTransport.UDP
    internal lateinit var localIp: String
    internal var localPort: Int = 5060

    private lateinit var regCallId: String
    private var regCseq: Int = 1
    private lateinit var regFromTag: String

    internal var natMappedIp: String? = null
    internal var natMappedPort: Int? = null

    private var messageSummarySubscription: MessageSummarySubscription? = null
    private var pendingMessageSummaryCseq: Int? = null
    private var messageSummaryRefreshJob: Job? = null
    private var messageSummaryTimeoutJob: Job? = null
    private var messageSummaryExpiresSeconds: Int = 3600

    private fun startOrUpdateActiveCallService() {
        val serviceIntent = Intent(context, ActiveCallService::class.java)
        serviceIntent.action = "com.example.action.SYNC_CALL_STATE"
        // Any exception from starting the service is discarded, so a call-state update never
        // throws from here.
        runCatching {
            ContextCompat.startForegroundService(context, serviceIntent)
        }
    }

    private fun startMessageSummarySubscription(credentials: SipCredentials) {
        // Nothing is sent without Pro, without an open socket, or with a blank account URI.
        if (!entitlementManager.isPro.value) return
        if (udpSocket == null && streamSocket == null) return
        val requestTarget = credentials.sipUri()
        if (requestTarget.isBlank()) return
        var subscription = messageSummarySubscription
        // A fresh Call-ID and From tag are made only when there is no subscription or the account
        // URI has changed. Otherwise the existing dialog and its CSeq are reused.
        if (subscription == null || subscription.credentials.sipUri() != requestTarget) {
            subscription = MessageSummarySubscription(
                credentials = credentials,
                callId = "mwi-${UUID.randomUUID()}",
                fromTag = UUID.randomUUID().toString().replace("-", "").take(8),
                requestTarget = requestTarget,
                toHeader = "<$requestTarget>",
                routeSet = emptyList()
            )
            messageSummarySubscription = subscription
        }
        // A pending SUBSCRIBE or an active one stops a duplicate from being sent. The subscription
        // object above is still created or updated first.
        if (_voicemailMwiState.value.isSubscribed || pendingMessageSummaryCseq != null) return

        _voicemailMwiState.value = _voicemailMwiState.value.copy(
            statusText = "Subscribing to PBX voicemail status"
        )
        sendMessageSummarySubscribe(subscription, expiresSeconds = 3600)
    }

    private fun sendMessageSummarySubscribe(
        subscription: MessageSummarySubscription,
        expiresSeconds: Int,
        authHeaderName: String? = null,
        authHeaderValue: String? = null
    ) {
        // A newer subscription object may have replaced this one, so an outdated refresh or retry
        // sends nothing. The Pro check is repeated here because refresh and retry calls skip the
        // check in startMessageSummarySubscription.
        if (messageSummarySubscription !== subscription || !entitlementManager.isPro.value) return
        messageSummaryTimeoutJob?.cancel()
        // Every SUBSCRIBE in the dialog gets the next CSeq, and that number becomes the one
        // response the handler will accept. The earlier timeout is cancelled first so it cannot
        // fire against the new request.
        subscription.cseq += 1
        val cseq = subscription.cseq
        pendingMessageSummaryCseq = cseq

        // The NAT-mapped address is advertised when known, and the local address otherwise.
        val advertisedIp = natMappedIp ?: localIp
        val advertisedPort = natMappedPort ?: localPort
        val message = SipMessageParser.buildMessageSummarySubscribe(
            requestTarget = subscription.requestTarget,
            domain = subscription.credentials.sipDomain,
            username = subscription.credentials.sipUsername,
            displayName = subscription.credentials.displayName,
            ip = localIp,
            port = localPort,
            externalIp = advertisedIp,
            externalPort = advertisedPort,
            transport = activeTransport.name,
            callId = subscription.callId,
            cseq = cseq,
            fromTag = subscription.fromTag,
            expiresSeconds = expiresSeconds,
            toHeader = subscription.toHeader,
            routeSet = subscription.routeSet,
            authHeaderName = authHeaderName,
            authHeaderValue = authHeaderValue
        )

        // Give up on this SUBSCRIBE if the PBX has not answered within 10 seconds.
        messageSummaryTimeoutJob = scope.launch {
            delay(10_000L)
            // The timeout acts only if no later request or response has replaced or cleared this
            // CSeq. Without this check, an old timer could mark a newer subscription as failed.
            if (messageSummarySubscription === subscription && pendingMessageSummaryCseq == cseq) {
                pendingMessageSummaryCseq = null
                _voicemailMwiState.value = _voicemailMwiState.value.copy(
                    isSubscribed = false,
                    statusText = "No response to PBX voicemail subscription"
                )
                diagnosticLogger.log(
                    DiagnosticCategory.ERROR,
                    "Voicemail MWI SUBSCRIBE timed out",
                    "target=${subscription.requestTarget}"
                )
            }
        }

        // A failed send cancels the timer and clears the pending CSeq. Otherwise
        // startMessageSummarySubscription would see a pending request and refuse to try again.
        if (!sendRawSip(message)) {
            messageSummaryTimeoutJob?.cancel()
            pendingMessageSummaryCseq = null
            _voicemailMwiState.value = _voicemailMwiState.value.copy(
                isSubscribed = false,
                statusText = "Voicemail subscription could not be sent"
            )
        }
    }

    private fun handleMessageSummarySubscribeResponse(msg: ParsedSipMessage, code: Int, cseqNumber: Int?) {
        val subscription = messageSummarySubscription ?: return
        // Only the response to the current pending CSeq in this dialog is handled. Retransmissions
        // and answers to superseded requests are dropped here.
        if (msg.callId != subscription.callId || cseqNumber == null || cseqNumber != pendingMessageSummaryCseq) return
        messageSummaryTimeoutJob?.cancel()

        when (code) {
            in 200..299 -> {
                // The 2xx fixes the dialog state. The To header, which may carry the remote tag,
                // and the Contact URI are used for later requests, and Record-Route is stored in
                // reverse order as the route set.
                msg.to.takeIf { it.isNotBlank() }?.let { subscription.toHeader = it }
                SipMessageParser.extractContactUri(msg.contact).takeIf { it.isNotBlank() }
                    ?.let { subscription.requestTarget = it }
                if (msg.recordRouteHeaders.isNotEmpty()) {
                    subscription.routeSet = msg.recordRouteHeaders.reversed()
                }
                subscription.authRetries = 0
                // A missing, unparseable, zero or negative Expires value falls back to 3600
                // seconds.
                messageSummaryExpiresSeconds = msg.header("Expires")?.trim()?.toIntOrNull()?.takeIf { it > 0 } ?: 3600
                pendingMessageSummaryCseq = null
                _voicemailMwiState.value = _voicemailMwiState.value.copy(
                    isSubscribed = true,
                    statusText = "Subscribed; waiting for PBX message status"
                )
                scheduleMessageSummaryRefresh(subscription)
            }
            401, 407 -> {
                // At most two authenticated retries are sent per cycle. A third challenge ends the
                // attempt. The counter resets on 2xx and on other failures.
                if (subscription.authRetries >= 2) {
                    pendingMessageSummaryCseq = null
                    _voicemailMwiState.value = _voicemailMwiState.value.copy(
                        isSubscribed = false,
                        statusText = "PBX rejected voicemail subscription authentication"
                    )
                    return
                }
                val challenge = SipMessageParser.parseDigestChallenge(msg)
                if (challenge == null) {
                    pendingMessageSummaryCseq = null
                    _voicemailMwiState.value = _voicemailMwiState.value.copy(
                        isSubscribed = false,
                        statusText = "PBX sent an invalid voicemail authentication challenge"
                    )
                    return
                }
                subscription.authRetries += 1
                val authHeader = SipMessageParser.buildDigestHeaderValue(
                    username = subscription.credentials.effectiveAuthId(),
                    password = subscription.credentials.sipPassword,
                    method = "SUBSCRIBE",
                    uri = subscription.requestTarget,
                    challenge = challenge
                )
                // The retry asks for the last granted expiry, or 3600 seconds if none has been
                // granted yet.
                sendMessageSummarySubscribe(
                    subscription = subscription,
                    expiresSeconds = messageSummaryExpiresSeconds,
                    authHeaderName = if (challenge.isProxy) "Proxy-Authorization" else "Authorization",
                    authHeaderValue = authHeader
                )
            }
            else -> {
                pendingMessageSummaryCseq = null
                subscription.authRetries = 0
                _voicemailMwiState.value = _voicemailMwiState.value.copy(
                    isSubscribed = false,
                    statusText = "PBX rejected voicemail monitoring (${code} ${msg.statusReason.orEmpty()})".trim()
                )
                diagnosticLogger.log(
                    DiagnosticCategory.ERROR,
                    "Voicemail MWI SUBSCRIBE rejected",
                    "SIP $code ${msg.statusReason.orEmpty()}"
                )
            }
        }
    }

    private fun scheduleMessageSummaryRefresh(subscription: MessageSummarySubscription) {
        messageSummaryRefreshJob?.cancel()
        // Refresh at 80% of the granted expiry, kept between 1 second and 40 minutes.
        val refreshDelayMs = (messageSummaryExpiresSeconds * 800L)
            .coerceAtMost(40 * 60_000L)
            .coerceAtLeast(1_000L)
        messageSummaryRefreshJob = scope.launch {
            delay(refreshDelayMs)
            // The refresh is skipped if the subscription was replaced, or if it ended because of a
            // NOTIFY, a timeout or a rejection while the timer was waiting.
            if (messageSummarySubscription === subscription && _voicemailMwiState.value.isSubscribed) {
                sendMessageSummarySubscribe(subscription, messageSummaryExpiresSeconds)
            }
        }
    }

    private fun handleMessageSummaryNotify(msg: ParsedSipMessage) {
        // Parameters after ';', such as an id, are ignored when matching the event package.
        val eventHeader = msg.header("Event")?.substringBefore(';')?.trim().orEmpty()
        if (!eventHeader.equals("message-summary", ignoreCase = true)) return
        val subscription = messageSummarySubscription
        // A NOTIFY with a blank Call-ID is never matched, even against an existing subscription.
        if (subscription == null || msg.callId.isBlank() || msg.callId != subscription.callId) {
            diagnosticLogger.log(
                DiagnosticCategory.SIP,
                "Ignored voicemail NOTIFY for unrelated dialog",
                msg.callId.take(12)
            )
            return
        }
        val summary = SipMessageParser.parseMessageSummary(msg.body)
        if (summary == null) {
            _voicemailMwiState.value = _voicemailMwiState.value.copy(
                statusText = "PBX sent an unreadable voicemail status"
            )
            diagnosticLogger.log(DiagnosticCategory.ERROR, "Invalid message-summary NOTIFY body")
            return
        }

        val statusText = when {
            // A positive new-message count takes precedence over the plain waiting flag.
            summary.newVoiceMessages > 0 -> "${summary.newVoiceMessages} new voicemail message(s)"
            summary.messagesWaiting -> "Voicemail is waiting"
            else -> "No new voicemail"
        }
        // The whole state is replaced by the NOTIFY contents. A missing Subscription-State header
        // counts as still subscribed, and only "terminated" ends the subscription.
        _voicemailMwiState.value = VoicemailMwiState(
            isSubscribed = msg.header("Subscription-State")
                ?.substringBefore(';')
                ?.equals("terminated", ignoreCase = true) != true,
            statusText = statusText,
            messagesWaiting = summary.messagesWaiting,
            newVoiceMessages = summary.newVoiceMessages,
            oldVoiceMessages = summary.oldVoiceMessages
        )
        // A terminated subscription must not be refreshed automatically.
        if (!_voicemailMwiState.value.isSubscribed) {
            messageSummaryRefreshJob?.cancel()
        }
        diagnosticLogger.log(
            DiagnosticCategory.SIP,
            "Voicemail MWI updated",
            "new=${summary.newVoiceMessages} old=${summary.oldVoiceMessages} waiting=${summary.messagesWaiting}"
        )
    }

    @Volatile
    private var lastRegSentAtMs: Long = 0L

    private fun sendRegisterPacket(
        credentials: SipCredentials,
        authHeaderName: String?,
        authHeaderValue: String?
    ) {
        // The send time is recorded before building the message, so it reflects the attempt even
        // if the send fails. @Volatile makes the value visible to other threads.
        lastRegSentAtMs = System.currentTimeMillis()
        val advertisedIp = natMappedIp ?: localIp
        val advertisedPort = natMappedPort ?: localPort
        val registerMessage = SipMessageParser.buildRegister(
            domain = credentials.sipDomain,
            username = credentials.sipUsername,
            displayName = credentials.displayName,
            ip = localIp,
            port = localPort,
            transport = activeTransport.name,
            callId = regCallId,
            cseq = regCseq++,
            fromTag = regFromTag,
            expiresSeconds = 300,
            authHeaderName = authHeaderName,
            authHeaderValue = authHeaderValue,
            externalIp = advertisedIp,
            externalPort = advertisedPort
        )
        sendRawSip(registerMessage)
    }

    private fun finalizeCallSnapshot(
        status: CallStatus,
        reason: String,
        snapshot: DiagnosticSnapshot
    ): DiagnosticSnapshot {
        return snapshot.copy(summary = "$status: $reason")
    }

    private fun keepEndingSession(endingSession: ActiveCallSession, session: ActiveCallSession): ActiveCallSession {
        return endingSession
    }

    private fun endedSession(reason: String, session: ActiveCallSession): ActiveCallSession {
        return session.copy(
            lifecycleState = CallLifecycleState.ENDED,
            endReason = reason
        )
    }

    private fun updateCallState(newState: CallLifecycleState) {
        // Without a current session there is nothing to update, and the service is not touched.
        callStateMachine.current().sessionOrNull ?: return
        val newSession = callStateMachine.updateSession {
            it.copy(lifecycleState = newState)
        }.sessionOrNull
        _activeCall.value = newSession
        startOrUpdateActiveCallService()
    }

}
