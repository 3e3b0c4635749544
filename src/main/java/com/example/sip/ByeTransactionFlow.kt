/*
 * Drives a pending BYE until it ends. Over UDP it resends the request at doubling intervals, while
 * other transports only wait. It then logs the BYE if no final response came and drops its map
 * entry. A separate helper resends a rebuilt BYE once after a random wait.
 */
package com.example.sip

import com.example.diagnostics.DiagnosticCategory
import com.example.domain.model.ActiveCallSession
import kotlin.random.Random
import kotlinx.coroutines.delay

internal suspend fun SipEngine.byeTransactionFlow(
    transaction: PendingByeTransaction,
    call: ActiveCallSession
) {
    if (transaction.transport.equals("UDP", ignoreCase = true)) {
        var retryIntervalMs = 500L
        // The intervals run 500, 1000 and 2000 ms, then 4000 ms six times, so the nine resends
        // take 27.5 s. With the final 4 s wait, UDP gives up after 31.5 s.
        repeat(9) {
            delay(retryIntervalMs)
            // The identity check stops the resends once a response has completed this BYE or
            // another transaction now holds its Call-ID.
            if (transaction.completed || pendingByeTransactions[call.callId] !== transaction) return
            sendRawSip(transaction.request)
            retryIntervalMs = (retryIntervalMs * 2).coerceAtMost(4_000L)
        }
        delay(4_000L)
    } else {
        delay(32_000L)
    }
    if (!transaction.completed) {
        diagnosticLogger.log(DiagnosticCategory.ERROR, "BYE transaction timed out", "No final response for Call-ID=${call.callId.take(12)}")
    }
    // The two-argument remove deletes the entry only while it still maps to this transaction, so a
    // newer BYE under the same Call-ID stays.
    pendingByeTransactions.remove(call.callId, transaction)
}

/**
 * Resends a BYE rebuilt after a 491/500/503 once a short random wait has passed (RFC 3261 14.1),
 * unless a final response or a newer BYE has replaced it meanwhile.
 */
internal suspend fun retryByeTransaction(transaction: PendingByeTransaction, engine: SipEngine) {
    delay(Random.nextLong(2_100L, 4_000L))
    if (transaction.completed || engine.pendingByeTransactions[transaction.callId] !== transaction) return
    engine.sendRawSip(transaction.request)
}
