package com.example.ui.screens

import com.example.domain.model.AppFeatureSettings

internal class SettingsVaultSectionAction(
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

/**
 * Sections that hold the SIP credentials or the lock itself. While the biometric lock is on they
 * open only after BiometricAuthHelper confirms the user.
 */
internal val BIOMETRIC_PROTECTED_SECTIONS = setOf(
    SettingsSection.SIP_ACCOUNT,
    SettingsSection.BIOMETRIC_LOCK,
    SettingsSection.SECURITY_VAULT,
)

/**
 * Null settings (not read yet) count as lock off.
 */
internal fun openProtectedOrDirect(
    featureSettings: AppFeatureSettings?,
    onRequestBiometricUnlockForSection: (SettingsSection) -> Unit,
    onSelectSection: (SettingsSection) -> Unit,
    section: SettingsSection,
) {
    if (featureSettings?.biometricLockEnabled == true && section in BIOMETRIC_PROTECTED_SECTIONS) {
        onRequestBiometricUnlockForSection(section)
    } else {
        onSelectSection(section)
    }
}
