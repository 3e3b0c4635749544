/*
 * Keeps every saved SIP account as one JSON array under a single preferences key, with a StateFlow
 * mirroring that list. The init block loads the stored list once. Each later change builds a new
 * list, rewrites the whole JSON string and then publishes the list to the flow. Accounts are
 * matched by a normalized username@domain id rather than by list position.
 */
package com.example.security

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.example.domain.model.SavedSipAccountSummary
import com.example.domain.model.SipCredentials
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.reflect.ParameterizedType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Stores multiple SIP account credentials in Jetpack [EncryptedSharedPreferences] (AES256 keys/values).
 * Falls back to plain private SharedPreferences if the encrypted store cannot be created.
 */
class MultiAccountVaultStore(context: Context) {

    private val appContext = context.applicationContext
    private val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
    private val listType: ParameterizedType = Types.newParameterizedType(
        List::class.java,
        SipCredentials::class.java
    )
    private val listAdapter: JsonAdapter<List<SipCredentials>> = moshi.adapter(listType)

    /**
     * The fallback file has a different name, so anything written while encryption worked is not
     * read back if creation later fails. Because init reads the list, this store is created during
     * construction.
     */
    private val prefs: SharedPreferences by lazy {
        runCatching {
            val key = MasterKey.Builder(appContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                appContext,
                PREFS_NAME,
                key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }.getOrElse {
            // Fallback to plain private preferences if Security Crypto fails.
            appContext.getSharedPreferences("pulsesip_multi_accounts_enc_fallback", Context.MODE_PRIVATE)
        }
    }

    private val _accounts = MutableStateFlow<List<SipCredentials>>(emptyList())
    val accountsFlow: StateFlow<List<SipCredentials>> = _accounts.asStateFlow()

    init {
        _accounts.value = loadStoredAccounts()
    }

    private fun loadStoredAccounts(): List<SipCredentials> {
        val json = prefs.getString(KEY_ACCOUNTS_JSON, null) ?: return emptyList()
        // Unparseable or null JSON gives an empty list, and the next persist overwrites the stored
        // string.
        return runCatching { listAdapter.fromJson(json).orEmpty() }.getOrDefault(emptyList())
    }

    private fun persistAccounts(list: List<SipCredentials>) {
        val json = listAdapter.toJson(list)
        // apply() writes to disk in the background, so the flow below is updated before the write
        // is known to have finished.
        prefs.edit().putString(KEY_ACCOUNTS_JSON, json).apply()
        _accounts.value = list
    }

    fun accountId(creds: SipCredentials): String =
        "${creds.sipUsername.trim().lowercase()}@${creds.sipDomain.trim().lowercase()}"

    fun upsertAccount(creds: SipCredentials) {
        // Credentials that fail registration checks are dropped without any error or flow update.
        if (!creds.isValidForRegistration()) return
        val id = accountId(creds)
        val current = _accounts.value.toMutableList()
        val idx = current.indexOfFirst { accountId(it) == id }
        // An existing account is replaced at its old index, keeping the list order, and a new one
        // is appended at the end.
        if (idx >= 0) current[idx] = creds else current.add(creds)
        persistAccounts(current)
    }

    /**
     * An unknown id still rewrites and republishes the unchanged list.
     */
    fun removeAccount(id: String) {
        val next = _accounts.value.filterNot { accountId(it) == id }
        persistAccounts(next)
    }

    fun findAccount(id: String): SipCredentials? =
        _accounts.value.firstOrNull { accountId(it) == id }

    fun toSummaries(activeSummary: String): List<SavedSipAccountSummary> =
        _accounts.value.map { creds ->
            SavedSipAccountSummary(
                id = accountId(creds),
                displayName = creds.displayName.ifBlank { creds.sipUsername },
                sipUsername = creds.sipUsername,
                sipDomain = creds.sipDomain,
                port = creds.port,
                transport = creds.transport,
                isActive = activeSummary.startsWith(accountId(creds), ignoreCase = true),
            )
        }

    fun clearAll() {
        // Clears every key in this preferences file, not only the accounts JSON.
        prefs.edit().clear().apply()
        _accounts.value = emptyList()
    }

    companion object {
        private const val PREFS_NAME = "pulsesip_multi_accounts_enc"
        private const val KEY_ACCOUNTS_JSON = "accounts_json"
    }
}
