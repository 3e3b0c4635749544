/*
 * Ends the local side of a transfer, hanging up and finalizing the primary call in the cases that
 * match.
 */
package com.example.sip

import com.example.domain.model.ActiveCallSession
import com.example.domain.model.CallStatus

internal suspend fun SipEngine.referNotifyFlow(
    transaction: PendingReferTransaction,
    primaryCall: ActiveCallSession?,
    held: SipDialogSlot?
) {
    // This is the warm case, where the primary call is the companion to hang up. If the held slot
    // has the transferred call, that leg gets a BYE, its slot is cleared and telecom disconnects
    // it first.
    if (transaction.companionCallIdToHangup != null && primaryCall != null && primaryCall.callId == transaction.companionCallIdToHangup) {
        if (held != null && held.session.callId == transaction.callId) {
            sendByeForSlot(held)
            secondaryHeldSlot = null
            telecomController.disconnectCall(held.session.callId)
        }
        sendByeTransaction(primaryCall)
        finalizeCall(CallStatus.COMPLETED, "Warm transferred to ${transaction.destination}")
        return
    }
    // Otherwise the primary call must be the transferred call itself. If neither case matches,
    // nothing happens.
    if (primaryCall != null && primaryCall.callId == transaction.callId) {
        sendByeTransaction(primaryCall)
        finalizeCall(CallStatus.COMPLETED, "Transferred to ${transaction.destination}")
    }
}
