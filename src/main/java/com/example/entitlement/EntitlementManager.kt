/*
 * Tracks whether this device holds a Pro entitlement for a SIP account and publishes it, with the
 * reason text, seat banner, downgrade alert, domain preview and account summary, as state flows.
 * The init block restores Pro offline from a cached JWT. checkDomainEntitlement previews a domain
 * before sign-in. verifyAndRefreshEntitlement, run one at a time under syncMutex and gated by
 * syncIfForegroundWindowElapsed, asks the license server and verifies the returned JWT, fetching a
 * new public key once if the cached key fails. Results are written to EntitlementStorage and to
 * the flows through updateAccountSummary, and the companion helpers cut codecs, transports and
 * ports down to what the Free tier allows.
 */
package com.example.entitlement

import android.content.Context
import android.os.Build
import com.example.domain.model.AudioCodec
import com.example.domain.model.SipTransport
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The server call and the public key download are injected as suspend lambdas. By default they go
 * through EntitlementApiClient, and other lambdas can be passed in their place. Exceptions from
 * apiVerifier are caught and treated as "server unreachable", while publicKeyFetcher is called
 * directly.
 */
class EntitlementManager(
    context: Context,
    private val apiVerifier: suspend (VerifyDeviceRequest) -> VerifyDeviceResponse = { request ->
        EntitlementApiClient.service.verifyDevice(request)
    },
    private val publicKeyFetcher: suspend () -> String = { EntitlementApiClient.fetchPublicKeyPemText() }
) {
    // Declared first because the initializers of _entitlementReason and _accountSummary, and the
    // init block, all read from it, and Kotlin runs initializers in declaration order.
    val storage = EntitlementStorage(context)
    // Used only by verifyAndRefreshEntitlement, so two syncs never interleave their storage writes
    // and flow updates.
    private val syncMutex = Mutex()

    // Starts false on every construction and becomes true only after a JWT passes JwtVerifier,
    // either in init or in one of the sync paths.
    private val _isPro = MutableStateFlow(false)
    val isPro: StateFlow<Boolean> = _isPro.asStateFlow()

    // Seeded from the reason persisted by the last sync, so the UI shows it before any network
    // call; init may replace it at once.
    private val _entitlementReason = MutableStateFlow<String>(storage.getLastEntitlementReason())
    val entitlementReason: StateFlow<String> = _entitlementReason.asStateFlow()

    private val _seatLimitBanner = MutableStateFlow<String?>(null)
    val seatLimitBanner: StateFlow<String?> = _seatLimitBanner.asStateFlow()

    // Raised only when a sync ends non-Pro while the flag was Pro at the start of that sync; it
    // stays up until dismissProDowngradeAlert clears it.
    private val _proDowngradeAlertVisible = MutableStateFlow(false)
    val proDowngradeAlertVisible: StateFlow<Boolean> = _proDowngradeAlertVisible.asStateFlow()

    private val _domainPreview = MutableStateFlow(DomainEntitlementPreview())
    val domainPreview: StateFlow<DomainEntitlementPreview> = _domainPreview.asStateFlow()

    // Seeds the summary from persisted metadata but with isPro false and the label "Free", since
    // nothing has been verified yet.
    private val _accountSummary = MutableStateFlow(
        AccountEntitlementSummary(
            isPro = false,
            planLabel = "Free",
            lastKnownReason = storage.getLastEntitlementReason(),
            planName = storage.getPlanName(),
            expiryEpochSec = storage.getExpEpochSec(),
            renewalDateRaw = storage.getRenewalDateRaw(),
            seatsUsed = storage.getSeatsUsed(),
            seatsLimit = storage.getSeatsLimit(),
            lastSyncEpochMs = storage.getLastSyncEpochMs()
        )
    )
    val accountSummary: StateFlow<AccountEntitlementSummary> = _accountSummary.asStateFlow()

    // Seeds the state from the cached JWT, if one is stored for the cached account.
    init {
        // This block sits after every property declaration because updateAccountSummary writes
        // _accountSummary, which must already be initialized. The device UUID is created here if
        // missing, so later calls get the same value.
        val uuid = storage.getOrCreateDeviceUuid()
        val jwt = storage.getCachedJwt()
        val cachedDomain = storage.getCachedDomain()
        val cachedUsername = storage.getCachedUsername()
        // All three cached values must be present; otherwise the flows keep their defaults and the
        // cached JWT is left untouched.
        if (!jwt.isNullOrBlank() && !cachedDomain.isNullOrBlank() && !cachedUsername.isNullOrBlank()) {
            JwtVerifier
                .verifyProJwt(
                    jwt = jwt,
                    currentSipDomain = cachedDomain,
                    currentSipUsername = cachedUsername,
                    localDeviceUuid = uuid,
                    publicKeyPemOverride = storage.getCachedPublicKeyPem()
                )
                .onSuccess { claims ->
                    _isPro.value = true
                    // Unlike the sync paths, this reason is not saved with
                    // setLastEntitlementReason, so the persisted reason from the last sync
                    // survives.
                    _entitlementReason.value = "Pro Verified (Offline Cache)"
                    updateAccountSummary(
                        isPro = true,
                        reason = _entitlementReason.value,
                        planName = claims.plan ?: storage.getPlanName(),
                        expEpochSec = claims.exp,
                        renewalDate = claims.renewalDate ?: storage.getRenewalDateRaw(),
                        seatsUsed = storage.getSeatsUsed(),
                        seatsLimit = storage.getSeatsLimit()
                    )
                }
                .onFailure {
                    // A cached token that fails verification is deleted, so the next launch does
                    // not try it again. The account metadata is then overwritten with nulls
                    // through updateAccountSummary.
                    storage.clearCachedJwt()
                    _isPro.value = false
                    _entitlementReason.value = "Free Tier · PCMA/PCMU · UDP/TCP"
                    updateAccountSummary(
                        isPro = false,
                        reason = _entitlementReason.value,
                        planName = null,
                        expEpochSec = null,
                        renewalDate = null,
                        seatsUsed = null,
                        seatsLimit = null
                    )
                }
        }
    }

    fun getDeviceUuid(): String = storage.getOrCreateDeviceUuid()

    fun dismissSeatLimitBanner() {
        _seatLimitBanner.value = null
    }

    fun dismissProDowngradeAlert() {
        _proDowngradeAlertVisible.value = false
    }

    // Every feature is gated by the single Pro flag; the feature argument does not change the
    // result.
    fun isFeatureUnlocked(feature: ProFeature): Boolean {
        return _isPro.value
    }

    // Each call persists the metadata first and then rebuilds the summary. lastSyncEpochMs is read
    // back from storage, so it shows the time stamped by verifyAndRefreshEntitlement.
    private fun updateAccountSummary(
        isPro: Boolean,
        reason: String,
        planName: String?,
        expEpochSec: Long?,
        renewalDate: String?,
        seatsUsed: Int?,
        seatsLimit: Int?
    ) {
        storage.saveAccountMetadata(planName, expEpochSec, renewalDate, seatsUsed, seatsLimit)
        // planLabel examples: Pro with planName "Team" gives "Team"; Pro with a null or blank plan
        // gives "Pro"; any non-Pro state gives "Free" whatever the plan.
        _accountSummary.value = AccountEntitlementSummary(
            isPro = isPro,
            planLabel = if (isPro) planName.orEmpty().ifBlank { "Pro" } else "Free",
            lastKnownReason = reason,
            planName = planName,
            expiryEpochSec = expEpochSec,
            renewalDateRaw = renewalDate,
            seatsUsed = seatsUsed,
            seatsLimit = seatsLimit,
            lastSyncEpochMs = storage.getLastSyncEpochMs()
        )
    }

    /**
     * Looks up the entitlement of a SIP domain before registration.
     * The username is optional; without it the lookup uses a probe user and no JWT is verified.
     */
    suspend fun checkDomainEntitlement(
        sipDomain: String,
        sipUsername: String = ""
    ): DomainEntitlementPreview {
        val domain = normalizeDomainHost(sipDomain)
        // Input that cannot be a host, such as "abc" or "my pbx", clears the preview to just the
        // normalized text and makes no network call.
        if (!looksLikeCheckableDomain(domain)) {
            val empty = DomainEntitlementPreview(normalizedDomain = domain)
            _domainPreview.value = empty
            return empty
        }
        // Copying the current preview keeps its earlier isPro and seat fields visible while
        // checking is true; only the reason is blanked.
        val checkingPreview = _domainPreview.value.copy(
            normalizedDomain = domain,
            checking = true,
            entitlementReason = null
        )
        _domainPreview.value = checkingPreview

        val usernameTrimmed = sipUsername.trim().removePrefix("sip:").removePrefix("sips:")
        // usernameTrimmed, not this fallback, gates JWT verification below, so a lookup made
        // without a username never verifies or stores a JWT.
        val username = usernameTrimmed.ifBlank { "probe" }

        val uuid = storage.getOrCreateDeviceUuid()
        val model = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        // Any exception from the server call becomes null, which yields the "Unable to check"
        // preview and leaves _isPro and the reason flows unchanged.
        val response = runCatching {
            apiVerifier(
                VerifyDeviceRequest(
                    sipDomain = domain,
                    sipUsername = username,
                    deviceUuid = uuid,
                    deviceModel = model
                )
            )
        }.getOrNull()

        if (response == null) {
            val preview = DomainEntitlementPreview(
                normalizedDomain = domain,
                checking = false,
                isPro = null,
                entitlementReason = "Unable to check domain right now"
            )
            _domainPreview.value = preview
            return preview
        }

        // Normalizes the tier so that, for example, " PRO " compares equal to "pro"; a missing
        // tier becomes "" and counts as Free.
        val tier = response.tier?.trim()?.lowercase().orEmpty()
        // Takes the first non-null of reason, error and message. For example, reason null and
        // error "seat_limit_reached" sets seatLimitReached.
        val reason = response.reason ?: response.error ?: response.message ?: ""
        val seatLimitReached = reason.equals("seat_limit_reached", ignoreCase = true)
        val isPro = tier == "pro"
        var proVerified = false

        if (isPro && usernameTrimmed.isNotBlank() && !response.jwt.isNullOrBlank()) {
            var verified = JwtVerifier.verifyProJwt(
                jwt = response.jwt,
                currentSipDomain = domain,
                currentSipUsername = usernameTrimmed,
                localDeviceUuid = uuid,
                publicKeyPemOverride = storage.getCachedPublicKeyPem()
            )
            // A failure with the cached key triggers one download of the server key. The key is
            // stored and retried only if it is non-blank and parses as an RSA key.
            if (verified.isFailure) {
                val remoteJwksPem = publicKeyFetcher()
                if (remoteJwksPem.isNotBlank() && runCatching { JwtVerifier.parseRsaPublicKey(remoteJwksPem) }.isSuccess) {
                    storage.saveCachedPublicKeyPem(remoteJwksPem)
                    verified = JwtVerifier.verifyProJwt(
                        jwt = response.jwt,
                        currentSipDomain = domain,
                        currentSipUsername = usernameTrimmed,
                        localDeviceUuid = uuid,
                        publicKeyPemOverride = remoteJwksPem
                    )
                }
            }
            // Only a verified token is persisted, together with the domain and username that init
            // later needs to replay it offline.
            if (verified.isSuccess) {
                proVerified = true
                storage.saveVerifiedJwt(response.jwt, domain, usernameTrimmed)
                val proReason = "Pro Active ($usernameTrimmed@$domain)"
                updateAccountSummary(
                    isPro = true,
                    reason = proReason,
                    planName = response.plan ?: verified.getOrNull()?.plan,
                    expEpochSec = verified.getOrNull()?.exp,
                    renewalDate = response.renewalDate ?: response.expiresAt ?: verified.getOrNull()?.renewalDate,
                    seatsUsed = response.seatsUsed,
                    seatsLimit = response.seatsLimit
                )
            }
        }

        // A Pro tier whose token was not verified, for example a lookup without a username, leaves
        // _isPro unchanged, although the returned preview still reports isPro true.
        if (!isPro || proVerified) {
            _isPro.value = isPro
        }
        val entitlementReasonText = when {
            isPro -> "Pro Domain Active"
            // A Pro tier takes precedence, so the seat message appears only when the tier is not
            // Pro.
            seatLimitReached -> SEAT_LIMIT_MESSAGE
            else -> reason.ifBlank { "Free Tier Domain" }
        }
        _entitlementReason.value = entitlementReasonText
        _seatLimitBanner.value = if (seatLimitReached) SEAT_LIMIT_MESSAGE else null

        val preview = DomainEntitlementPreview(
            normalizedDomain = domain,
            checking = false,
            isPro = isPro,
            seatLimitReached = seatLimitReached,
            entitlementReason = entitlementReasonText,
            seatsUsed = response.seatsUsed,
            seatsLimit = response.seatsLimit
        )
        _domainPreview.value = preview
        return preview
    }

    /**
     * Verifies the device with the license server; falls back to the cached JWT when the server
     * cannot be reached.
     */
    suspend fun verifyAndRefreshEntitlement(
        sipDomain: String,
        sipUsername: String
    ): EntitlementSyncResult = syncMutex.withLock {
        val domain = normalizeDomainHost(sipDomain)
        val username = sipUsername.trim()
        // Blank input returns the current state without stamping the sync time or calling the
        // server.
        if (domain.isBlank() || username.isBlank()) {
            return EntitlementSyncResult(isPro = _isPro.value, reason = _entitlementReason.value)
        }

        // Captured before any change so that the downgrade alert fires only on a Pro-to-Free
        // transition within this call.
        val previousIsPro = _isPro.value
        val uuid = storage.getOrCreateDeviceUuid()
        val model = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        // Stamped before the request, so an unreachable server also restarts the foreground window
        // used by syncIfForegroundWindowElapsed.
        storage.setLastSyncEpochMs(System.currentTimeMillis())

        val response = runCatching {
            apiVerifier(
                VerifyDeviceRequest(
                    sipDomain = domain,
                    sipUsername = username,
                    deviceUuid = uuid,
                    deviceModel = model
                )
            )
        }.getOrNull()

        if (response == null) {
            val cachedJwt = storage.getCachedJwt()
            if (!cachedJwt.isNullOrBlank()) {
                // Offline path: the cached token is checked against the current domain, username
                // and device UUID; on success the stored plan and seat values fill any gaps in the
                // claims.
                val verified = JwtVerifier.verifyProJwt(
                    jwt = cachedJwt,
                    currentSipDomain = domain,
                    currentSipUsername = username,
                    localDeviceUuid = uuid,
                    publicKeyPemOverride = storage.getCachedPublicKeyPem()
                )
                if (verified.isSuccess) {
                    val claims = verified.getOrThrow()
                    _isPro.value = true
                    val reason = "Pro Active (Offline Cache)"
                    _entitlementReason.value = reason
                    updateAccountSummary(
                        isPro = true,
                        reason = reason,
                        planName = claims.plan ?: storage.getPlanName(),
                        expEpochSec = claims.exp,
                        renewalDate = claims.renewalDate ?: storage.getRenewalDateRaw(),
                        seatsUsed = storage.getSeatsUsed(),
                        seatsLimit = storage.getSeatsLimit()
                    )
                    return EntitlementSyncResult(true, reason)
                }
            }
            // Reached when there is no cached token or it fails; the device drops to Free and the
            // stored account metadata is nulled.
            storage.clearCachedJwt()
            _isPro.value = false
            val fallbackReason = "Free Tier (License server unreachable)"
            _entitlementReason.value = fallbackReason
            storage.setLastEntitlementReason(fallbackReason)
            updateAccountSummary(
                isPro = false,
                reason = fallbackReason,
                planName = null,
                expEpochSec = null,
                renewalDate = null,
                seatsUsed = null,
                seatsLimit = null
            )
            if (previousIsPro) {
                _proDowngradeAlertVisible.value = true
            }
            return EntitlementSyncResult(false, fallbackReason)
        }

        val tier = response.tier?.trim()?.lowercase().orEmpty()
        val reason = response.reason ?: response.error ?: response.message ?: ""
        val seatLimitReached = reason.equals("seat_limit_reached", ignoreCase = true)

        if (tier == "pro") {
            var verified = JwtVerifier.verifyProJwt(
                jwt = response.jwt,
                currentSipDomain = domain,
                currentSipUsername = username,
                localDeviceUuid = uuid,
                publicKeyPemOverride = storage.getCachedPublicKeyPem()
            )

            if (verified.isFailure) {
                // The key download is skipped when the response carries no token, so verification
                // simply stays failed.
                val remoteJwksPem = if (!response.jwt.isNullOrBlank()) publicKeyFetcher() else ""
                if (remoteJwksPem.isNotBlank() && runCatching { JwtVerifier.parseRsaPublicKey(remoteJwksPem) }.isSuccess) {
                    storage.saveCachedPublicKeyPem(remoteJwksPem)
                    verified = JwtVerifier.verifyProJwt(
                        jwt = response.jwt,
                        currentSipDomain = domain,
                        currentSipUsername = username,
                        localDeviceUuid = uuid,
                        publicKeyPemOverride = remoteJwksPem
                    )
                }
            }

            if (verified.isSuccess) {
                val claims = verified.getOrThrow()
                storage.saveVerifiedJwt(response.jwt!!, domain, username)
                _isPro.value = true
                // A successful Pro sync also clears any seat banner left by an earlier sync and
                // replaces the domain preview with a verified Pro entry.
                _seatLimitBanner.value = null
                val successReason = "PulseSIP Pro Active ($username@$domain)"
                _entitlementReason.value = successReason
                storage.setLastEntitlementReason(successReason)
                updateAccountSummary(
                    isPro = true,
                    reason = successReason,
                    planName = response.plan ?: claims.plan,
                    expEpochSec = claims.exp,
                    renewalDate = response.renewalDate ?: response.expiresAt ?: claims.renewalDate,
                    seatsUsed = response.seatsUsed,
                    seatsLimit = response.seatsLimit
                )
                _domainPreview.value = DomainEntitlementPreview(
                    normalizedDomain = domain,
                    checking = false,
                    isPro = true,
                    entitlementReason = "Pro Domain Active",
                    seatsUsed = response.seatsUsed,
                    seatsLimit = response.seatsLimit
                )
                return EntitlementSyncResult(true, successReason)
            }

            val verifyError = verified.exceptionOrNull()
            storage.clearCachedJwt()
            _isPro.value = false
            // The verifier's error message is embedded in the user-visible reason, for example
            // "Invalid Pro token (verification failed); using Free tier." when it has none.
            val rejectionReason = "Invalid Pro token (${verifyError?.localizedMessage ?: "verification failed"}); using Free tier."
            _entitlementReason.value = rejectionReason
            storage.setLastEntitlementReason(rejectionReason)
            // Seat counts from the server are kept in this case, while plan, expiry and renewal
            // are cleared.
            updateAccountSummary(
                isPro = false,
                reason = rejectionReason,
                planName = null,
                expEpochSec = null,
                renewalDate = null,
                seatsUsed = response.seatsUsed,
                seatsLimit = response.seatsLimit
            )
            if (previousIsPro) {
                _proDowngradeAlertVisible.value = true
            }
            return EntitlementSyncResult(false, rejectionReason)
        } else {
            // Any non-Pro tier clears the cached token, so a later offline start cannot restore
            // Pro for this account.
            storage.clearCachedJwt()
            _isPro.value = false
            // Shows the fixed seat message when the server reports seat_limit_reached. Otherwise
            // it shows the server reason, or the Free tier text when that reason is blank.
            val entitlementReason = if (seatLimitReached) {
                SEAT_LIMIT_MESSAGE
            } else {
                reason.ifBlank { "Free Tier · PCMA/PCMU · UDP/TCP" }
            }
            _seatLimitBanner.value = if (seatLimitReached) SEAT_LIMIT_MESSAGE else null
            _entitlementReason.value = entitlementReason
            storage.setLastEntitlementReason(entitlementReason)
            updateAccountSummary(
                isPro = false,
                reason = entitlementReason,
                planName = response.plan,
                expEpochSec = null,
                renewalDate = response.renewalDate ?: response.expiresAt,
                seatsUsed = response.seatsUsed,
                seatsLimit = response.seatsLimit
            )
            _domainPreview.value = DomainEntitlementPreview(
                normalizedDomain = domain,
                checking = false,
                isPro = false,
                seatLimitReached = seatLimitReached,
                entitlementReason = entitlementReason,
                seatsUsed = response.seatsUsed,
                seatsLimit = response.seatsLimit
            )
            if (previousIsPro) {
                _proDowngradeAlertVisible.value = true
            }
            return EntitlementSyncResult(false, entitlementReason, seatLimitReached = seatLimitReached)
        }
    }

    /**
     * Syncs when the foreground window has elapsed since the last sync or the user is not Pro;
     * otherwise returns null.
     */
    suspend fun syncIfForegroundWindowElapsed(
        sipDomain: String,
        sipUsername: String,
        windowMs: Long = FOUR_HOURS_MS
    ): EntitlementSyncResult? {
        val now = System.currentTimeMillis()
        // Syncs when the window has passed or the device is not Pro. Example: the last sync was 3
        // hours ago with the default 4-hour window; a Pro device gets null, while a Free device
        // still syncs.
        val shouldSync = (now - storage.getLastSyncEpochMs()) >= windowMs || !_isPro.value
        if (!shouldSync) return null
        return verifyAndRefreshEntitlement(sipDomain, sipUsername)
    }

    companion object {
        /**
         * 4 × 60 × 60 × 1000 = 14,400,000 ms.
         */
        const val FOUR_HOURS_MS = 4L * 60L * 60L * 1000L
        const val UPGRADE_URL = "https://vendor.example/upgrade"
        const val SEAT_LIMIT_MESSAGE = "All Pro seats for this domain are in use. Signed in on Free Tier."

        val FREE_CODECS: Set<AudioCodec> = setOf(AudioCodec.PCMU, AudioCodec.PCMA)
        val FREE_TRANSPORTS: Set<SipTransport> = setOf(SipTransport.UDP, SipTransport.TCP)

        /**
         * Example: "sip:PBX.Example.com:5060;transport=tcp" loses "sip:", then everything from
         * ";", then everything from ":", giving "pbx.example.com". Both prefixes are removed
         * before lowercasing, so only their lowercase forms are stripped.
         */
        fun normalizeDomainHost(raw: String): String {
            val trimmed = raw.trim()
                .removePrefix("sip:")
                .removePrefix("sips:")
                .substringBefore(";")
                .substringBefore(":")
                .trim()
                .lowercase()
            return trimmed
        }

        fun looksLikeCheckableDomain(host: String): Boolean {
            if (host.length < 4) return false
            if (host.contains(" ")) return false
            return host.contains('.') && host.substringAfterLast('.').length >= 2 ||
                host.matches(Regex("^(\\d{1,3}\\.){3}\\d{1,3}$"))
        }

        /**
         * Pro keeps the list as given, using AudioCodec.defaultSelection only when it is empty.
         * Free keeps only PCMU and PCMA in their original order, and falls back to PCMU then PCMA
         * when none remain.
         */
        fun filterCodecsForTier(codecs: List<AudioCodec>, isPro: Boolean): List<AudioCodec> {
            if (isPro) return codecs.ifEmpty { AudioCodec.defaultSelection }
            return codecs.filter { it in FREE_CODECS }.ifEmpty { listOf(AudioCodec.PCMU, AudioCodec.PCMA) }
        }

        fun effectiveTransportForTier(transport: SipTransport, isPro: Boolean): SipTransport {
            if (isPro) return transport
            // Free tier keeps UDP and TCP unchanged but turns TLS into TCP.
            return if (transport == SipTransport.TLS) SipTransport.TCP else transport
        }

        fun effectivePortForDowngrade(
            currentPort: Int,
            originalTransport: SipTransport,
            effectiveTransport: SipTransport
        ): Int {
            // 5061 and 5060 are the standard SIP ports for TLS and for UDP/TCP. Only the default
            // TLS port is moved when TLS is dropped; any custom port, such as 5062, is kept.
            if (originalTransport == SipTransport.TLS && effectiveTransport != SipTransport.TLS && currentPort == 5061) {
                return 5060
            }
            return currentPort
        }
    }
}
