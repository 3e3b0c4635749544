/*
 * Contract for supplying a labelled secret key, created on demand and deletable.
 */
package com.example.security

import javax.crypto.SecretKey

interface SipKeyProvider {
    val providerLabel: String
    val keyAlias: String
    fun getOrCreateSecretKey(): SecretKey
    fun deleteKey()
}
