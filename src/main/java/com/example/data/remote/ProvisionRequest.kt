/*
 * Provisioning request body; platform and device name fall back to "android" and the device model,
 * read when each instance is built.
 */
package com.example.data.remote

import android.os.Build
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ProvisionRequest(
    @Json(name = "identifier") val identifier: String,
    @Json(name = "token") val token: String,
    @Json(name = "platform") val platform: String = "android",
    @Json(name = "device_name") val deviceName: String = Build.MODEL
)
