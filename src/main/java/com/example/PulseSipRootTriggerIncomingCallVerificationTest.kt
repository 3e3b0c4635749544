/*
 * Adapts a PulseSipViewModel into a one-argument callable that starts the incoming-call
 * verification test.
 */
package com.example

import com.example.ui.PulseSipViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PulseSipRootTriggerIncomingCallVerificationTest(
    viewModel: PulseSipViewModel,
) : FunctionReferenceImpl(
    1,
    viewModel,
    PulseSipViewModel::class.java,
    "triggerIncomingCallVerificationTest",
    "triggerIncomingCallVerificationTest(Z)V",
    0,
),
    Function1<Boolean, Any?> {
    /**
     * The autoMiss flag goes to the view model as is, and it alone decides how the test call is
     * handled.
     */
    override fun invoke(
        autoMiss: Boolean,
    ) {
        (receiver as PulseSipViewModel).triggerIncomingCallVerificationTest(autoMiss)
    }
}
