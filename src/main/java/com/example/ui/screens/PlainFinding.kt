/*
 * Pairs a FindingSeverity with the message text of one finding.
 */
package com.example.ui.screens

internal data class PlainFinding(val severity: FindingSeverity, val message: String)
