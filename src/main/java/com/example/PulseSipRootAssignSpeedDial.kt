/*
 * Adapts a PulseSipViewModel into a two-argument callable, so code that only holds a Function2 can
 * assign a contact to a speed-dial digit on that view model.
 */
package com.example

import com.example.data.local.ContactEntity
import com.example.ui.PulseSipViewModel
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PulseSipRootAssignSpeedDial(
    viewModel: PulseSipViewModel,
) : FunctionReferenceImpl(
    2,
    viewModel,
    PulseSipViewModel::class.java,
    "assignSpeedDial",
    "assignSpeedDial(Lcom/example/data/local/ContactEntity;Ljava/lang/String;)V",
    0,
),
    Function2<ContactEntity, String, Any?> {
    /**
     * The receiver is always the view model passed to the constructor, so the cast holds, and the
     * call is forwarded with the same arguments in the same order.
     */
    override fun invoke(
        contact: ContactEntity,
        digit: String,
    ) {
        (receiver as PulseSipViewModel).assignSpeedDial(contact, digit)
    }
}
