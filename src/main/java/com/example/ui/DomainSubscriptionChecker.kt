package com.example.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Checks the domain entitlement, optionally after a short delay, and passes a known result to the SIP engine.
 */
internal class DomainSubscriptionChecker(private val viewModel: PulseSipViewModel, private val immediate: Boolean, private val sipDomain: String, private val sipUsername: String) {
    suspend operator fun invoke(scope: CoroutineScope) {
    // Unless immediate, waits 450 ms before checking.
    if(!immediate) delay(450)
    val result = viewModel.entitlementManager.checkDomainEntitlement(sipDomain, sipUsername)
    // A null isPro means unknown, so only a definite true or false reaches the engine.
    result.isPro?.let { viewModel.sipEngine.onEntitlementUpdated(it) }
  }
}
