package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.repository.CallLogsRepository
import com.example.data.repository.ProvisioningRepository
import com.example.domain.model.SipCredentials
import com.example.domain.model.VaultVerificationResult
import com.example.entitlement.EntitlementManager
import com.example.entitlement.ProFeature
import com.example.security.AppSettingsPreferences
import com.example.security.MultiAccountVaultStore
import com.example.sip.SipEngine
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PulseSipViewModel(application: Application) : AndroidViewModel(application) {

    val appDatabase = DatabaseProvider.getDatabase(application)
    val callLogsRepo = CallLogsRepository(
        context = application,
        entitlementChecker = EntitlementStateChecker(application)
    )

    private val provisioningRepo = ProvisioningRepository(
        context = application,
        provisioningApi = ProvisioningApi(),
        vaultStore = EncryptedSharedPreferencesVault(application),
        contactDao = appDatabase.contactDao()
    )

    val appSettingsPrefs = AppSettingsPreferences(application)
    val entitlementManager = EntitlementManager(application, appSettingsPrefs)
    val sipEngine = SipEngine(application, provisioningRepo, callLogsRepo)
    private val multiAccountStore = MultiAccountVaultStore(application)

    val isPro: StateFlow<Boolean> = entitlementManager.isProState

    private val _isProvisioning = MutableStateFlow(false)

    private val _vaultVerification = MutableStateFlow<VaultVerificationResult?>(null)

    private val _snackbarEvents = MutableSharedFlow<String>()

    /**
     * Entitlement is checked before anything is saved or registered. That way a downgraded
     * transport and port are stored, and the engine learns the tier, before connectAndRegister
     * runs.
     */
    private suspend fun applyEntitlementAndRegister(creds: SipCredentials, sourceLabel: String) {
        val syncRes = entitlementManager.verifyAndRefreshEntitlement(creds.sipDomain, creds.sipUsername)
        val effectiveTransport = EntitlementManager.effectiveTransportForTier(creds.transport, syncRes.isPro)
        // The port is worked out from the original port and both transports, so it can change only
        // when the transport does.
        val effectivePort = EntitlementManager.effectivePortForDowngrade(creds.port, creds.transport, effectiveTransport)
        // Persist the downgraded transport/port when the current tier does not allow the stored one
        val creds2 = if (effectiveTransport != creds.transport || effectivePort != creds.port) {
            creds.copy(transport = effectiveTransport, port = effectivePort).also { updated ->
                provisioningRepo.saveManualCredentials(updated)
            }
        } else creds

        // Pro keeps every stored account. Free clears the store first, so the current account is
        // the only one left.
        if (syncRes.isPro) multiAccountStore.upsertAccount(creds2)
        else {
            multiAccountStore.clearAll()
            multiAccountStore.upsertAccount(creds2)
        }

        sipEngine.onEntitlementUpdated(syncRes.isPro)

        // The seat-limit message wins even when the transport was also switched. The branches are
        // checked in this order.
        val message = when {
            syncRes.seatLimitReached ->
                "All Pro seats in use — signed in on Free Tier (${creds2.transport.name})."
            effectiveTransport != creds.transport ->
                "$sourceLabel · TLS requires Pro; switched to ${creds2.transport.name}:${creds2.port}."
            else ->
                "$sourceLabel & AES-256 encrypted: ${creds2.maskedSummary()} (${if (syncRes.isPro) "Pro" else "Free"})"
        }
        _snackbarEvents.tryEmit(message)
        sipEngine.connectAndRegister(true, true)
    }

    fun switchActiveAccount(accountId: String) {
        // This gate reads the cached Pro state. Non-Pro users get the upgrade sheet and the stored
        // account is left alone.
        if (!isPro.value) {
            openUpgradeSheet(ProFeature.MULTI_ACCOUNT)
            return
        }
        // An unknown account id returns quietly, with no snackbar and no provisioning flag.
        val account = multiAccountStore.findAccount(accountId) ?: return
        viewModelScope.launch {
            _isProvisioning.value = true
            provisioningRepo.saveManualCredentials(account)
                .onSuccess {
                    // Entitlement is checked again for the switched-to domain and username,
                    // because the tier is resolved per account.
                    val syncRes = entitlementManager.verifyAndRefreshEntitlement(account.sipDomain, account.sipUsername)
                    sipEngine.onEntitlementUpdated(syncRes.isPro)
                    _snackbarEvents.tryEmit("Switched active SIP trunk to ${account.maskedSummary()}.")
                    sipEngine.connectAndRegister(true, true)
                }
                .onFailure { _snackbarEvents.tryEmit(it.localizedMessage ?: "Failed to switch SIP account") }
            // The flag is reset after both the success and the failure branch.
            _isProvisioning.value = false
        }
    }

    fun removeSavedAccount(accountId: String) {
        // Removing an account is not gated on Pro.
        multiAccountStore.removeAccount(accountId)
        _snackbarEvents.tryEmit("Removed SIP profile from multi-account vault.")
    }

    // Verify AES-256-GCM decryption integrity
    fun verifyVaultIntegrity() {
        viewModelScope.launch {
            provisioningRepo.verifyVaultIntegrity()
                .onSuccess {
                    _vaultVerification.value = it
                    _snackbarEvents.tryEmit("AES-256-GCM decryption integrity verified (${it.ivBytes}B IV).")
                }
                .onFailure {
                    // A failed check clears any earlier result, so an old verification is never
                    // shown after a failure.
                    _vaultVerification.value = null
                    _snackbarEvents.tryEmit(it.localizedMessage ?: "Vault verification failed")
                }
        }
    }

    fun wipeEncryptedVault() {
        viewModelScope.launch {
            // The standby service is stopped before the credentials and stored accounts are wiped.
            sipEngine.stopBackgroundStandbyService()
            provisioningRepo.wipeVault()
            multiAccountStore.clearAll()
            // Wiping also ends the authenticated session.
            appSettingsPrefs.setSessionAuthenticated(false)
            _vaultVerification.value = null
            _snackbarEvents.tryEmit("Encrypted SIP vault and Keystore key wiped.")
        }
    }

    fun deleteCallLog(id: String) {
        viewModelScope.launch { callLogsRepo.deleteCallLog(id) }
    }

    // Stores the contact in the local database
    private suspend fun persistContact(
        contactGroup: String,
        existingId: Long,
        name: String,
        sipUriOrExtension: String,
        department: String,
        isFavorite: Boolean,
        speedDialDigit: String
    ) {
        // A blank department is stored as a null title. A speed-dial string that does not parse as
        // an Int, including "", is stored as null.
        val contactEntity = phonebook.ContactEntity(
            id = existingId,
            directoryName = contactGroup,
            extension = sipUriOrExtension,
            name = name,
            title = if (department.isBlank()) null else department,
            isSaved = true,
            isFavorite = isFavorite,
            speedDial = speedDialDigit.toIntOrNull()
        )
        appDatabase.contactDao().insertContact(contactEntity)
    }

    fun saveContact(
        name: String,
        sipUriOrExtension: String,
        department: String,
        isFavorite: Boolean,
        contactGroup: String = "Personal",
        speedDialDigit: String = "",
        existingId: Long = 0L
    ) {
        // Validation runs before any coroutine starts, so an invalid contact never reaches the
        // database.
        if (name.isBlank() || sipUriOrExtension.isBlank()) {
            _snackbarEvents.tryEmit("Contact name and extension/SIP URI are required.")
            return
        }
        viewModelScope.launch {
            persistContact(
                contactGroup = contactGroup,
                existingId = existingId,
                name = name,
                sipUriOrExtension = sipUriOrExtension,
                department = department,
                isFavorite = isFavorite,
                speedDialDigit = speedDialDigit
            )
        }
    }

}
