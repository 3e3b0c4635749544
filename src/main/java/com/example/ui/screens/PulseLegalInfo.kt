/*
 * Holds fixed contact and legal strings: two compile-time constants and the disclaimer-and-terms
 * text. Nothing here is computed, so any wording change is an edit to these literals.
 */
package com.example.ui.screens

object PulseLegalInfo {
    /**
     * As a const val this is inlined into each caller at compile time, so callers pick up a new
     * value only when they are recompiled.
     */
    const val DEVELOPER_EMAIL = "support@vendor.example"
    const val WEBSITE_URL = "https://vendor.example/pulsesip"

    /**
     * An ordered list of heading-to-body Pairs built with infix to. Each heading carries its own
     * number, so inserting or reordering an entry means renumbering the headings by hand.
     */
    val DISCLAIMER_AND_TERMS_SECTIONS = listOf(
        "1. Serverless Client Architecture" to "PulseSIP operates strictly as an on-device SIP and RTP client. PulseSIP is serverless with respect to your communications: we do not host PBX servers, relay SIP traffic, or collect, process, store, or access your SIP passwords, credentials, call logs, local recordings, voicemails, or contact directories on PulseSIP servers.",
        "2. Data Ownership & Routing" to "All SIP credentials (encrypted in hardware-backed Android Keystore), call logs, recordings, and contacts remain exclusively on your device and communicate directly with your own PBX and provisioning networks.",
        "3. Licensing Metadata" to "Domain subscription checks against vendor.example process only domain, SIP username, and randomized device ID metadata to verify Pro or Free status. Zero call media, passwords, or directory records are ever transmitted to PulseSIP.",
        "4. Disclaimer & Limitation of Liability" to "You are responsible for authorized PBX access, network security, and compliance with applicable telecom and call-recording laws. PulseSIP is provided \"as is\" without warranties of any kind. PulseSIP and its developers are not liable for third-party PBX outages, network drops, OS battery restrictions affecting background rings, or misuse."
    )
}
