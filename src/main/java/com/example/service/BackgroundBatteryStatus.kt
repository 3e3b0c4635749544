/*
 * Reads the app's background restriction, battery optimization exemption and permission grants
 * from system services, and condenses them into a PermissionsHealthSnapshot.
 * evaluatePermissionsHealth queries the device, gating each check on the SDK level, and hands
 * plain booleans to computePermissionsHealth, which builds the list of missing runtime
 * permissions. getBatterySurvivalPosture ranks background restriction ahead of the battery
 * optimization exemption. computePermissionsHealth takes no Context, so it can be called with any
 * SDK level and any combination of grants.
 */
package com.example.service

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat

/**
 * Background & battery survival status snapshot evaluator.
 */

fun isAppBackgroundRestricted(context: Context): Boolean {
    // Background restriction cannot be queried below P, so older devices always report not
    // restricted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
    return am.isBackgroundRestricted
}

fun isBatteryUnrestricted(context: Context): Boolean {
    return getBatterySurvivalPosture(context) == BatterySurvivalPosture.UNRESTRICTED
}

fun getBatterySurvivalPosture(context: Context): BatterySurvivalPosture {
    // Restriction is checked first, so a restricted app reports RESTRICTED even if it is also
    // exempt from battery optimization.
    if (isAppBackgroundRestricted(context)) return BatterySurvivalPosture.RESTRICTED
    // Without a PowerManager the posture falls back to OPTIMIZED.
    val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return BatterySurvivalPosture.OPTIMIZED
    val appPkg = context.applicationContext?.packageName ?: context.packageName
    // If the exemption query throws, it counts as not exempt, giving OPTIMIZED.
    val ignored = runCatching { pm.isIgnoringBatteryOptimizations(appPkg) }.getOrDefault(false)
    return if (ignored) BatterySurvivalPosture.UNRESTRICTED else BatterySurvivalPosture.OPTIMIZED
}

/**
 * Only RECORD_AUDIO, POST_NOTIFICATIONS, BLUETOOTH_CONNECT, READ_CONTACTS and CAMERA can appear in
 * missingRuntimePermissions, in that order. Full-screen intent, DND access and battery posture are
 * copied into the snapshot but never added to the list. Example: sdkInt 31 with notifications
 * denied and everything else granted gives an empty list, because POST_NOTIFICATIONS is only
 * counted from TIRAMISU.
 */
fun computePermissionsHealth(
    recordAudioGranted: Boolean,
    postNotificationsGranted: Boolean,
    bluetoothConnectGranted: Boolean,
    fullScreenIntentGranted: Boolean,
    batteryPosture: BatterySurvivalPosture,
    dndPolicyGranted: Boolean,
    contactsGranted: Boolean,
    cameraGranted: Boolean,
    sdkInt: Int
): PermissionsHealthSnapshot {
    val missingRuntime = mutableListOf<String>()
    if (!recordAudioGranted) missingRuntime.add(Manifest.permission.RECORD_AUDIO)
    if (sdkInt >= Build.VERSION_CODES.TIRAMISU && !postNotificationsGranted) {
        missingRuntime.add(Manifest.permission.POST_NOTIFICATIONS)
    }
    if (sdkInt >= Build.VERSION_CODES.S && !bluetoothConnectGranted) {
        missingRuntime.add(Manifest.permission.BLUETOOTH_CONNECT)
    }
    if (!contactsGranted) {
        missingRuntime.add(Manifest.permission.READ_CONTACTS)
    }
    if (!cameraGranted) {
        missingRuntime.add(Manifest.permission.CAMERA)
    }

    return PermissionsHealthSnapshot(
        recordAudioGranted = recordAudioGranted,
        postNotificationsGranted = postNotificationsGranted,
        bluetoothConnectGranted = bluetoothConnectGranted,
        fullScreenIntentGranted = fullScreenIntentGranted,
        batteryPosture = batteryPosture,
        dndPolicyGranted = dndPolicyGranted,
        contactsGranted = contactsGranted,
        cameraGranted = cameraGranted,
        missingRuntimePermissions = missingRuntime
    )
}

fun evaluatePermissionsHealth(context: Context): PermissionsHealthSnapshot {
    val recordAudioGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    // Permissions that do not exist below their SDK level are reported as granted, so they never
    // show as missing on older devices.
    val postNotificationsGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    } else true
    val bluetoothConnectGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    } else true
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
    val fullScreenIntentGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // A missing NotificationManager counts as full-screen intent allowed.
        nm?.canUseFullScreenIntent() ?: true
    } else true
    val batteryPosture = getBatterySurvivalPosture(context)
    // A missing NotificationManager counts as no DND policy access.
    val dndPolicyGranted = nm != null && nm.isNotificationPolicyAccessGranted
    val contactsGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
    val cameraGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    return computePermissionsHealth(
        recordAudioGranted = recordAudioGranted,
        postNotificationsGranted = postNotificationsGranted,
        bluetoothConnectGranted = bluetoothConnectGranted,
        fullScreenIntentGranted = fullScreenIntentGranted,
        batteryPosture = batteryPosture,
        dndPolicyGranted = dndPolicyGranted,
        contactsGranted = contactsGranted,
        cameraGranted = cameraGranted,
        sdkInt = Build.VERSION.SDK_INT
    )
}
