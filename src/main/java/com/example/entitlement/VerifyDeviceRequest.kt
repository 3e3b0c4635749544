package com.example.entitlement

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Device and SIP account details used for device verification.
 */
@JsonClass(generateAdapter = true)
data class VerifyDeviceRequest(
    @Json(name = "sip_domain") val sipDomain: String,
    @Json(name = "sip_username") val sipUsername: String,
    @Json(name = "device_uuid") val deviceUuid: String,
    @Json(name = "device_model") val deviceModel: String
)
