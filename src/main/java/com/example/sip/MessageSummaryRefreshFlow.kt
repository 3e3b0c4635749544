/*
 * After the given delay, renews the message-summary subscription, but only while it is still the
 * engine's current one.
 */
package com.example.sip

import kotlinx.coroutines.delay

internal suspend fun SipEngine.messageSummaryRefreshFlow(
    refreshDelayMs: Long,
    subscription: MessageSummarySubscription
) {
    delay(refreshDelayMs)
    if (messageSummarySubscription === subscription) {
        sendMessageSummarySubscribe(subscription, messageSummaryExpiresSeconds)
    }
}
