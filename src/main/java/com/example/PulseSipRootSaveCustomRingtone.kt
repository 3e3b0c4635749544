/*
 * Adapts a PulseSipViewModel into a two-argument callable that saves a custom ringtone from a URI
 * string and a title.
 */
package com.example

import com.example.ui.PulseSipViewModel
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PulseSipRootSaveCustomRingtone(
    viewModel: PulseSipViewModel,
) : FunctionReferenceImpl(
    2,
    viewModel,
    PulseSipViewModel::class.java,
    "saveCustomRingtone",
    "saveCustomRingtone(Ljava/lang/String;Ljava/lang/String;)V",
    0,
),
    Function2<String?, String?, Any?> {
    /**
     * Both values may be null and are passed on unchanged, so the view model must handle a missing
     * URI or title.
     */
    override fun invoke(
        uriString: String?,
        title: String?,
    ) {
        (receiver as PulseSipViewModel).saveCustomRingtone(uriString, title)
    }
}
