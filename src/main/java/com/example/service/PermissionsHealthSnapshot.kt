/*
 * Captures the current permission and battery states in one value and scores them. optimalCount
 * counts how many of eight checks pass, and allOptimal is true when all eight pass.
 * missingRuntimePermissions is carried along but is not part of the score.
 */
package com.example.service

data class PermissionsHealthSnapshot(
    val recordAudioGranted: Boolean,
    val postNotificationsGranted: Boolean,
    val bluetoothConnectGranted: Boolean,
    val fullScreenIntentGranted: Boolean,
    val batteryPosture: BatterySurvivalPosture,
    val dndPolicyGranted: Boolean,
    val contactsGranted: Boolean,
    val cameraGranted: Boolean,
    val missingRuntimePermissions: List<String>,
) {
    /**
     * Must match the eight entries in optimalCount; adding a check means changing both.
     */
    val totalCount: Int = 8

    val batteryUnrestricted: Boolean
        get() = batteryPosture == BatterySurvivalPosture.UNRESTRICTED

    /**
     * Any posture other than RESTRICTED passes here, which is looser than batteryUnrestricted.
     */
    val backgroundUsageAllowed: Boolean
        get() = batteryPosture != BatterySurvivalPosture.RESTRICTED

    /**
     * Example: everything granted but posture RESTRICTED gives 7, so allOptimal is false.
     */
    val optimalCount: Int
        get() = listOf(
            recordAudioGranted,
            postNotificationsGranted,
            bluetoothConnectGranted,
            fullScreenIntentGranted,
            batteryUnrestricted,
            dndPolicyGranted,
            contactsGranted,
            cameraGranted,
        ).count { it }

    val allOptimal: Boolean
        get() = optimalCount == totalCount
}
