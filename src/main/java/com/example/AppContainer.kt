/*
 * Creates one instance of each app-wide service and wires them together by hand, passing
 * dependencies as constructor arguments. Every property is built eagerly, in declaration order,
 * when the container is constructed. So each initializer may use only properties declared above
 * it; one declared lower would still be null at that point. The application context is handed on
 * rather than the given one, so long-lived services keep no shorter-lived context such as an
 * Activity alive.
 */
package com.example

import android.content.Context
import com.example.data.local.PulseSipDatabase
import com.example.data.remote.DynamicBackendClient
import com.example.data.repository.CallLogsRepository
import com.example.data.repository.CallRecordingsRepository
import com.example.data.repository.ProvisioningRepository
import com.example.diagnostics.DiagnosticLogger
import com.example.entitlement.EntitlementManager
import com.example.security.AppSettingsPreferences
import com.example.security.ContactCryptoVault
import com.example.security.MultiAccountVaultStore
import com.example.security.RingtonePreferences
import com.example.security.SipCredentialVault
import com.example.service.AppLifecycleTracker
import com.example.service.BatteryPowerMonitor
import com.example.service.CallIntelligenceMonitor
import com.example.service.VibrationHapticsManager
import com.example.sip.SipEngine
import com.example.telecom.VoipTelecomController

class AppContainer(context: Context) {
    private val appContext = context.applicationContext

    val diagnosticLogger: DiagnosticLogger = DiagnosticLogger()
    val lifecycleTracker: AppLifecycleTracker = AppLifecycleTracker()
    /**
     * This same vault object is handed to both provisioningRepository and sipEngine.
     */
    val vault: SipCredentialVault = SipCredentialVault(appContext)
    val multiAccountStore: MultiAccountVaultStore = MultiAccountVaultStore(appContext)
    val contactCryptoVault: ContactCryptoVault = ContactCryptoVault()
    val ringtonePreferences: RingtonePreferences = RingtonePreferences(appContext)
    val appSettingsPreferences: AppSettingsPreferences = AppSettingsPreferences(appContext)
    /**
     * The database comes from a factory call rather than a constructor, and its DAOs feed the two
     * repositories below.
     */
    val database: PulseSipDatabase = PulseSipDatabase.getInstance(appContext)
    val backendClient: DynamicBackendClient = DynamicBackendClient()
    val provisioningRepository: ProvisioningRepository = ProvisioningRepository(
        vault = vault,
        backendClient = backendClient
    )
    /**
     * Must stay below database and contactCryptoVault, because it reads both while the container
     * initializes.
     */
    val callLogsRepository: CallLogsRepository = CallLogsRepository(
        callLogDao = database.callLogDao(),
        contactDao = database.contactDao(),
        contactCryptoVault = contactCryptoVault
    )
    val callRecordingsRepository: CallRecordingsRepository = CallRecordingsRepository(
        dao = database.callRecordingDao()
    )
    val batteryPowerMonitor: BatteryPowerMonitor = BatteryPowerMonitor(appContext)
    val callIntelligenceMonitor: CallIntelligenceMonitor = CallIntelligenceMonitor(appContext)
    val vibrationHapticsManager: VibrationHapticsManager = VibrationHapticsManager(appContext)

    val entitlementManager: EntitlementManager = EntitlementManager(appContext)

    /**
     * Gets the same diagnosticLogger instance as sipEngine, so both write to one logger.
     */
    val telecomController: VoipTelecomController = VoipTelecomController(
        context = appContext,
        logger = diagnosticLogger
    )

    /**
     * Built last because it takes most of the services above. The foreground check is passed as a
     * lambda, so lifecycleTracker is queried on each call instead of once here.
     */
    val sipEngine: SipEngine = SipEngine(
        context = appContext,
        vault = vault,
        callLogsRepository = callLogsRepository,
        callRecordingsRepository = callRecordingsRepository,
        telecomController = telecomController,
        diagnosticLogger = diagnosticLogger,
        appSettingsPreferences = appSettingsPreferences,
        batteryPowerMonitor = batteryPowerMonitor,
        callIntelligenceMonitor = callIntelligenceMonitor,
        vibrationHapticsManager = vibrationHapticsManager,
        entitlementManager = entitlementManager,
        isAppInForeground = { lifecycleTracker.isInForegroundNow() }
    )
}
