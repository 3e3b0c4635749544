package com.example.entitlement

/**
 * Parsed and validated JWT payload claims.
 */
data class VerifiedJwtClaims(
    val sub: String,
    val domain: String,
    val user: String,
    val tier: String,
    val exp: Long,
    val iat: Long = 0L,
    val renewalDate: String? = null,
    val plan: String? = null
)
