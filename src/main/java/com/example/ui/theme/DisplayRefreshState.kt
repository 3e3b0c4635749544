package com.example.ui.theme

/**
 * All defaults are 60 Hz, so an unfilled state reads as a fixed 60 Hz display; nothing checks
 * maxSupportedHz against supportedRatesHz.
 */
data class DisplayRefreshState(
    // Актуальная частота активного дисплея
    val activeHz: Float = 60f,
    // Минимальная разрешенная Framework-частота
    val minPreferredHz: Float = 60f,
    // Максимальная разрешенная Framework-частота
    val maxPreferredHz: Float = 60f,
    // Поддерживаемые дисплеем частоты обновления
    val supportedRatesHz: List<Int> = listOf(60),
    // Максимально поддерживаемая частота экрана
    val maxSupportedHz: Int = 60,
    // Статус, находится ли дисплей на лимите батареи
    val isBatteryCapped: Boolean = false,
    // Статус, поддерживает ли дисплей аппаратно ARR
    val arrHardwareSupported: Boolean = false
)
