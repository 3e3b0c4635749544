package com.example

import com.example.ui.PulseSipViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound to one view model; invoking it always calls wipeEncryptedVault on that instance.
 */
private class PulseSipRootWipeEncryptedVault(
    viewModel: PulseSipViewModel,
) : FunctionReferenceImpl(
    0,
    viewModel,
    PulseSipViewModel::class.java,
    "wipeEncryptedVault",
    "wipeEncryptedVault()V",
    0,
),
    Function0<Unit> {
    override fun invoke() {
        (receiver as PulseSipViewModel).wipeEncryptedVault()
    }
}
