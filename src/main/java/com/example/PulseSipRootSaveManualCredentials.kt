/*
 * Adapts a PulseSipViewModel into a one-argument callable that saves manually entered SIP
 * credentials.
 */
package com.example

import com.example.domain.model.SipCredentials
import com.example.ui.PulseSipViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PulseSipRootSaveManualCredentials(
    viewModel: PulseSipViewModel,
) : FunctionReferenceImpl(
    1,
    viewModel,
    PulseSipViewModel::class.java,
    "saveManualCredentials",
    "saveManualCredentials(Lcom/example/domain/model/SipCredentials;)V",
    0,
),
    Function1<SipCredentials, Any?> {
    /**
     * The credentials object is passed straight through, so any checking of its fields happens in
     * the view model and not here.
     */
    override fun invoke(
        credentials: SipCredentials,
    ) {
        (receiver as PulseSipViewModel).saveManualCredentials(credentials)
    }
}
