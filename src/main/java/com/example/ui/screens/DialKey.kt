/*
 * Pairs a dial-pad key's digit character with its letters string.
 */
package com.example.ui.screens

internal data class DialKey(val digit: Char, val letters: String)
