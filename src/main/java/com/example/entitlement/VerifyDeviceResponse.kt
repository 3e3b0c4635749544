/*
 * Holds the fields of a device verification response, each mapped to a snake_case JSON key.
 */
package com.example.entitlement

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every field is nullable with a default; tier becomes free only when its key is absent, since an
 * explicit JSON null is stored as null.
 */
@JsonClass(generateAdapter = true)
data class VerifyDeviceResponse(
        @Json(name = "tier")         val tier: String?         = "free",
        @Json(name = "jwt")          val jwt: String?          = null,
        @Json(name = "reason")       val reason: String?       = null,
        @Json(name = "error")        val error: String?        = null,
        @Json(name = "message")      val message: String?      = null,
        @Json(name = "seats_used")   val seatsUsed: Int?       = null,
        @Json(name = "seats_limit")  val seatsLimit: Int?      = null,
        @Json(name = "expires_at")   val expiresAt: String?    = null,
        @Json(name = "renewal_date") val renewalDate: String?  = null,
        @Json(name = "plan")         val plan: String?         = null
)
