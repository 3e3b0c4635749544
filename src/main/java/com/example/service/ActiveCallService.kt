/*
 * Runs a foreground service for as long as the SIP engine reports a live call, and mirrors that
 * call into one call-style notification. onStartCommand stops at once on an explicit stop action
 * or when there is no live call. Otherwise it promotes the service using the cached call, takes a
 * one-hour partial wake lock and starts a coroutine that combines the active-call flow with the
 * app-foreground flow. Each emission re-promotes the service, starts or stops the ringtone
 * according to call state and reposts the notification. When the call is missing or ending, the
 * ringtone, wake lock and notification are released and the service stops itself; onDestroy
 * cancels the collector and resets the shared state.
 */
package com.example.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat

import com.example.MainActivity
import com.example.PulseSipApplication
import com.example.R
import com.example.domain.model.ActiveCallSession
import com.example.domain.model.AudioRoute
import com.example.domain.model.CallLifecycleState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

class ActiveCallService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The main dispatcher keeps flow collection, ringtone calls and notification posting on the
     * main thread. The SupervisorJob stops one failing child coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the only flow collector; each start command replaces it, so two collectors never post
     * notifications side by side.
     */
    private var observerJob: Job? = null
    /**
     * Set by startRingtone's coroutine and cleared by stopRingtone; a non-null playing value makes
     * startRingtone return early.
     */
    private var ringtone: Ringtone? = null
    private var wakeLock: PowerManager.WakeLock? = null

    /** Latched once the microphone FGS type has been allowed; cleared in onDestroy. */
    private var microphoneFgsActivated: Boolean = false

    override fun onCreate() {
        super.onCreate()
        // onCreate runs before the first onStartCommand, so both call channels exist before any
        // notification names them.
        ensureCallChannels()
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "PulseSIP:ActiveCallWakeLock"
        ).apply {
            // Every start command calls acquire again; without reference counting, one release in
            // releaseWakeLock still frees the lock.
            setReferenceCounted(false)
        }
    }

    /**
     * Runs for every start request and reads a snapshot of the engine's current call before
     * deciding to stop or go foreground.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val app = applicationContext as PulseSipApplication
        val container = app.container
        val sipEngine = container.sipEngine
        val currentCall = sipEngine.activeCall.value
        val action = intent?.action

        // Explicit stop or no live call: tear down instead of going foreground.
        if (action == ACTION_STOP_CALL_SERVICE ||
            currentCall == null ||
            currentCall.state == CallLifecycleState.ENDING ||
            currentCall.state == CallLifecycleState.ENDED
        ) {
            stopRingtone()
            releaseWakeLock()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            // START_NOT_STICKY keeps the system from recreating a killed service, so the service
            // only runs in answer to explicit start commands.
            return START_NOT_STICKY
        }

        // From here on there is a live call.
        // The service is promoted straight away from the cached value rather than waiting for the
        // first flow emission.
        promoteForeground(currentCall, app, container.lifecycleTracker.isInForegroundNow())

        // 60 × 60 × 1000 = 3,600,000 ms, which is one hour, so the lock expires even if teardown
        // never runs. runCatching swallows any failure from acquire.
        runCatching { wakeLock?.acquire(60 * 60 * 1000L) }

        // Cancelling the earlier collector first means repeated start commands leave exactly one
        // collector running.
        observerJob?.cancel()
        observerJob = scope.launch {
            // After both flows have emitted once, combine emits a new pair whenever either the
            // call or the app-foreground flag changes.
            combine(
                sipEngine.activeCall,
                container.lifecycleTracker.isForeground
            ) { call, isForeground -> call to isForeground }
                .collectLatest { (call, isForeground) ->
                    if (call == null ||
                        call.state == CallLifecycleState.ENDING ||
                        call.state == CallLifecycleState.ENDED
                    ) {
                        stopRingtone()
                        releaseWakeLock()
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                        // This exits only the current lambda run; stopSelf leads to onDestroy,
                        // which cancels the scope and with it the collector.
                        return@collectLatest
                    }

                    // Re-promoting on each emission lets the foreground service type change
                    // mid-call, for example gaining the microphone type when the app comes to the
                    // front after the call is answered.
                    promoteForeground(call, app, isForeground)

                    // Only INCOMING_RINGING plays the ringtone; every other live state, such as
                    // dialing, active or on hold, silences it.
                    when (call.state) {
                        CallLifecycleState.INCOMING_RINGING -> startRingtone()
                        else -> stopRingtone()
                    }

                    val notificationManager =
                        getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    // Posting under the same NOTIFICATION_ID replaces the foreground notification
                    // in place rather than adding a second one.
                    notificationManager.notify(NOTIFICATION_ID, buildCallNotification(call))
                }
        }

        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The collector is cancelled before cleanup so it cannot restart the ringtone or
        // re-promote after the resources are released.
        observerJob?.cancel()
        scope.cancel()
        stopRingtone()
        releaseWakeLock()
        microphoneFgsActivated = false
        super.onDestroy()
    }

    /**
     * Builds the current notification and calls startForeground. On Q and later it passes an
     * explicit type mask that always includes the phone-call type.
     */
    private fun promoteForeground(
        call: ActiveCallSession,
        app: PulseSipApplication,
        isForeground: Boolean
    ) {
        val notification = buildCallNotification(call)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            var type = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
            // Example: an outgoing DIALING call while the app is visible and RECORD_AUDIO is
            // granted sets the latch. If the app later moves to the background, isForeground is
            // false, yet the latch keeps the microphone bit in the mask. A ringing incoming call
            // never sets the latch.
            val mayKeepMic =
                call.state != CallLifecycleState.INCOMING_RINGING &&
                    isForeground &&
                    ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.RECORD_AUDIO
                    ) == PackageManager.PERMISSION_GRANTED
            if (mayKeepMic) {
                microphoneFgsActivated = true
            }
            // The microphone service type exists only from API 30 (R), hence the second version
            // check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && microphoneFgsActivated) {
                type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            }
            startForeground(NOTIFICATION_ID, notification, type)
        } else {
            // Below Q, startForeground has no type argument.
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Builds the notification from a single call snapshot; it is rebuilt on every emission, so the
     * labels, actions and chronometer follow the current state.
     */
    private fun buildCallNotification(call: ActiveCallSession): Notification {
        val fullScreenIntent = Intent(this, MainActivity::class.java).apply {
            flags =
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra(EXTRA_FROM_CALL_NOTIFICATION, true)
        }
        // Request codes 200 to 205 are all different, so these pending intents stay separate
        // instead of replacing one another. FLAG_UPDATE_CURRENT refreshes the extras when the same
        // code is reused.
        val contentPendingIntent = PendingIntent.getActivity(
            this,
            200,
            fullScreenIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Example: a PAI name "Desk" with number "100" gives "Desk · 100". With no PAI name, a
        // display name of "100" and a number of "100", the second branch is skipped and the label
        // is just "100".
        val displayLabel = if (!call.paiDisplayName.isNullOrBlank() && call.remoteNumber.isNotBlank()) {
            "${call.paiDisplayName} · ${call.remoteNumber}"
        } else if (call.remoteNumber.isNotBlank() && call.remoteNumber != call.remoteDisplayName) {
            "${call.remoteDisplayName} · ${call.remoteNumber}"
        } else {
            call.remoteDisplayName
        }
        val caller = Person.Builder()
            .setName(displayLabel)
            .setImportant(true)
            .build()

        // Decline and hang-up are broadcasts to CallActionReceiver and are told apart by action
        // string.
        val declineIntent = Intent(this, CallActionReceiver::class.java).apply {
            action = "com.example.action.CALL_DECLINE"
        }
        val declinePendingIntent = PendingIntent.getBroadcast(
            this,
            201,
            declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Answer opens MainActivity with an extra rather than sending a broadcast.
        val answerIntent = Intent(this, MainActivity::class.java).apply {
            flags =
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("extra_answer_incoming_call", true)
        }
        val answerPendingIntent = PendingIntent.getActivity(
            this,
            202,
            answerIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val hangupIntent = Intent(this, CallActionReceiver::class.java).apply {
            action = "com.example.action.CALL_HANGUP"
        }
        val hangupPendingIntent = PendingIntent.getBroadcast(
            this,
            203,
            hangupIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val isIncomingRinging = call.state == CallLifecycleState.INCOMING_RINGING
        // The incoming channel is created with high importance and the ongoing channel is silent,
        // so only ringing uses the loud channel.
        val channelId = if (isIncomingRinging) {
            CHANNEL_INCOMING_ID
        } else {
            CHANNEL_ONGOING_ID
        }
        val app = applicationContext as? PulseSipApplication
        val entitlementManager = app?.container?.entitlementManager
        // isPro is false whenever the application, container or manager is unavailable, or the
        // flag is not true.
        val isPro = entitlementManager?.isPro?.value == true

        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_stat_pulsesip)
            .setContentIntent(contentPendingIntent)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        if (isIncomingRinging) {
            // The full-screen launch is only attached for Pro users.
            builder
                .setPriority(if (isPro) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_DEFAULT)
                .setContentTitle("Incoming VoIP Call")
                .setContentText(displayLabel)
                .apply {
                    if (isPro) {
                        // The full-screen intent reuses the content intent, so it opens the same
                        // MainActivity launch carrying EXTRA_FROM_CALL_NOTIFICATION.
                        setFullScreenIntent(contentPendingIntent, true)
                    }
                }
                .setStyle(
                    NotificationCompat.CallStyle.forIncomingCall(
                        caller,
                        declinePendingIntent,
                        answerPendingIntent
                    )
                )
        } else {
            // Mute and hold intents are built only for calls that are not ringing.
            val muteIntent = Intent(this, CallActionReceiver::class.java).apply {
                action = "com.example.action.CALL_MUTE"
            }
            val mutePendingIntent = PendingIntent.getBroadcast(
                this,
                204,
                muteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val holdIntent = Intent(this, CallActionReceiver::class.java).apply {
                action = "com.example.action.CALL_HOLD"
            }
            val holdPendingIntent = PendingIntent.getBroadcast(
                this,
                205,
                holdIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // The first matching branch wins, so state checks come before the audio route. An
            // ON_HOLD call over Bluetooth still shows the hold text. An active Bluetooth call with
            // no device name and codec "opus" shows "Bluetooth (Hands-Free) · opus".
            val contentText = when {
                call.state == CallLifecycleState.DIALING -> "Dialing via PBX..."
                call.state == CallLifecycleState.RINGING_OUTBOUND -> "Ringing remote party..."
                call.state == CallLifecycleState.ON_HOLD -> "Call on hold · Tap Unhold or Hang Up"
                call.audioRoute == AudioRoute.BLUETOOTH -> "Bluetooth (${call.connectedBluetoothName ?: "Hands-Free"}) · ${call.codec}"
                else -> {
                    val codecLabel = if (call.isEncryptedMedia) "Encrypted VoIP" else "VoIP"
                    "$codecLabel · ${call.codec}"
                }
            }

            builder
                .setPriority(if (isPro) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
                .setContentText(contentText)
                .setUsesChronometer(call.connectedAtEpochMs != null)
                .apply {
                    call.connectedAtEpochMs?.let { setWhen(it) }
                }
                .setStyle(
                    NotificationCompat.CallStyle.forOngoingCall(
                        caller,
                        hangupPendingIntent
                    )
                )
                .addAction(
                    R.drawable.ic_stat_pulsesip,
                    getString(if (call.isMuted) R.string.action_unmute else R.string.action_mute),
                    mutePendingIntent
                )
                .apply {
                    // Hold is offered only in ACTIVE or ON_HOLD, and its label follows isOnHold.
                    if (call.state == CallLifecycleState.ACTIVE || call.state == CallLifecycleState.ON_HOLD) {
                        addAction(
                            R.drawable.ic_stat_pulsesip,
                            getString(if (call.isOnHold) R.string.action_unhold else R.string.action_hold),
                            holdPendingIntent
                        )
                    }
                }
        }

        return builder.build()
    }

    private fun startRingtone() {
        // While a ringtone is already playing, repeated ringing emissions do not start a second
        // one.
        if (ringtone?.isPlaying == true) return
        scope.launch {
            // If reading the preference throws or returns null, the default system ringtone URI is
            // used instead.
            val customUri = runCatching {
                (applicationContext as? PulseSipApplication)?.container?.ringtonePreferences?.getRingtoneUri()
            }.getOrNull()

            val uri = customUri ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            runCatching {
                val r = RingtoneManager.getRingtone(applicationContext, uri)
                r?.let { ringtoneLoaded ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // Looping is available only from API 28. On older versions the ringtone
                        // plays once.
                        ringtoneLoaded.isLooping = true // Loop until stopped
                    }
                    ringtoneLoaded.audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                    ringtoneLoaded.play()
                }
                // The field is assigned even when getRingtone returned null, so a later
                // startRingtone tries loading again.
                ringtone = r
            }
        }
    }

    private fun stopRingtone() {
        runCatching {
            if (ringtone?.isPlaying == true) {
                ringtone?.stop()
            }
        }
        // The reference is cleared even if stop threw, so the next startRingtone always loads a
        // fresh Ringtone.
        ringtone = null
    }

    private fun releaseWakeLock() {
        runCatching {
            // Release happens only while the lock is held, and runCatching swallows errors. The
            // lock object is kept so a later start command can acquire it again.
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        }
    }

    private fun ensureCallChannels() {
        // Re-creating an existing channel only updates its name and description, so the
        // importance, sound and vibration set here take effect when the channel is first created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            val incomingChannel = NotificationChannel(
                CHANNEL_INCOMING_ID,
                getString(R.string.notification_channel_incoming_name),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = getString(R.string.notification_channel_incoming_desc)
                lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                enableVibration(true)
            }

            val ongoingChannel = NotificationChannel(
                CHANNEL_ONGOING_ID,
                getString(R.string.notification_channel_ongoing_name),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = getString(R.string.notification_channel_ongoing_desc)
                // The ongoing channel is muted so state updates make no sound. The ringing sound
                // comes from startRingtone, not from the channel.
                setSound(null, null)
                lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            }

            notificationManager.createNotificationChannel(incomingChannel)
            notificationManager.createNotificationChannel(ongoingChannel)
            PulseNotificationHelper.ensureMissedChannel(this)
        }
    }

    companion object {
        const val CHANNEL_INCOMING_ID = "pulsesip_incoming_call_channel"
        const val CHANNEL_ONGOING_ID = "pulsesip_ongoing_call_channel"
        const val CHANNEL_MISSED_ID = "pulsesip_missed_call_channel"
        const val NOTIFICATION_ID = 4002
        const val ACTION_STOP_CALL_SERVICE = "com.example.action.STOP_CALL_SERVICE"
        const val ACTION_SYNC_CALL_STATE = "com.example.action.SYNC_CALL_STATE"
        const val EXTRA_FROM_CALL_NOTIFICATION = "extra_from_call_notification"

        /** Delegates to [PulseNotificationHelper]. */
        fun postMissedCallNotification(
            context: Context,
            callerName: String,
            callerNumber: String,
            remoteUri: String = callerNumber,
            isPro: Boolean = true
        ) {
            PulseNotificationHelper.postMissedCallNotification(
                context,
                callerName,
                callerNumber,
                remoteUri,
                isPro
            )
        }
    }
}
