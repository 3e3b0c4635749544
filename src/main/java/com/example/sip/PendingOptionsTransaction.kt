/*
 * Records a sent OPTIONS by Call-ID and CSeq, with its send time in epoch milliseconds.
 */
package com.example.sip

data class PendingOptionsTransaction(
    val callId: String,
    val cseq: Int,
    val sentAtEpochMs: Long
)
