/*
 * Checks an offline licence token in JWS compact form and returns its claims only when every check
 * passes. verifyProJwt splits the token, requires an RS256 header, and resolves an RSA key from a
 * passed key, a passed PEM or the embedded PEM through parseRsaPublicKey. It then checks the
 * signature before it reads the payload, and checks tier, device, domain, user and expiry in that
 * order. Any exception along the way becomes a Result.failure, so the first failing step sets the
 * error.
 */
package com.example.entitlement

import android.util.Base64
import org.json.JSONObject
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Engine for local, offline structural and cryptographic verification of Pro Entitlements.
 * Verifies RS256 (RSA-PKCS1-v1_5 with SHA-256) JWS tokens using a local server public key,
 * and prevents token cloning by asserting binding device UUID, domain, and username.
 */
object JwtVerifier {
    // Embedded RSA Public Key in SPKI PEM format (X.509 SubjectPublicKeyInfo)
    const val EMBEDDED_PUBLIC_KEY_PEM = """-----BEGIN PUBLIC KEY-----
MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA6kOIi2uELoae0BeKnZqR
/49X5i86HiUjeFSW9xMgXR73Zgk2KkrYOLM68iUIwwdaHwTGU2bnskqm992Rmt4
qWqNXNlUEt2IPzNT6z1PszzmFgxmT0LjJu9hcCdi1r2e+wPhncZQKRBcW+ngMP4a
cBQD5LwrzleWZXyVZgPQ8528OEOKj/E+F3ufAhbwCY5zEKmNmj1V+67fjhpGK6b/
EB/Y/lVl2ZyGWnRis9ZP5MeEPOHw7Nl1HxI/hoLIx81MQ4zAdRdk3wJH4UEFY2zJ
njtf4FlW3kYC5MQu6uG8aYAK49kO/HCdaHJ0y8HerJb1VstmYkxSsn1iBPR22nAJ
11wIDAQAB
-----END PUBLIC KEY-----"""

    /**
     * Parse the RSA X509EncodedKeySpec public key from SPKI PEM string.
     */
    fun parseRsaPublicKey(pem: String): PublicKey {
        // Removing the markers and all whitespace, including line breaks, leaves only the base64
        // body of the DER key.
        val cleanPem = pem
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("\\s".toRegex(), "")
        val keyBytes = decodeBase64(cleanPem)
        val keySpec = X509EncodedKeySpec(keyBytes)
        val keyFactory = KeyFactory.getInstance("RSA")
        return keyFactory.generatePublic(keySpec)
    }

    /**
     * Main offline JWS compact serialization decoder and validator.
     * Enforces RS256 cryptographic signatures, device binding, and tier values.
     */
    fun verifyProJwt(
        jwt: String?,
        currentSipDomain: String,
        currentSipUsername: String,
        localDeviceUuid: String,
        nowEpochSec: Long = System.currentTimeMillis() / 1000L,
        publicKeyOverride: PublicKey? = null,
        publicKeyPemOverride: String? = null
    ): Result<VerifiedJwtClaims> {
        return try {
            // A null token becomes an empty string, so null, empty and all-whitespace input all
            // fail the blank check.
            val token = jwt?.trim() ?: ""
            if (token.isBlank()) {
                throw IllegalArgumentException("Missing Pro license token")
            }

            // Splitting "a.b" gives two parts and "a.b.c.d" gives four, so both are rejected;
            // "a..c" still gives three parts and reaches decoding.
            val parts = token.split(".")
            if (parts.size != 3) {
                throw IllegalArgumentException("Malformed JWT structure")
            }

            val headerBase64 = parts[0]
            val payloadBase64 = parts[1]
            val signatureBase64 = parts[2]

            // 1. Decode header & check algorithm (must be RS256)
            val headerBytes = decodeBase64Url(headerBase64)
            val headerJson = JSONObject(String(headerBytes))
            val alg = headerJson.optString("alg", "")
            if (alg != "RS256") {
                throw IllegalArgumentException("Unsupported JWT signing algorithm: $alg")
            }

            // 2. Resolve Public Key (overrides or embedded PEM)
            val resolvedPublicKey = if (publicKeyOverride != null) {
                publicKeyOverride
            } else {
                // A PEM override counts only when it is non-blank, and a PublicKey override beats
                // both PEM sources.
                val pem = if (!publicKeyPemOverride.isNullOrBlank()) publicKeyPemOverride else EMBEDDED_PUBLIC_KEY_PEM
                parseRsaPublicKey(pem)
            }

            // 3. Verify RS256 cryptographic signature over "header.payload"
            val unsignedData = "$headerBase64.$payloadBase64".toByteArray()
            // The signed input is the base64url text of the first two segments exactly as
            // received, so changing any character of the header or payload makes verify return
            // false.
            val signatureBytes = decodeBase64Url(signatureBase64)

            val sigInstance = Signature.getInstance("SHA256withRSA")
            sigInstance.initVerify(resolvedPublicKey)
            sigInstance.update(unsignedData)
            if (!sigInstance.verify(signatureBytes)) {
                throw IllegalArgumentException("Invalid RS256 license signature")
            }

            // 4. Decode & Parse Payload JSON
            val payloadBytes = decodeBase64Url(payloadBase64)
            // The payload is parsed only after the signature passes, so no claim from an unsigned
            // payload is ever read.
            val payloadJsonStr = String(payloadBytes)
            val payloadJson = JSONObject(payloadJsonStr)

            // Prefer 'renewal_date', fall back to 'expires_at'
            val rawRenewal = payloadJson.optString("renewal_date", "").trim()
            val fallbackExpires = payloadJson.optString("expires_at", "").trim()
            // A non-blank renewal_date wins, otherwise expires_at is used, and when both are blank
            // renewalDate becomes null.
            val resolvedDate = rawRenewal.ifBlank { fallbackExpires }

            // Missing string claims become empty strings and missing exp or iat become 0, which
            // the checks below then reject.
            val claims = VerifiedJwtClaims(
                sub = payloadJson.optString("sub", "").trim(),
                domain = payloadJson.optString("domain", "").trim(),
                user = payloadJson.optString("user", "").trim(),
                tier = payloadJson.optString("tier", "").trim(),
                exp = payloadJson.optLong("exp", 0L),
                iat = payloadJson.optLong("iat", 0L),
                renewalDate = resolvedDate.ifBlank { null },
                plan = payloadJson.optString("plan", "").trim().ifBlank { null }
            )

            // 5. Assert Tier
            if (!claims.tier.equals("pro", ignoreCase = false)) {
                // The comparison is case-sensitive, so a tier of "Pro" or "PRO" fails.
                throw IllegalArgumentException("Token tier is '${claims.tier}', expected 'pro'")
            }

            // 6. Assert Device UUID binding
            if (claims.sub.isBlank() || claims.sub != localDeviceUuid.trim()) {
                // A blank sub is rejected even when the local UUID is blank too, and the
                // comparison is exact.
                throw IllegalArgumentException("Device UUID mismatch on Pro token")
            }

            // 7. Assert host binding (domain and username)
            if (claims.domain.isBlank() || !claims.domain.equals(currentSipDomain.trim(), ignoreCase = true)) {
                // The domain match ignores case, but the username match below does not.
                throw IllegalArgumentException("SIP domain mismatch on Pro token")
            }
            if (claims.user.isBlank() || claims.user != currentSipUsername.trim()) {
                throw IllegalArgumentException("SIP username mismatch on Pro token")
            }

            // 8. Assert Expiration (exp claim)
            if (nowEpochSec >= claims.exp) {
                // Expiry is exclusive: with exp 1000, a now of 999 passes and a now of 1000 fails;
                // a missing exp of 0 always fails.
                throw IllegalArgumentException("Pro license token expired")
            }

            Result.success(claims)
        } catch (t: Throwable) {
            // Catching Throwable means JSON, base64, key and signature errors all come back as
            // failures instead of being thrown.
            Result.failure(t)
        }
    }

    internal fun decodeBase64Url(input: String): ByteArray {
        // Fix padding
        var b64 = input
        // A length remainder of 2 gets "==" and a remainder of 3 gets "=", so a length of 6
        // becomes 8; a remainder of 1 is left unchanged, and decoding then fails.
        val rem = b64.length % 4
        if (rem == 2) {
            b64 += "=="
        } else if (rem == 3) {
            b64 += "="
        }
        // Maps the URL-safe alphabet back to the standard one before decoding.
        b64 = b64.replace('-', '+').replace('_', '/')
        return decodeBase64(b64)
    }

    private fun decodeBase64(b64: String): ByteArray {
        return try {
            Base64.decode(b64, Base64.DEFAULT)
        } catch (t: Throwable) {
            // The JDK decoder is used only when the Android decoder throws, and it rejects
            // characters outside the base64 alphabet.
            java.util.Base64.getDecoder().decode(b64)
        }
    }
}
