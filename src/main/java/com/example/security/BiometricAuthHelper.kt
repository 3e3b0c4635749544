/*
 * Gates access behind the AndroidX biometric prompt, accepting strong or weak biometrics or the
 * device PIN, pattern or password. authenticate first runs canAuthenticate with the same
 * authenticator mask and reports failure at once if nothing usable is enrolled. Otherwise it shows
 * a prompt whose callback runs on the main thread and sends success to onSuccess, and both errors
 * and rejected attempts to onFailure.
 */
package com.example.security

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object BiometricAuthHelper {

    /**
     * The same mask is used for the availability check and the prompt, so both agree on which
     * authenticators count. Because device credentials are allowed, no negative button text is
     * set.
     */
    private const val ALLOWED_AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_STRONG or
        BiometricManager.Authenticators.BIOMETRIC_WEAK or
        BiometricManager.Authenticators.DEVICE_CREDENTIAL

    fun canAuthenticate(context: Context): Boolean {
        val manager = BiometricManager.from(context)
        val canAuth = manager.canAuthenticate(ALLOWED_AUTHENTICATORS)
        // Any other status, such as no hardware or nothing enrolled, gives false.
        return canAuth == BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * Prompts the user for biometric / device-credential authentication (fingerprint, face, or PIN).
     */
    fun authenticate(
        activity: FragmentActivity,
        title: String = "Unlock PulseSIP",
        subtitle: String = "Verify your fingerprint, face, or device PIN to access dialer & SIP vault",
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        if (!canAuthenticate(activity)) {
            onFailure("Biometric or device credential lock is not configured on this device.")
            return
        }

        // The main executor delivers the callbacks on the UI thread, so the lambdas may touch
        // views.
        val executor = ContextCompat.getMainExecutor(activity)
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                onSuccess()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                onFailure(errString.toString())
            }

            // This fires on each rejected attempt while the prompt stays open, so onFailure can
            // run several times before a final success or error.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                onFailure("Biometric did not match. Try again.")
            }
        }

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(ALLOWED_AUTHENTICATORS)
            .build()

        val biometricPrompt = BiometricPrompt(activity, executor, callback)
        biometricPrompt.authenticate(promptInfo)
    }
}
