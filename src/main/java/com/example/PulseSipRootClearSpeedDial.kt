/*
 * Adapts a PulseSipViewModel into a one-argument callable that clears the speed-dial entry for a
 * digit.
 */
package com.example

import com.example.ui.PulseSipViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PulseSipRootClearSpeedDial(
    viewModel: PulseSipViewModel,
) : FunctionReferenceImpl(
    1,
    viewModel,
    PulseSipViewModel::class.java,
    "clearSpeedDial",
    "clearSpeedDial(Ljava/lang/String;)V",
    0,
),
    Function1<String, Any?> {
    /**
     * Forwards the digit unchanged to the view model stored as the receiver.
     */
    override fun invoke(
        digit: String,
    ) {
        (receiver as PulseSipViewModel).clearSpeedDial(digit)
    }
}
