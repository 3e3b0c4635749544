package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.ContactEntity
import com.example.domain.model.AppFeatureSettings
import com.example.domain.model.AudioRoute
import com.example.entitlement.EntitlementManager
import com.example.entitlement.ProFeature
import com.example.security.AppSettingsPreferences
import com.example.security.MultiAccountVaultStore
import com.example.sip.SipEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PulseSipViewModel(application: Application) : AndroidViewModel(application) {
    internal lateinit var appSettingsPrefs: AppSettingsPreferences
    internal lateinit var sipEngine: SipEngine
    internal lateinit var entitlementManager: EntitlementManager
    private lateinit var multiAccountStore: MultiAccountVaultStore
    private lateinit var featureSettings: StateFlow<AppFeatureSettings>
    private lateinit var isPro: StateFlow<Boolean>
    private lateinit var contacts: StateFlow<List<ContactEntity>>
    private lateinit var _dialInput: MutableStateFlow<String>
    private lateinit var _upgradePromptFeature: MutableStateFlow<ProFeature?>
    private lateinit var _isConfirmingSubscription: MutableStateFlow<Boolean>
    internal lateinit var _snackbarEvents: MutableSharedFlow<String>

    private fun confirmSubscriptionWithServer(retryAttempts: Int, quietIfUnchanged: Boolean) {
        // A second call returns while a check is still running; the finally block clears the flag
        // even after an early return or an exception, so checks can start again.
        if (_isConfirmingSubscription.value) return
        viewModelScope.launch {
            _isConfirmingSubscription.value = true
            try {
            val wasPro = isPro().value
            val registrationCredentials = withContext(Dispatchers.IO) { readConfirmCredentials() }
            // Missing or incomplete credentials end the check before any server call. The hint
            // appears only when quietIfUnchanged is false.
            if (registrationCredentials == null || !registrationCredentials.isValidForRegistration()) {
                if (!quietIfUnchanged) {
                    _snackbarEvents.tryEmit("Sign in with SIP credentials first to verify subscription status.")
                }
                return@launch
            }

            var result = entitlementManager.verifyAndRefreshEntitlement(
                registrationCredentials.sipDomain,
                registrationCredentials.sipUsername
            )
            // The first call counts as an attempt, so retryAttempts is the total number of server
            // calls. With 3, the waits are 1500 ms and then 2500 ms. With 1 or less, exactly one
            // call is made.
            var attempts = 1
            // Retry with a short back-off until the server reports Pro or attempts run out
            while (!result.isPro && attempts < retryAttempts) {
                delay(if (attempts == 1) 1500L else 2500L)
                result = entitlementManager.verifyAndRefreshEntitlement(
                    registrationCredentials.sipDomain,
                    registrationCredentials.sipUsername
                )
                attempts++
            }
            // The engine is told the final result whether or not it is Pro.
            sipEngine.onEntitlementUpdated(result.isPro)
            if (result.isPro) {
                if (registrationCredentials.autoReconnectBackground) {
                    sipEngine.startBackgroundStandbyService()
                }
                // Credentials are saved to the account store only after the server confirms Pro.
                multiAccountStore.upsertAccount(registrationCredentials)
                // wasPro is read before any server call, so the prompt is cleared and the unlock
                // message is shown only on a change from non-Pro to Pro, even when
                // quietIfUnchanged is true.
                if (!wasPro) {
                    _upgradePromptFeature.value = null
                    _snackbarEvents.tryEmit("Subscription confirmed on server! PulseSIP Pro features unlocked.")
                } else if (!quietIfUnchanged) {
                    _snackbarEvents.tryEmit("Pro subscription confirmed: ${result.reason}")
                }
            } else if (!quietIfUnchanged) {
                _snackbarEvents.tryEmit("Subscription check: ${result.reason}")
            }
            } finally {
                _isConfirmingSubscription.value = false
            }
        }
    }

    fun markStartupPermissionsRequested() {
        viewModelScope.launch { appSettingsPrefs.setStartupPermissionsRequested(true) }
    }

    /**
     * Keypad entry also sends the digit as DTMF. setDialInput and backspace never send tones.
     */
    fun appendDialChar(c: Char) {
        _dialInput.value += c
        sipEngine.sendDtmf(c)
    }

    fun setDialInput(value: String) {
        _dialInput.value = value
    }

    fun backspaceDialInput() {
        if (_dialInput.value.isNotEmpty()) {
            _dialInput.value = _dialInput.value.dropLast(1)
        }
    }

    fun clearDialInput() {
        _dialInput.value = ""
    }

    /**
     * Surrounding whitespace is trimmed, and a blank destination shows a message instead of
     * placing a call.
     */
    fun placeCall(destination: String = _dialInput.value, displayName: String? = null) {
        val cleanDest = destination.trim()
        if (cleanDest.isEmpty()) {
            _snackbarEvents.tryEmit("Enter a phone number, extension, or SIP URI to call.")
            return
        }
        sipEngine.placeOutgoingCall(cleanDest, displayName)
    }

    fun dialVoicemail() {
        if (!isPro.value) {
            openUpgradeSheet(ProFeature.VOICEMAIL_ACCESS)
            return
        }
        val accessCode = featureSettings.value.voicemailAccessCode.trim()
        if (accessCode.isBlank()) {
            _snackbarEvents.tryEmit("Set your voicemail access code in Settings first.")
            return
        }
        // An access code with no placeholder is dialled as entered.
        if (!accessCode.contains("{extension}", ignoreCase = true) &&
            !accessCode.contains("<ext>", ignoreCase = true)
        ) {
            placeCall(accessCode, "Voicemail")
            return
        }

        viewModelScope.launch {
            // Credentials are read on the IO dispatcher, and placeCall runs after returning to the
            // coroutine's own context.
            val credentials = withContext(Dispatchers.IO) { readVoicemailCredentials() }
            if (credentials == null) {
                _snackbarEvents.tryEmit("Sign in to your SIP account before calling voicemail.")
                return@launch
            }
            // Both placeholders are replaced case-insensitively, so "*97{Extension}" with username
            // "1001" becomes "*971001".
            val destination = accessCode
                .replace("{extension}", credentials.sipUsername, ignoreCase = true)
                .replace("<ext>", credentials.sipUsername, ignoreCase = true)
            placeCall(destination, "Voicemail")
        }
    }

    fun placeSpeedDialCall(digit: Char): Boolean {
        // The first contact with a matching digit is dialled. False means no call was placed.
        val contact = contacts.value.firstOrNull { it.speedDialDigit == digit.toString() } ?: return false
        placeCall(contact.sipExtensionOrUri, contact.displayName)
        return true
    }

    fun answerIncomingCall() = sipEngine.answerIncomingCall()
    fun declineIncomingCall() = sipEngine.declineIncomingCall()
    fun answerWaitingCall() = sipEngine.answerWaitingCall()
    fun declineWaitingCall() = sipEngine.declineWaitingCall()
    fun swapCalls() = sipEngine.swapCalls()
    fun endActiveCall() = sipEngine.endActiveCall()
    fun dismissEndedCall() = sipEngine.dismissEndedCall()

    fun toggleMute() = sipEngine.toggleMute()
    fun toggleSpeaker() = sipEngine.toggleSpeaker()
    fun toggleBluetooth() = sipEngine.toggleBluetooth()
    fun toggleHold() = sipEngine.toggleHold()
    fun setHoldState(hold: Boolean) = sipEngine.setHoldState(hold)
    fun switchAudioRoute(route: AudioRoute) = sipEngine.switchAudioRoute(route)
    fun toggleInCallRecording() {
        // Without Pro, recording is not toggled and the upgrade sheet opens instead.
        if (!isPro.value) {
            openUpgradeSheet(ProFeature.CALL_RECORDING)
            return
        }
        sipEngine.toggleInCallRecording()
    }
    fun sendInCallDtmf(digit: Char) = sipEngine.sendDtmf(digit)
    fun selectOutputDevice(deviceId: Int) = sipEngine.selectOutputDevice(deviceId)
    fun selectMicDevice(deviceId: Int) = sipEngine.selectMicDevice(deviceId)
    fun refreshAudioDevices() = sipEngine.refreshAudioDevices()
}
