/*
 * Time windows for filtering the call history, each with a label.
 */
package com.example.data.repository

enum class CallDateRangeFilter(val label: String) {
    ANY("Any Time"),
    TODAY("Today"),
    SEVEN_DAYS("7 Days"),
    THIRTY_DAYS("30 Days")
}
