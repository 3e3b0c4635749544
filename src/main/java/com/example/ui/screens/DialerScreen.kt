/*
 * Draws the dialer screen and switches between two views with a saved flag: a full-screen
 * speed-dial assignment view, or a keypad view whose sizes are chosen from the available height.
 * The typed number is owned by the caller: this composable only shows `dialInput` and reports each
 * key press, edit, backspace, clear and call through callbacks. The keypad view has a SIP-URI mode
 * in which a text field replaces the digit display and the grid is hidden. Contacts with a
 * speed-dial digit are mapped to keypad characters, so their keys get a name hint, a highlighted
 * border and long-press dialing. DialerUtilityPill and DialpadKeyButton are the stateless building
 * blocks for the action bar and the grid.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ClearAll
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.data.local.ContactEntity
import com.example.domain.model.SipRegistrationState
import com.example.ui.theme.LocalPulseColors

/**
 * Twelve keys in phone-pad order, so that chunked(3) further down yields four rows of three: 1-3,
 * 4-6, 7-9 and *-0-#. The string is shown under the digit when no speed-dial hint replaces it. It
 * is empty for '1', '*' and '#', so those keys show only the digit. The "+" under '0' matches the
 * long-press handler, which inserts '+' when no contact is mapped to '0'.
 */
private val dialKeys = listOf(
    DialKey('1', ""), DialKey('2', "ABC"), DialKey('3', "DEF"),
    DialKey('4', "GHI"), DialKey('5', "JKL"), DialKey('6', "MNO"),
    DialKey('7', "PQRS"), DialKey('8', "TUV"), DialKey('9', "WXYZ"),
    DialKey('*', ""), DialKey('0', "+"), DialKey('#', "")
)

/**
 * Dialer with a keypad that adapts to the available height, a SIP URI input mode
 * and an embedded speed dial assignment screen.
 */
@Composable
fun DialerScreen(
    dialInput: String,
    registrationState: SipRegistrationState,
    contacts: List<ContactEntity> = emptyList(),
    hapticsEnabled: Boolean = true,
    canPlaceCall: Boolean = true,
    onDigitPress: (Char) -> Unit,
    onInputChange: (String) -> Unit,
    onBackspace: () -> Unit,
    onClear: () -> Unit,
    onPlaceCall: () -> Unit,
    onLongPressSpeedDial: (Char) -> Unit = {},
    onAssignSpeedDial: (ContactEntity, String) -> Unit = { _, _ -> },
    onClearSpeedDial: (String) -> Unit = {},
    onCallContact: (ContactEntity) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The theme's extra colour set, read here only for the red tone of the registration error
    // line.
    val pulseColors = LocalPulseColors.current
    val haptics = LocalHapticFeedback.current
    // Both view flags are kept with rememberSaveable, so the chosen mode and the open speed-dial
    // view survive a rotation or process recreation. The dialed text itself is not held here.
    var sipUriMode by rememberSaveable { mutableStateOf(false) }
    var showSpeedDialScreen by rememberSaveable { mutableStateOf(false) }

    // Map contact entities back to speed dial digits
    val speedDialMap = remember(contacts) {
        // Contacts with a blank digit are dropped, and each key is the first character of the
        // digit string, so a value "12" is filed under '1'. associateBy keeps the last contact in
        // list order when two share a character. For example, two contacts both set to "5" leave
        // only the later one on key 5. The map is rebuilt only when `contacts` changes.
        contacts.filter { it.speedDialDigit.isNotBlank() }
            .associateBy { it.speedDialDigit.first() }
    }

    // The speed-dial view replaces the whole dialer layout rather than overlaying it, so the
    // keypad state is simply not composed while it is open.
    if (showSpeedDialScreen) {
        // This is composed only in this branch, so system back closes the speed-dial view and
        // returns to the keypad instead of leaving the screen. In the keypad view, back is left to
        // the caller.
        BackHandler(enabled = true) {
            showSpeedDialScreen = false
        }

        Column(
            modifier = modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 1.dp
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Same effect as the system back handler above: only the local flag is reset,
                    // and nothing is saved or cancelled.
                    IconButton(
                        onClick = { showSpeedDialScreen = false },
                        modifier = Modifier.minimumInteractiveComponentSize()
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back to Dialpad",
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }
                    Column {
                        Text(
                            text = "Speed Dial Assignments",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "Long-press assigned keypad digits to dial",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }

            // SpeedDialScreen below takes the remaining height through weight(1f). Its call
            // callback first closes this view, so the keypad is visible again, and then forwards
            // the contact to onCallContact.
            HorizontalDivider()

            // Embedded SpeedDialScreen
            SpeedDialScreen(
                contacts = contacts,
                onAssignSpeedDial = onAssignSpeedDial,
                onClearSpeedDial = onClearSpeedDial,
                onCallContact = { contact ->
                    showSpeedDialScreen = false
                    onCallContact(contact)
                },
                modifier = Modifier.weight(1f)
            )
        }
    } else {
        // BoxWithConstraints is used only to read the height left inside the padding, which
        // selects one of three size tiers for keys, row gaps and the call button.
        BoxWithConstraints(
            modifier = modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(horizontal = 20.dp, vertical = 10.dp),
            contentAlignment = Alignment.Center,
            propagateMinConstraints = false
        ) {
            val availableHeight = maxHeight
            // Every height under 520dp also passes the 620dp test, so each `when` below must check
            // the small tier first. For example, 500dp gives 56dp keys with 6dp gaps, 600dp gives
            // 64dp keys with 9dp gaps, and 700dp gives 74dp keys with 12dp gaps.
            val isSmallScreen = availableHeight < 520.dp
            val isCompactScreen = availableHeight < 620.dp

            val keySize = when {
                isSmallScreen -> 56.dp
                isCompactScreen -> 64.dp
                else -> 74.dp
            }
            val rowGap = when {
                isSmallScreen -> 6.dp
                isCompactScreen -> 9.dp
                else -> 12.dp
            }
            // The call button has only two sizes: both the compact and the regular tier use 66dp.
            val callSize = if (isSmallScreen) 58.dp else 66.dp

            // The width is capped at 460dp so the pad does not stretch on wide screens.
            // SpaceBetween pins the display panel to the top, the grid (or the SIP spacer) to the
            // middle and the action bar to the bottom.
            Column(
                modifier = Modifier
                    .widthIn(max = 460.dp)
                    .fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                // ── Top: dialer display panel ──────────────────────────────────
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(
                                width = 1.dp,
                                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f),
                                shape = RoundedCornerShape(18.dp)
                            ),
                        shape = RoundedCornerShape(18.dp),
                        color = MaterialTheme.colorScheme.surfaceContainerLow
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // An empty 48dp box on the left balances the backspace button on the
                            // right, which minimumInteractiveComponentSize makes at least 48dp.
                            // This keeps the centred digits centred in the panel.
                            Spacer(modifier = Modifier.size(48.dp))

                            if (sipUriMode) {
                                // In SIP mode the whole edited string goes to onInputChange, while
                                // the keypad reports single characters through onDigitPress. Both
                                // write to the same `dialInput`, so switching modes keeps the
                                // text.
                                OutlinedTextField(
                                    value = dialInput,
                                    onValueChange = onInputChange,
                                    modifier = Modifier
                                        .weight(1f)
                                        .padding(horizontal = 4.dp)
                                        .testTag("sip_uri_input"),
                                    placeholder = { Text("sip:user@example.com", style = MaterialTheme.typography.bodySmall) },
                                    singleLine = true,
                                    shape = RoundedCornerShape(14.dp)
                                )
                            } else {
                                // The placeholder is only displayed: the font-size and colour
                                // choices below still test `dialInput`, so an empty input uses the
                                // 32sp size with a dimmed colour.
                                val displayText = dialInput.ifEmpty { "Enter number" }
                                // The size shrinks in steps as the input grows. Up to 10
                                // characters use 32sp, 11 to 15 use 27sp, and 16 or more use 21sp,
                                // with an ellipsis beyond that. For example, "+441234567890" has
                                // 13 characters and is drawn at 27sp.
                                val fontSize = when {
                                    dialInput.length > 15 -> 21.sp
                                    dialInput.length > 10 -> 27.sp
                                    else -> 32.sp
                                }
                                val displayColor = if (dialInput.isEmpty()) {
                                    MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.42f)
                                } else {
                                    MaterialTheme.colorScheme.onBackground
                                }
                                Text(
                                    text = displayText,
                                    modifier = Modifier
                                        .weight(1f)
                                        .padding(horizontal = 6.dp)
                                        .testTag("dial_display_text"),
                                    color = displayColor,
                                    style = MaterialTheme.typography.displayMedium.copy(
                                        fontSize = fontSize,
                                        fontWeight = FontWeight.SemiBold
                                    ),
                                    textAlign = TextAlign.Center,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }

                            // Backspace is disabled and its icon dimmed while the input is empty.
                            // When enabled, the optional haptic tick fires before the callback.
                            IconButton(
                                onClick = {
                                    if (hapticsEnabled) {
                                        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                    }
                                    onBackspace()
                                },
                                enabled = dialInput.isNotEmpty(),
                                modifier = Modifier
                                    .minimumInteractiveComponentSize()
                                    .testTag("dial_backspace_button")
                            ) {
                                Icon(
                                    imageVector = Icons.AutoMirrored.Filled.Backspace,
                                    contentDescription = stringResource(R.string.cd_backspace),
                                    tint = if (dialInput.isNotEmpty())
                                        MaterialTheme.colorScheme.onSurface
                                    else
                                        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.25f)
                                )
                            }
                        }
                    }

                    // A fixed 18dp slot keeps the pad from shifting vertically when the status
                    // line appears or disappears.
                    Box(
                        modifier = Modifier.height(18.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // A registration error takes priority over the speed-dial hint. The hint
                        // shows only when at least one key is mapped and the keypad is visible.
                        if (registrationState is SipRegistrationState.Error) {
                            Text(
                                text = registrationState.message,
                                style = MaterialTheme.typography.labelSmall,
                                color = pulseColors.hangup,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        } else if (speedDialMap.isNotEmpty() && !sipUriMode) {
                            Text(
                                text = "Hold digit to trigger Speed Dial",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f),
                                maxLines = 1
                            )
                        }
                    }
                }

                // ── Centre: dialpad grid ───────────────────────────────────────
                if (!sipUriMode) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(rowGap),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Each group of three keys becomes one row, with 20dp between keys and the
                        // tier's gap between rows.
                        dialKeys.chunked(3).forEach { row ->
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(20.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                row.forEach { key ->
                                    val mappedContact = speedDialMap[key.digit]
                                    // The contact looked up for this key drives both the displayed
                                    // name hint and the long-press behaviour below.
                                    DialpadKeyButton(
                                        digit = key.digit,
                                        letters = key.letters,
                                        speedDialHint = mappedContact?.displayName,
                                        size = keySize,
                                        onClick = {
                                            if (hapticsEnabled) {
                                                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                            }
                                            onDigitPress(key.digit)
                                        },
                                        onLongClick = {
                                            if (mappedContact != null) {
                                                if (hapticsEnabled) {
                                                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                                }
                                                // Only the digit is passed up, so the caller
                                                // resolves which contact to dial.
                                                onLongPressSpeedDial(key.digit)
                                            } else if (key.digit == '0') {
                                                if (hapticsEnabled) {
                                                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                                }
                                                // The '+' goes through the same callback as a tapped
                                                // digit, so the caller appends it like any other
                                                // character.
                                                onDigitPress('+')
                                            }
                                        }
                                    )
                                }
                            }
                        }
                    }
                } else {
                    // In SIP URI mode the pad is hidden; the spacer keeps the action bar at the bottom
                    Spacer(modifier = Modifier.weight(1f))
                }

                // ── Bottom: action bar ─────────────────────────────────────────
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Three equal-width pills, each given weight(1f).
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The speed-dial pill is always enabled and never shown as active, and it
                        // only opens the local speed-dial view.
                        DialerUtilityPill(
                            modifier = Modifier.weight(1f).testTag("dial_speed_dial_button"),
                            icon = Icons.Default.Speed,
                            label = "Speed Dial",
                            onClick = { showSpeedDialScreen = true },
                            isActive = false,
                            enabled = true
                        )

                        // The icon and label name the mode the tap switches to, not the current
                        // one, while isActive highlights the pill during SIP mode. Toggling does
                        // not clear the input.
                        DialerUtilityPill(
                            modifier = Modifier.weight(1f).testTag("toggle_sip_uri_mode_button"),
                            icon = if (sipUriMode) Icons.Default.Dialpad else Icons.Default.Keyboard,
                            label = if (sipUriMode) "123 Pad" else "SIP Input",
                            onClick = { sipUriMode = !sipUriMode },
                            isActive = sipUriMode,
                            enabled = true
                        )

                        // Clear is disabled while the input is empty. When enabled, it fires a
                        // haptic tick and then asks the caller to empty the input.
                        DialerUtilityPill(
                            modifier = Modifier.weight(1f).testTag("dial_clear_button"),
                            icon = Icons.Default.ClearAll,
                            label = "Clear",
                            onClick = {
                                if (hapticsEnabled) {
                                    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                }
                                onClear()
                            },
                            isActive = false,
                            enabled = dialInput.isNotEmpty()
                        )
                    }

                    // The shadow is applied before the clip so it is drawn outside the circle, and
                    // clickable comes after the clip so the ripple stays round. Both the click and
                    // the colour depend only on canPlaceCall.
                    Surface(
                        modifier = Modifier
                            .size(callSize)
                            .shadow(6.dp, CircleShape)
                            .clip(CircleShape)
                            .clickable(enabled = canPlaceCall) {
                                if (hapticsEnabled) {
                                    // The call uses the stronger LongPress haptic type rather than
                                    // the key tick, when haptics are on.
                                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                }
                                onPlaceCall()
                            }
                            .testTag("place_call_button"),
                        shape = CircleShape,
                        color = if (canPlaceCall) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
                        }
                    ) {
                        // The icon is always tinted white, in the enabled and the dimmed state
                        // alike.
                        Icon(
                            imageVector = Icons.Default.Call,
                            contentDescription = stringResource(R.string.cd_call_button),
                            modifier = Modifier.padding(18.dp),
                            tint = Color.White
                        )
                    }
                }
            }
        }
    }
}

/**
 * A rounded, 48dp-tall action button whose colours come from two flags. The disabled check comes
 * first, so a pill that is both disabled and active is drawn disabled.
 */
@Composable
private fun DialerUtilityPill(
    icon: ImageVector,
    label: String,
    isActive: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val containerColor = when {
        !enabled -> MaterialTheme.colorScheme.surfaceContainerLow.copy(alpha = 0.6f)
        isActive -> MaterialTheme.colorScheme.primaryContainer
        else -> MaterialTheme.colorScheme.surfaceContainer
    }
    val contentColor = when {
        !enabled -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
        isActive -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.onSurface
    }

    // The clip comes before clickable so the press ripple follows the 14dp rounded corners. When
    // `enabled` is false the click is ignored and only the dimmed colours show.
    Surface(
        modifier = modifier
            .height(48.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = containerColor
    ) {
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally)
        ) {
            // The label doubles as the icon's content description.
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(18.dp),
                tint = contentColor
            )
            Text(
                text = label,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = if (isActive) FontWeight.Bold else FontWeight.Medium,
                color = contentColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * A round keypad key that shows a digit with either a contact-name hint or the letters beneath it.
 * It reports taps and long presses separately through combinedClickable.
 */
@Composable
private fun DialpadKeyButton(
    digit: Char,
    letters: String,
    speedDialHint: String?,
    size: Dp,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    // Keys with a speed dial assignment get a highlighted border
    val borderColor = if (speedDialHint != null) {
        MaterialTheme.colorScheme.primary.copy(alpha = 0.75f)
    } else {
        MaterialTheme.colorScheme.outline.copy(alpha = 0.65f)
    }
    // The clip comes before the border and click handling, so the outline and the ripple follow
    // the circle. The test tag is added later on top of this chain.
    val tapModifier = Modifier
        .size(size)
        .clip(CircleShape)
        .border(1.dp, borderColor, CircleShape)
        .combinedClickable(
            onClick = onClick,
            onLongClick = onLongClick
        )

    Surface(
        modifier = tapModifier
            .testTag("dial_key_$digit"),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceContainerLow
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The digit text has two sizes. Only the 56dp small-tier key is under 64dp and gets
            // 21sp, while the 64dp and 74dp keys get 25sp.
            Text(
                text = digit.toString(),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.headlineMedium.copy(
                    fontSize = if (size < 64.dp) 21.sp else 25.sp,
                    fontWeight = FontWeight.SemiBold
                )
            )
            // A speed-dial name replaces the letters and is cut to its first seven characters. For
            // example, "Alexandra" shows as "Alexand" in 8sp text.
            if (speedDialHint != null) {
                Text(
                    text = speedDialHint.take(7),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 8.sp),
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
            } else if (letters.isNotEmpty()) {
                // Letters appear only on unmapped keys with a non-empty string, so '1', '*' and
                // '#' show just the digit and '0' shows "+".
                Text(
                    text = letters,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp)
                )
            }
        }
    }
}
