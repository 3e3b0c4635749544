/*
 * Holds the four contact fields that are serialized and encrypted together as one blob.
 */
package com.example.security

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ContactPiiPayload(
    val displayName: String,
    val sipExtensionOrUri: String,
    val department: String,
    val contactGroup: String
)
