/*
 * Provisioning reply in which every field is nullable and defaults to null, so a reply carrying
 * any subset of these keys, or none, parses without error.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ProvisionResponse(
    @Json(name = "display_name") val displayName: String? = null,
    
    @Json(name = "sip_username") val sipUsername: String? = null,
    @Json(name = "username") val username: String? = null,
    @Json(name = "extension") val extension: String? = null,
    @Json(name = "auth_id") val authId: String? = null,
    
    @Json(name = "sip_password") val sipPassword: String? = null,
    @Json(name = "password") val password: String? = null,
    
    @Json(name = "sip_domain") val sipDomain: String? = null,
    @Json(name = "domain") val domain: String? = null,
    @Json(name = "pbx_host") val pbxHost: String? = null,
    
    @Json(name = "outbound_proxy") val outboundProxy: String? = null,
    @Json(name = "port") val port: Int? = null,
    @Json(name = "transport") val transport: String? = null,
    @Json(name = "stun_server") val stunServer: String? = null
)
