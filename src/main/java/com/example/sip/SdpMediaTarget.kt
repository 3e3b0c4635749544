/*
 * Bundles the remote RTP endpoint with the negotiated payload type, codec and optional SDES
 * crypto; defaults describe unencrypted PCMU.
 */
package com.example.sip

import com.example.domain.model.AudioCodec

data class SdpMediaTarget(
    val remoteIp: String,
    val remoteRtpPort: Int,
    val negotiatedPayloadType: Int = 0,
    val negotiatedCodecLabel: String = "PCMU / 8kHz",
    val telephoneEventPt: Int = 101,
    val negotiatedCodec: AudioCodec = AudioCodec.PCMU,
    val isSavp: Boolean = false,
    val remoteSdesCrypto: SdesCryptoAttribute? = null
)
