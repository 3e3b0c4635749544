/*
 * Adapts a PulseSipViewModel into a three-argument callable that starts provisioning from an API
 * using a URL, an identifier and a token.
 */
package com.example

import com.example.ui.PulseSipViewModel
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PulseSipRootProvisionFromApi(
    viewModel: PulseSipViewModel,
) : FunctionReferenceImpl(
    3,
    viewModel,
    PulseSipViewModel::class.java,
    "provisionFromApi",
    "provisionFromApi(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
    0,
),
    Function3<String, String, String, Any?> {
    /**
     * The three strings are forwarded in the same positional order, so changing the view model's
     * parameter order would silently mix them up here.
     */
    override fun invoke(
        url: String,
        identifier: String,
        token: String,
    ) {
        (receiver as PulseSipViewModel).provisionFromApi(url, identifier, token)
    }
}
