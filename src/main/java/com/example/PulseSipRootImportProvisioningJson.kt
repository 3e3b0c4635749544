/*
 * Adapts a PulseSipViewModel into a one-argument callable that hands raw provisioning JSON text to
 * the view model for import.
 */
package com.example

import com.example.ui.PulseSipViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PulseSipRootImportProvisioningJson(
    viewModel: PulseSipViewModel,
) : FunctionReferenceImpl(
    1,
    viewModel,
    PulseSipViewModel::class.java,
    "importProvisioningJson",
    "importProvisioningJson(Ljava/lang/String;)V",
    0,
),
    Function1<String, Any?> {
    /**
     * The text is forwarded as given, and any parsing or validation happens in the view model.
     */
    override fun invoke(
        rawJson: String,
    ) {
        (receiver as PulseSipViewModel).importProvisioningJson(rawJson)
    }
}
