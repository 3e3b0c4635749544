/*
 * Adapts a PulseSipViewModel into a callable with no arguments that wipes the encrypted vault.
 */
package com.example

import com.example.ui.PulseSipViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PulseSipRootWipeEncryptedVault(
    viewModel: PulseSipViewModel,
) : FunctionReferenceImpl(
    0,
    viewModel,
    PulseSipViewModel::class.java,
    "wipeEncryptedVault",
    "wipeEncryptedVault()V",
    0,
),
    Function0<Any?> {
    /**
     * The call goes straight through with no confirmation step here.
     */
    override fun invoke() {
        (receiver as PulseSipViewModel).wipeEncryptedVault()
    }
}
