/*
 * Delegates to ContactsImportHelper.readDeviceContactsSafe, returning its device contacts read
 * result unchanged.
 */
package com.example.ui

import android.content.Context

import com.example.data.repository.ContactsImportHelper

suspend fun PulseSipViewModel.readDeviceContacts(context: Context): ContactsImportHelper.DeviceContactsReadResult =
    ContactsImportHelper.readDeviceContactsSafe(context)
