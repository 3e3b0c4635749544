/*
 * Defines two theme modes, each pairing a short display label with a longer descriptive subtitle
 * string.
 */
package com.example.domain.model

public enum class ThemeMode(
  public val label: String,
  public val subtitle: String,
) {
  LIGHT_EMERALD("Emerald & White (Light)", "Crisp daylight clarity with signature PulseSIP emerald"),
  HIGH_CONTRAST_DARK("High-Contrast Dark", "Deep OLED obsidian with bright emerald & accessible contrast")
}
