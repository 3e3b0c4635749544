/*
 * Lists the supported audio codecs with their RTP payload type, SDP encoding name and clock rate,
 * plus display text, and offers two preset codec lists.
 */
package com.example.domain.model

enum class AudioCodec(
    val payloadType: Int,
    val sdpName: String,
    val clockRate: Int,
    val label: String,
    val description: String,
) {
    OPUS(111, "opus", 48000, "Opus HD Voice", "48kHz · Adaptive wideband & FEC"),
    PCMU(0, "PCMU", 8000, "PCMU (G.711 µ-law)", "8kHz · Standard global VoIP"),
    PCMA(8, "PCMA", 8000, "PCMA (G.711 A-law)", "8kHz · International PBX standard"),
    G722(9, "G722", 8000, "G.722 HD Voice", "16kHz wideband voice"),
    G729(18, "G729", 8000, "G.729 Low Bandwidth", "8kbps compressed audio");

    companion object {
        val defaultSelection = listOf(OPUS, PCMU, PCMA, G722)
        /**
         * The battery preset drops OPUS and G722 and adds G729, so every codec in it has an 8000
         * clock rate.
         */
        val smartBatterySelection = listOf(PCMU, PCMA, G729)
    }
}
