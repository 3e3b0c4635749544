/*
 * Three severity levels for a finding, declared from OK to ISSUE.
 */
package com.example.ui.screens

internal enum class FindingSeverity { OK, WARN, ISSUE }
