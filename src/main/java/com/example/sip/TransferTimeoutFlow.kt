/*
 * Reports the transfer as failed after 45 s unless the coroutine is cancelled during the wait.
 */
package com.example.sip

import kotlinx.coroutines.delay

internal suspend fun SipEngine.transferTimeoutFlow(transaction: PendingReferTransaction) {
    delay(45_000L)
    finishReferFailure(transaction, "No transfer result received from the PBX.")
}
