/*
 * Keeps entitlement state in one SharedPreferences file: device id, cached JWT with its SIP domain
 * and username, last sync time, public key PEM, reason text and plan metadata. The file is opened
 * lazily on first access as an EncryptedSharedPreferences keyed by an AES256-GCM master key, or as
 * a plain private file of the same name if that setup throws. Every accessor shares that one
 * instance, so the choice holds for the object's lifetime. Writes use apply, except the device
 * UUID, which commits. Missing values read back as null, empty string, zero or a default reason.
 */
package com.example.entitlement

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

/**
 * Encrypted persistence for entitlement state, kept apart from the app settings preferences.
 * Falls back to plain private prefs when the encrypted store cannot be created.
 */
class EntitlementStorage(context: Context) {

    private val appContext = context.applicationContext

    /**
     * Lazy, so key and file setup runs on the first call of any method rather than in the
     * constructor. Catching Throwable means errors as well as exceptions lead to the fallback.
     */
    private val prefs: SharedPreferences by lazy {
        try {
            val masterKey = MasterKey.Builder(appContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            EncryptedSharedPreferences.create(
                appContext,
                PREFS_FILE,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (_: Throwable) {
            // Same file name as the encrypted store, but values written here are stored
            // unencrypted.
            appContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        }
    }

    /**
     * Synchronized so that two concurrent first callers cannot each generate and save a different
     * UUID.
     */
    @Synchronized
    fun getOrCreateDeviceUuid(): String {
        var id = prefs.getString(KEY_DEVICE_UUID, null)
        // A blank stored value counts as missing and is replaced.
        if (id.isNullOrBlank()) {
            id = UUID.randomUUID().toString()
            // commit rather than apply, so the new id is written before it is returned.
            prefs.edit().putString(KEY_DEVICE_UUID, id).commit()
        }
        return id
    }

    fun getCachedJwt(): String? = prefs.getString(KEY_CACHED_JWT, null)

    /**
     * Domain and username are trimmed; the JWT is stored as given. All three go through one editor
     * and are applied together.
     */
    fun saveVerifiedJwt(jwt: String, domain: String, username: String) {
        prefs.edit()
            .putString(KEY_CACHED_JWT, jwt)
            .putString(KEY_CACHED_DOMAIN, domain.trim())
            .putString(KEY_CACHED_USERNAME, username.trim())
            .apply()
    }

    /**
     * Only the token is removed; the cached domain and username stay.
     */
    fun clearCachedJwt() {
        prefs.edit().remove(KEY_CACHED_JWT).apply()
    }

    /**
     * orEmpty turns the nullable result of getString into a non-null String.
     */
    fun getCachedDomain(): String = prefs.getString(KEY_CACHED_DOMAIN, "").orEmpty()

    fun getCachedUsername(): String = prefs.getString(KEY_CACHED_USERNAME, "").orEmpty()

    /**
     * 0 is returned when no sync has been recorded.
     */
    fun getLastSyncEpochMs(): Long = prefs.getLong(KEY_LAST_SYNC_MS, 0L)

    fun setLastSyncEpochMs(epochMs: Long) {
        prefs.edit().putLong(KEY_LAST_SYNC_MS, epochMs).apply()
    }

    fun getCachedPublicKeyPem(): String? = prefs.getString(KEY_CACHED_PUBLIC_KEY_PEM, null)

    fun saveCachedPublicKeyPem(pem: String) {
        prefs.edit().putString(KEY_CACHED_PUBLIC_KEY_PEM, pem.trim()).apply()
    }

    fun getLastEntitlementReason(): String =
        prefs.getString(KEY_ENTITLEMENT_REASON, "Free Tier \u00b7 PCMA/PCMU \u00b7 UDP/TCP").orEmpty()

    fun setLastEntitlementReason(reason: String) {
        prefs.edit().putString(KEY_ENTITLEMENT_REASON, reason).apply()
    }

    /** Store plan metadata from server. Null (or non-positive expiry) values clear the field. */
    fun saveAccountMetadata(
        planName: String?,
        renewalOrExpiryEpochSec: Long?,
        renewalDateRaw: String?,
        seatsUsed: Int?,
        seatsLimit: Int?,
    ) {
        val editor = prefs.edit()
        if (planName != null) editor.putString(KEY_PLAN_NAME, planName) else editor.remove(KEY_PLAN_NAME)
        // Example: an expiry of 0 or -5 removes the key, so getExpEpochSec then returns null.
        if (renewalOrExpiryEpochSec != null && renewalOrExpiryEpochSec > 0) editor.putLong(
            KEY_EXP_EPOCH_SEC,
            renewalOrExpiryEpochSec,
        ) else editor.remove(KEY_EXP_EPOCH_SEC)
        if (renewalDateRaw != null) editor.putString(KEY_RENEWAL_RAW, renewalDateRaw) else editor.remove(KEY_RENEWAL_RAW)
        if (seatsUsed != null) editor.putInt(KEY_SEATS_USED, seatsUsed) else editor.remove(KEY_SEATS_USED)
        if (seatsLimit != null) editor.putInt(KEY_SEATS_LIMIT, seatsLimit) else editor.remove(KEY_SEATS_LIMIT)
        // Every field is set or removed in this one editor, so stale values from an earlier call
        // never survive.
        editor.apply()
    }

    fun clearAccountMetadata() {
        prefs.edit()
            .remove(KEY_PLAN_NAME)
            .remove(KEY_EXP_EPOCH_SEC)
            .remove(KEY_RENEWAL_RAW)
            .remove(KEY_SEATS_USED)
            .remove(KEY_SEATS_LIMIT)
            .apply()
    }

    fun getPlanName(): String? = prefs.getString(KEY_PLAN_NAME, null)

    fun getExpEpochSec(): Long? {
        val v = prefs.getLong(KEY_EXP_EPOCH_SEC, 0L)
        // A missing key and a stored 0 both come back as null.
        return if (v > 0L) v else null
    }

    fun getRenewalDateRaw(): String? = prefs.getString(KEY_RENEWAL_RAW, null)

    /**
     * contains separates a stored 0 from an absent key; the 0 default is never returned for a
     * missing entry.
     */
    fun getSeatsUsed(): Int? = if (prefs.contains(KEY_SEATS_USED)) prefs.getInt(KEY_SEATS_USED, 0) else null

    fun getSeatsLimit(): Int? = if (prefs.contains(KEY_SEATS_LIMIT)) prefs.getInt(KEY_SEATS_LIMIT, 0) else null

    companion object {
        private const val PREFS_FILE = "pulsesip_entitlement_encrypted_prefs"
        private const val KEY_DEVICE_UUID = "device_uuid"
        private const val KEY_CACHED_JWT = "cached_pro_jwt"
        private const val KEY_CACHED_DOMAIN = "cached_sip_domain"
        private const val KEY_CACHED_USERNAME = "cached_sip_username"
        private const val KEY_LAST_SYNC_MS = "last_entitlement_sync_ms"
        private const val KEY_CACHED_PUBLIC_KEY_PEM = "cached_public_key_pem"
        private const val KEY_ENTITLEMENT_REASON = "entitlement_reason"
        private const val KEY_PLAN_NAME = "entitlement_plan_name"
        private const val KEY_EXP_EPOCH_SEC = "entitlement_exp_epoch_sec"
        private const val KEY_RENEWAL_RAW = "entitlement_renewal_raw"
        private const val KEY_SEATS_USED = "entitlement_seats_used"
        private const val KEY_SEATS_LIMIT = "entitlement_seats_limit"
    }
}
