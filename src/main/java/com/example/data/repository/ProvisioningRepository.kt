/*
 * Turns SIP account details from three sources (a manual form, a remote provisioning endpoint, or
 * a pasted JSON bundle) into credentials and stores them through the vault. Each source path ends
 * by checking isValidForRegistration and then calling vault.saveAndEncrypt. Any exception thrown
 * along the way, including a failed require, comes back as a failed Result. The endpoint and
 * bundle paths run on the IO dispatcher and share mapProvisionResponse to fill gaps with
 * fallbacks. The remaining methods hand straight through to the vault.
 */
package com.example.data.repository

import com.example.data.remote.DynamicBackendClient
import com.example.data.remote.ProvisionRequest
import com.example.data.remote.ProvisionResponse
import com.example.domain.model.SipCredentials
import com.example.domain.model.SipTransport
import com.example.domain.model.VaultMetadata
import com.example.domain.model.VaultVerificationResult
import com.example.security.SipCredentialVault
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

class ProvisioningRepository(
    private val vault: SipCredentialVault,
    private val backendClient: DynamicBackendClient,
) {
    val vaultMetadataFlow: Flow<VaultMetadata?> = vault.vaultMetadataFlow

    /**
     * Validation runs before the save, so credentials that fail isValidForRegistration never reach
     * the vault.
     */
    suspend fun saveManualCredentials(credentials: SipCredentials): Result<VaultMetadata> =
        runCatching {
            require(credentials.isValidForRegistration()) {
                "SIP username, password, domain, and valid port (1-65535) are required."
            }
            vault.saveAndEncrypt(credentials)
        }

    suspend fun provisionFromApi(
        provisioningUrl: String,
        accountIdentifier: String,
        provisioningToken: String,
    ): Result<VaultMetadata> =
        withContext(Dispatchers.IO) {
            runCatching {
                val normalizedUrl = normalizeEndpointUrl(provisioningUrl)
                require(normalizedUrl.startsWith("http://") || normalizedUrl.startsWith("https://")) {
                    "Provisioning API URL must start with https:// or http://"
                }
                require(accountIdentifier.isNotBlank()) {
                    "Account email or extension identifier is required."
                }

                val headers = mutableMapOf(
                    "Accept" to "application/json",
                )
                // A blank token sends neither auth header. Otherwise the trimmed token goes in
                // both headers and the request body, so "  abc " becomes "Bearer abc".
                if (provisioningToken.isNotBlank()) {
                    headers["Authorization"] = "Bearer ${provisioningToken.trim()}"
                    headers["X-Provisioning-Token"] = provisioningToken.trim()
                }

                val response = backendClient.api.provisionAccount(
                    fullUrl = normalizedUrl,
                    headers = headers,
                    request = ProvisionRequest(
                        identifier = accountIdentifier.trim(),
                        token = provisioningToken.trim(),
                    ),
                )
                // A non-success status is thrown with its code and message, and runCatching turns
                // it into a failed Result.
                if (!response.isSuccessful) {
                    throw IllegalStateException("Provisioning failed (${response.code()}): ${response.message()}")
                }
                // A successful response with no body is treated as a failure too.
                val payload = response.body()
                    ?: throw IllegalStateException("Provisioning endpoint returned an empty body")

                // The normalized URL and trimmed token are stored with the credentials, so the
                // saved record keeps the endpoint they came from.
                val credentials = mapProvisionResponse(payload, normalizedUrl, provisioningToken.trim())
                require(credentials.isValidForRegistration()) {
                    "Provisioning response missing required SIP fields (username, password, domain)."
                }
                vault.saveAndEncrypt(credentials)
            }
        }

    suspend fun importFromJsonBundle(rawJson: String): Result<VaultMetadata> =
        withContext(Dispatchers.IO) {
            runCatching {
                val payload = backendClient.parseProvisionJson(rawJson)
                    ?: throw IllegalStateException("Could not parse JSON provisioning bundle.")
                // A bundle has no endpoint, so both provisioning fields are saved empty.
                val credentials = mapProvisionResponse(payload, provisioningUrl = "", provisioningToken = "")
                require(credentials.isValidForRegistration()) {
                    "JSON bundle must contain sip_username (or username/extension), sip_password, and sip_domain."
                }
                vault.saveAndEncrypt(credentials)
            }
        }

    /**
     * These last three methods delegate straight to the vault with no checks of their own.
     */
    suspend fun updateBackgroundAutoReconnect(enabled: Boolean) {
        vault.setBackgroundAutoReconnect(enabled)
    }

    suspend fun verifyVaultIntegrity(): Result<VaultVerificationResult> =
        vault.verifyIntegrity()

    suspend fun wipeVault() = vault.wipeVault()

    private fun mapProvisionResponse(
        payload: ProvisionResponse,
        provisioningUrl: String,
        provisioningToken: String,
    ): SipCredentials {
        // The elvis chain tests only for null. A present but blank sipUsername still wins over
        // username and extension. If all three are null, the empty result fails validation in the
        // caller.
        val username = payload.sipUsername ?: payload.username ?: payload.extension ?: ""
        // Anything other than UDP or TCP (including a missing value) falls back to TLS.
        val transport = when (payload.transport?.uppercase()) {
            "UDP" -> SipTransport.UDP
            "TCP" -> SipTransport.TCP
            else -> SipTransport.TLS
        }

        // An explicit port overrides the transport default. A payload with neither transport nor
        // port gets TLS and TLS's default port.
        val port = payload.port ?: transport.defaultPort
        // displayName falls back to the untrimmed username, and the password is never trimmed. The
        // domain falls back from sipDomain to domain to pbxHost.
        return SipCredentials(
            displayName = payload.displayName ?: username,
            sipUsername = username.trim(),
            authId = payload.authId?.trim() ?: "",
            sipPassword = payload.sipPassword ?: payload.password ?: "",
            sipDomain = (payload.sipDomain ?: payload.domain ?: payload.pbxHost ?: "").trim(),
            outboundProxy = payload.outboundProxy?.trim() ?: "",
            port = port,
            transport = transport,
            // A missing or blank STUN server falls back to the public Google STUN server.
            stunServer = (payload.stunServer?.trim() ?: "").ifBlank { "stun.l.google.com:19302" },
            provisioningApiUrl = provisioningUrl,
            provisioningToken = provisioningToken,
        )
    }

    private fun normalizeEndpointUrl(url: String): String {
        val trimmed = url.trim()
        return when {
            trimmed.startsWith("http://") || trimmed.startsWith("https://") -> trimmed
            else -> "https://$trimmed"
        }
    }
}
