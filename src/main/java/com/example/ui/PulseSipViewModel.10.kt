package com.example.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.ContactEntity
import com.example.data.repository.CallLogsRepository
import com.example.data.repository.ContactsImportHelper
import com.example.diagnostics.DiagnosticLogger
import com.example.domain.model.SipRegistrationState
import com.example.domain.model.VaultMetadata
import com.example.sip.SipEngine
import com.example.widget.QuickDialWidgetProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PulseSipViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Volatile so a write from one thread is visible to the next read on another.
     */
    @Volatile
    private var pendingContactsSyncAfterSettings = false

    private lateinit var callLogsRepo: CallLogsRepository
    private lateinit var sipEngine: SipEngine
    private lateinit var diagnosticLogger: DiagnosticLogger
    private lateinit var vaultMetadata: StateFlow<VaultMetadata>
    private lateinit var registrationState: StateFlow<SipRegistrationState>
    private lateinit var _snackbarEvents: MutableSharedFlow<String>

    private lateinit var _showContactsPermissionSettingsDialog: MutableStateFlow<Boolean>

    // ── CSV Contacts Import ──────────────────────────────────────────────────

    /**
     * Parses a CSV with Name and Number/SIP URI columns and stores the
     * contacts encrypted.
     */
    fun importContactsFromCsv(csvContent: String, defaultGroup: String) {
        viewModelScope.launch {
            // Parsing runs on Dispatchers.Default so a large CSV does not block the main thread.
            val parsedList = withContext(Dispatchers.Default) {
                parseContactsCsv(csvContent, defaultGroup)
            }

            // An empty parse ends here, so the repository and the widget are never touched.
            if (parsedList.isEmpty()) {
                // tryEmit never suspends, and its result is ignored, so a message the flow cannot
                // take right away is dropped.
                _snackbarEvents.tryEmit("No valid contacts found in CSV (expected Name,Number/SIP URI columns).")
                return@launch
            }

            // Insert in bulk via the repository
            val insertedCount = callLogsRepo.upsertContactsBulk(parsedList)
            // The widget is refreshed after each contact change so its list follows the stored
            // contacts.
            QuickDialWidgetProvider.notifyDataChanged(getApplication<Application>())
            _snackbarEvents.tryEmit("Imported & AES-256 encrypted $insertedCount contacts from CSV.")
        }
    }

    /**
     * Reads the device phonebook and stores the contacts whose number or SIP URI
     * is not yet known; if none are new, all read contacts are upserted.
     * When the contacts permission is denied, the settings dialog is shown.
     */
    fun syncMobileContacts(context: Context) {
        viewModelScope.launch {
            // The phonebook read runs on Dispatchers.IO because it goes through the contacts
            // provider.
            val readResult = withContext(Dispatchers.IO) {
                readDeviceContacts(context)
            }
            when (readResult) {
                ContactsImportHelper.DeviceContactsReadResult.PermissionDenied -> {
                    // The dialog flag stays true until a later read succeeds and clears it.
                    _showContactsPermissionSettingsDialog.value = true
                    _snackbarEvents.tryEmit(
                        "Contacts permission required to sync mobile phonebook."
                    )
                }
                is ContactsImportHelper.DeviceContactsReadResult.Error -> {
                    _snackbarEvents.tryEmit(readResult.message)
                }
                is ContactsImportHelper.DeviceContactsReadResult.Success -> {
                    _showContactsPermissionSettingsDialog.value = false
                    // A successful read settles any sync that was waiting on the settings screen,
                    // so the flag is cleared along with the dialog.
                    pendingContactsSyncAfterSettings = false
                    val deviceContacts = readResult.contacts
                    if (deviceContacts.isEmpty()) {
                        _snackbarEvents.tryEmit("Phonebook is empty — no contacts found to sync.")
                        return@launch
                    }
                    // Matching is case-insensitive on sipExtensionOrUri against the contacts
                    // currently loaded, so "Alice@Host" on the device matches a stored
                    // "alice@host". If every device contact is already known, the filter yields
                    // nothing and all read contacts are upserted again instead.
                    val existingSet = contacts.value.map { it.sipExtensionOrUri.lowercase() }.toSet()
                    val toInsert = deviceContacts.filter { it.sipExtensionOrUri.lowercase() !in existingSet }
                                                 .ifEmpty { deviceContacts }
                    val insertedCount = callLogsRepo.upsertContactsBulk(toInsert)
                    QuickDialWidgetProvider.notifyDataChanged(getApplication<Application>())
                    _snackbarEvents.tryEmit("Synced & encrypted $insertedCount mobile phonebook contacts.")
                }
            }
        }
    }

    /** Assigns a quick-dial slot to the contact. */
    fun assignSpeedDial(contact: ContactEntity, digit: String) {
        viewModelScope.launch {
            callLogsRepo.assignSpeedDial(contact.id, digit)
            _snackbarEvents.tryEmit("Assigned Speed Dial '$digit' to ${contact.displayName}.")
        }
    }

    fun clearSpeedDial(digit: String) {
        viewModelScope.launch {
            callLogsRepo.clearSpeedDial(digit)
            _snackbarEvents.tryEmit("Cleared Speed Dial slot '$digit'.")
        }
    }

    fun toggleFavoriteContact(contact: ContactEntity) {
        viewModelScope.launch {
            // The copy flips only isFavorite, and the other fields are written back as they were
            // in the passed contact.
            val updated = contact.copy(isFavorite = !contact.isFavorite)
            callLogsRepo.upsertContact(updated)
            QuickDialWidgetProvider.notifyDataChanged(getApplication<Application>())
        }
    }

    fun deleteContact(id: Long) {
        viewModelScope.launch {
            callLogsRepo.deleteContact(id)
            QuickDialWidgetProvider.notifyDataChanged(getApplication<Application>())
        }
    }

    fun runSelfDiagnosticCheck() {
        sipEngine.runSelfDiagnosticCheck()
    }

    fun clearDiagnostics() {
        diagnosticLogger.clear()
    }

    fun buildShareableDiagnosticReport(
        hasMicPerm: Boolean,
        hasNotifPerm: Boolean,
        hasBtPerm: Boolean
    ): String {
        val config = vaultMetadata.value
        val reg = registrationState.value
        // This when is an expression with no else branch, so every registration state needs a
        // branch here or the code will not compile.
        val regDump = when (reg) {
            is SipRegistrationState.Offline -> "Offline"
            is SipRegistrationState.Registering -> "Registering (${reg.targetUri})"
            is SipRegistrationState.Registered -> "Registered (${reg.transport.name}, RTT=${reg.roundTripMs}ms)"
            is SipRegistrationState.Error -> "Error (${reg.message})"
        }

        return diagnosticLogger.formatShareableReport(
            "1.1",
            config.maskedIdentity,
            config.transport.name,
            config.port,
            regDump,
            hasMicPerm,
            hasNotifPerm,
            hasBtPerm
        )
    }
}
