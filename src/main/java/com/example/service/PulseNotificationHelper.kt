/*
 * Builds the app's notifications on three channels: a silent, ongoing standby notice, missed-call
 * alerts with an optional call-back button, and feature alerts that can open a settings section.
 * Each builder or poster first calls its matching ensure method, so the channel exists on API 26+
 * before a notification names it. Taps open MainActivity, with extras naming the tab or section to
 * show, and buttons send broadcasts to CallActionReceiver using fixed action strings. The standby
 * notification is returned for the caller to post, while missed-call and feature alerts are posted
 * here through NotificationManager. The object keeps no state; notification IDs and request codes
 * come from these constants plus the time, a URI hash or the alert key.
 */
package com.example.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.example.MainActivity
import com.example.R

object PulseNotificationHelper {
    /**
     * Once a channel exists on a device, creating it again with the same ID does not reapply
     * importance, sound or vibration, so changing those settings below only takes effect under a
     * new channel ID.
     */
    const val CHANNEL_STANDBY_ID = "pulsesip_logged_in_standby_v2"
    const val CHANNEL_MISSED_ID = "pulsesip_missed_call_channel"
    const val CHANNEL_FEATURE_ALERTS_ID = "pulsesip_feature_alerts_v1"
    /**
     * Missed-call IDs fall in 4100..4189, and feature alerts with non-negative keys fall in
     * 4200..4249. This keeps them from colliding with each other or with the fixed standby ID.
     */
    const val STANDBY_NOTIFICATION_ID = 4001
    const val MISSED_NOTIFICATION_BASE_ID = 4100
    const val FEATURE_ALERT_NOTIFICATION_BASE_ID = 4200
    /**
     * Tapping a notification sends this extra to MainActivity; this object uses the values
     * "call_logs" and "settings".
     */
    const val EXTRA_INITIAL_TAB = "extra_initial_tab"
    const val EXTRA_SETTINGS_SECTION = "extra_settings_section"

    /**
     * Below API 26 there are no channels and this does nothing. Calling it again is harmless,
     * because an existing channel is left as it is.
     */
    fun ensureStandbyChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                CHANNEL_STANDBY_ID,
                context.getString(R.string.notification_channel_standby_name),
                NotificationManager.IMPORTANCE_DEFAULT // Default importance; sound, vibration and lights are off
            ).apply {
                description = context.getString(R.string.notification_channel_standby_desc)
                setShowBadge(false)
                // Passing null for the sound makes the channel silent, matching the silent standby
                // notification built below.
                setSound(null, null)
                enableVibration(false)
                enableLights(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            mgr.createNotificationChannel(channel)
        }
    }

    fun ensureFeatureAlertsChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                CHANNEL_FEATURE_ALERTS_ID,
                context.getString(R.string.notification_channel_alerts_name),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = context.getString(R.string.notification_channel_alerts_desc)
                setShowBadge(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            mgr.createNotificationChannel(channel)
        }
    }

    fun ensureMissedChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                CHANNEL_MISSED_ID,
                context.getString(R.string.notification_channel_missed_name),
                NotificationManager.IMPORTANCE_HIGH // High urgency
            ).apply {
                description = context.getString(R.string.notification_channel_missed_desc)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            mgr.createNotificationChannel(channel)
        }
    }

    fun buildStandbyNotification(
        context: Context,
        statusText: String
    ): Notification {
        ensureStandbyChannel(context)

        val appIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request codes 100, 101 and 102 keep the three PendingIntents of this notification
        // separate. FLAG_IMMUTABLE is required on API 31 and above.
        val appPendingIntent = PendingIntent.getActivity(
            context, 100, appIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Logout SIP Action
        val logoutIntent = Intent(context, CallActionReceiver::class.java).apply {
            action = "com.example.action.LOGOUT_SIP"
        }
        val logoutPendingIntent = PendingIntent.getBroadcast(
            context, 101, logoutIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Repost Standby Action to make it undismissable
        val repostIntent = Intent(context, CallActionReceiver::class.java).apply {
            action = "com.example.action.REPOST_STANDBY"
        }
        val repostPendingIntent = PendingIntent.getBroadcast(
            context, 102, repostIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // setOnlyAlertOnce lets the caller rebuild this with a new statusText without the update
        // alerting the user again.
        val builder = NotificationCompat.Builder(context, CHANNEL_STANDBY_ID)
            .setSmallIcon(R.drawable.ic_stat_pulsesip)
            .setContentTitle("${context.getString(R.string.app_name)} · Always-On Standby")
            .setContentText(statusText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(statusText))
            .setOngoing(true)
            .setAutoCancel(false)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(appPendingIntent)
            .setDeleteIntent(repostPendingIntent) // Automatically re-post if swiped
            .addAction(
                R.drawable.ic_stat_pulsesip,
                context.getString(R.string.action_disconnect_sip),
                logoutPendingIntent
            )

        // setOngoing already sets FLAG_ONGOING_EVENT. FLAG_NO_CLEAR is added after build() so that
        // a clear-all action does not remove the notice.
        val notification = builder.build()
        // Mark the notification as ongoing and non-clearable
        notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR
        return notification
    }

    fun postMissedCallNotification(
        context: Context,
        callerName: String,
        callerNumber: String,
        remoteUri: String = callerNumber,
        isPro: Boolean = true
    ) {
        ensureMissedChannel(context)
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Masking to 15 bits and taking mod 90 keeps the ID in 4100..4189; for example, a masked
        // time of 32767 gives 7, so the ID is 4107. Two calls with the same remainder share an ID,
        // and the newer notification replaces the older one.
        val notifId = MISSED_NOTIFICATION_BASE_ID + (System.currentTimeMillis() and 0x7FFF).mod(90)

        // Opening application
        val openAppIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_INITIAL_TAB, "call_logs")
        }
        // Every missed-call notification shares request code 301 and the same extras, so they all
        // resolve to one PendingIntent.
        val appPendingIntent = PendingIntent.getActivity(
            context, 300 + 1, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Callback action intent
        val resolvedRemoteUri = remoteUri.ifBlank { callerNumber }.trim()
        // A blank remoteUri falls back to callerNumber before trimming. If the result is still
        // blank, this intent is built but no call-back button is added.
        val callbackIntent = Intent(context, CallActionReceiver::class.java).apply {
            action = "com.example.action.CALL_BACK"
            putExtra("extra_callback_uri", resolvedRemoteUri)
            putExtra("extra_callback_name", callerName)
            // Setting identifier needs API 29 or higher.
            identifier = resolvedRemoteUri
        }
        // Extras do not count toward PendingIntent identity, so the identifier keeps different URIs
        // apart; the same URI maps to one PendingIntent, and FLAG_UPDATE_CURRENT gives it the
        // newest extras.
        val callbackPendingIntent = PendingIntent.getBroadcast(
            context, 320 + (resolvedRemoteUri.hashCode() and 0x7FFFFFFF).mod(50), callbackIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Alice and 1001 give "Alice (1001)". When the number is blank or equals the name, only
        // the name shows; a blank name shows the number alone, and if both are blank the fallback
        // text is used.
        val callerLabel = if (callerName.isNotBlank() && callerNumber.isNotBlank() && callerNumber != callerName) "$callerName ($callerNumber)" else callerName.ifBlank { callerNumber.ifBlank { "Unknown SIP Caller" } }

        // The title text is fixed, while the caller label is built from the name and number. On
        // API 26+ the HIGH channel importance decides how the notification alerts, and setPriority
        // only affects older versions.
        val builder = NotificationCompat.Builder(context, CHANNEL_MISSED_ID)
            .setSmallIcon(R.drawable.ic_stat_missed_call)
            .setContentTitle("Missed VoIP Call")
            .setContentText(callerLabel)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setPriority(if (isPro) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(appPendingIntent)

        if (resolvedRemoteUri.isNotBlank()) {
            builder.addAction(
                R.drawable.ic_stat_pulsesip,
                context.getString(R.string.action_callback),
                callbackPendingIntent
            )
        }

        mgr.notify(notifId, builder.build())
    }

    fun postFeatureAlertNotification(
        context: Context,
        title: String,
        message: String,
        alertKey: Int = 1,
        openSettingsSection: String? = null,
        includeUpgradeAction: Boolean = false
    ) {
        ensureFeatureAlertsChannel(context)
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Kotlin's % keeps the sign of alertKey. A key of 7 gives ID 4207, a key of 57 also gives
        // 4207 and so replaces it, and a key of -3 gives 4197.
        val notifId = FEATURE_ALERT_NOTIFICATION_BASE_ID + alertKey % 50
        // The request code is not reduced like the ID. Keys 7 and 57 therefore get separate
        // PendingIntents (407 and 457), while reposting the same key reuses its PendingIntent with
        // the newest extras.
        val requestCode = 400 + alertKey

        val openAppIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // The settings tab and section are only requested when a section name is given.
            // Otherwise MainActivity gets no tab extra.
            if (!openSettingsSection.isNullOrBlank()) {
                putExtra(EXTRA_INITIAL_TAB, "settings")
                putExtra(EXTRA_SETTINGS_SECTION, openSettingsSection)
            }
        }
        val openPendingIntent = PendingIntent.getActivity(
            context,
            requestCode,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_FEATURE_ALERTS_ID)
            .setSmallIcon(R.drawable.ic_stat_feature_alert)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(openPendingIntent)

        if (includeUpgradeAction) {
            val upgradeIntent = Intent(context, CallActionReceiver::class.java).apply {
                action = "com.example.action.UPGRADE_PRO"
            }
            // Fixed request code 490 with no extras, so every upgrade button, whatever its
            // alertKey, shares one PendingIntent.
            val upgradePendingIntent = PendingIntent.getBroadcast(
                context,
                490,
                upgradeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.addAction(
                R.drawable.ic_stat_feature_alert,
                context.getString(R.string.action_upgrade_pro),
                upgradePendingIntent
            )
        }

        // Posting under an ID that is already shown replaces the earlier alert.
        mgr.notify(notifId, builder.build())
    }
}
