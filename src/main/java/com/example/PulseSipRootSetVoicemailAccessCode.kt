/*
 * Adapts a PulseSipViewModel into a one-argument callable that sets the voicemail access code.
 */
package com.example

import com.example.ui.PulseSipViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PulseSipRootSetVoicemailAccessCode(
    viewModel: PulseSipViewModel,
) : FunctionReferenceImpl(
    1,
    viewModel,
    PulseSipViewModel::class.java,
    "setVoicemailAccessCode",
    "setVoicemailAccessCode(Ljava/lang/String;)V",
    0,
),
    Function1<String, Any?> {
    /**
     * The code string is forwarded unchanged, with no trimming or format checks here.
     */
    override fun invoke(
        code: String,
    ) {
        (receiver as PulseSipViewModel).setVoicemailAccessCode(code)
    }
}
