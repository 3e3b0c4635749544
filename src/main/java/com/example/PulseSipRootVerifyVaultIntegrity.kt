/*
 * Adapts a PulseSipViewModel into a callable with no arguments that starts a check of the
 * encrypted vault's integrity.
 */
package com.example

import com.example.ui.PulseSipViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PulseSipRootVerifyVaultIntegrity(
    viewModel: PulseSipViewModel,
) : FunctionReferenceImpl(
    0,
    viewModel,
    PulseSipViewModel::class.java,
    "verifyVaultIntegrity",
    "verifyVaultIntegrity()V",
    0,
),
    Function0<Any?> {
    /**
     * Any outcome of the check is handled inside the view model, because nothing is returned here.
     */
    override fun invoke() {
        (receiver as PulseSipViewModel).verifyVaultIntegrity()
    }
}
