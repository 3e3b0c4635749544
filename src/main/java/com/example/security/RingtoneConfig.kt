package com.example.security

/** Ringtone configuration. */
data class RingtoneConfig(
    /** Ringtone URI; empty by default. */
    val uriString: String = "",
    val title: String = "System Default Ringtone",
)
