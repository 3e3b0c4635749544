package com.example.sip

import com.example.domain.model.ActiveCallSession
import com.example.domain.model.AudioCodec
import com.example.domain.model.SipCredentials

/**
 * Per-call dialog state.
 */
internal data class SipDialogSlot(
    var session: ActiveCallSession,

    // ── Dialog routing ———————————————————————————————————————————————————
    /** The INVITE of this dialog. */
    var inviteRequest: ParsedSipMessage? = null,
    var dialogFrom: String = "",
    var dialogTo: String = "",
    var dialogCseq: Int = 1,
    var inviteCseq: Int = 1,
    var inviteBranch: String = "",
    var routeSet: List<String> = emptyList(),
    var remoteContact: String = "",
    var credentials: SipCredentials? = null,
    var mediaStarted: Boolean = false,

    // ── Auth ─────────────────────────────────────────────────────────────
    var authRetries: Int = 0,

    // ── Negotiated media ──────────────────────────────────────────────────
    var remoteIp: String? = null,
    var remoteRtpPort: Int = 0,
    var negotiatedCodec: AudioCodec = AudioCodec.PCMU,
    var negotiatedPayloadType: Int = 0,
    var telephoneEventPt: Int = 101,

    // ── SRTP ─────────────────────────────────────────────────────────────
    var localSdesCrypto: SdesCryptoAttribute? = null,
    var srtpContext: SrtpSessionContext? = null,
    var srtpFallbackAttempted: Boolean = false,

    // ── Transfer helpers ──────────────────────────────────────────────────
    /** Marks this slot as the consultative leg of a transfer. */
    var isConsultativeForTransfer: Boolean = false
)
