package com.example.ui.screens

import com.example.domain.model.AppFeatureSettings

private class SettingsVaultSectionAction(
    private val featureSettings: AppFeatureSettings?,
    private val onRequestBiometricUnlockForSection: (SettingsSection) -> Unit,
    private val onSelectSection: (SettingsSection) -> Unit,
) : (SettingsSection) -> Unit {
    /**
     * Every section goes through openProtectedOrDirect with both callbacks. featureSettings may be
     * null and is passed on unchanged.
     */
    override fun invoke(section: SettingsSection) {
        openProtectedOrDirect(
            featureSettings = featureSettings,
            onRequestBiometricUnlockForSection = onRequestBiometricUnlockForSection,
            onSelectSection = onSelectSection,
            section = section,
        )
    }
}
