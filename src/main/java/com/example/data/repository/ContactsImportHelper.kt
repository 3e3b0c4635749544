/*
 * Turns three kinds of outside input into app objects: CSV text and the device phonebook become
 * ContactEntity rows, and a scanned QR string becomes SipCredentials. The two contact paths share
 * one pattern: each row is trimmed, checked for a non-blank name and number, and dropped if its
 * lowercased "name|number" key was already seen in the same call. Every contact row from one call
 * gets the same createdAt timestamp. The phonebook path reports permission and query problems
 * through DeviceContactsReadResult. QR parsing reports problems by returning a failed Result.
 */
package com.example.data.repository

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import com.example.data.local.ContactEntity
import com.example.domain.model.SipCredentials
import com.example.domain.model.SipTransport
import org.json.JSONObject

object ContactsImportHelper {

    /**
     * Parses CSV content into a list of ContactEntity.
     * Supports flexible columns:
     *  - With header row: auto-detects the name / number / group / department columns by matching column labels.
     *  - No header: uses Name → Number → Group → Department.
     *
     * Also skips duplicate name + number pairs and falls back to defaultGroup when no group is given.
     */
    fun parseCsvContacts(csvContent: String, defaultGroup: String = "Personal"): List<ContactEntity> {
        // Converting "\r\n" before lone "\r" keeps Windows line endings from producing an extra
        // empty line, and blank lines are dropped before the header check.
        val lines = csvContent
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .split("\n")
            .map { it.trim() }
            .filter { it.isNotBlank() }

        // Empty or whitespace-only input returns here, so lines.first() below always has a line to
        // read.
        if (lines.isEmpty()) return emptyList()

        // Determine if first line looks like a header
        val firstLineTokens = splitCsvLine(lines.first()).map { it.lowercase().trim() }
        // Only an exact match with one of these labels marks a header row, while the index search
        // below also accepts partial matches. For example, "Display_Name,SIP_URI,Company" is a
        // header and gives name 0, number 1, no group column and department 2.
        val isHeader = firstLineTokens.any { it in setOf("name", "displayname", "display_name",
            "number", "phone", "sip", "uri", "sip_uri", "group") }

        val nameIdx: Int
        val numberIdx: Int
        val groupIdx: Int
        val deptIdx: Int
        val dataLines: List<String>

        if (isHeader) {
            // Auto-detect columns from the header row
            nameIdx   = firstLineTokens.indexOfFirst { it.contains("name") }.takeIf { it >= 0 } ?: 0
            // If no label matches, the number column falls back to position 1, just as the name
            // column falls back to position 0.
            numberIdx = firstLineTokens.indexOfFirst {
                it.contains("sip") || it.contains("number") || it.contains("phone") || it.contains("uri") || it.contains("ext")
            }.takeIf { it >= 0 } ?: 1
            // If no group column is found this stays -1, and getOrNull(-1) then yields null, so
            // every row takes defaultGroup.
            groupIdx  = firstLineTokens.indexOfFirst { it == "group" || it == "category" }
            deptIdx   = firstLineTokens.indexOfFirst { it.contains("dept") || it.contains("department") || it.contains("org") || it.contains("company") }
            dataLines = lines.drop(1)
        } else {
            // Positional: Name, Number, Group, Department
            nameIdx   = 0; numberIdx = 1; groupIdx = 2; deptIdx = 3
            // Without a header the first line is kept as data, so a header-like row that fails the
            // exact label match is imported as a contact.
            dataLines = lines
        }

        val seen = mutableSetOf<String>()      // deduplicate by name+number
        val resultList = ArrayList<ContactEntity>()
        // Read once before the loop so all rows from one import share a single createdAt value.
        val now = System.currentTimeMillis()

        for (line in dataLines) {
            val columns = splitCsvLine(line)
            // Rows too short to hold both the name and the number column are skipped. For example,
            // a row "Alice" with only one column fails when numberIdx is 1.
            if (columns.size <= maxOf(nameIdx, numberIdx)) continue

            val name   = columns.getOrNull(nameIdx)?.trim() ?: ""
            val number = columns.getOrNull(numberIdx)?.trim() ?: ""
            if (name.isBlank() || number.isBlank()) continue

            // Both parts are lowercased, so "Bob,SIP:100" and "bob,sip:100" count as one contact
            // and only the first is kept.
            val dedupKey = "${name.lowercase()}|${number.lowercase()}"
            if (!seen.add(dedupKey)) continue   // skip duplicate

            // A blank group cell is treated like a missing one and replaced by defaultGroup.
            val group      = columns.getOrNull(groupIdx)?.trim().takeIf { !it.isNullOrBlank() } ?: defaultGroup
            val department = columns.getOrNull(deptIdx)?.trim() ?: ""
            // The VIP flag comes only from the group text, compared without regard to case.
            val isVip      = group.equals("VIP", ignoreCase = true)

            resultList.add(
                ContactEntity(
                    displayName       = name,
                    sipExtensionOrUri = number,
                    department  = department,
                    isFavorite        = isVip,
                    contactGroup      = group,
                    updatedAtEpochMs  = now
                )
            )
        }
        return resultList
    }

    /**
     * Splits one CSV line on commas that lie outside double quotes and trims each field. For
     * example, "Smith, Jo",101 gives [Smith, Jo] and [101]. A trailing comma yields a final empty
     * field.
     */
    private fun splitCsvLine(line: String): List<String> {
        val tokens = mutableListOf<String>()
        val currentToken = StringBuilder()
        var insideQuote = false

        var i = 0
        while (i < line.length) {
            val c = line[i]
            if (c == '"') {
                // Inside quotes a doubled quote stands for one literal quote, so "a ""b""" becomes
                // a "b". The extra i++ skips the second quote of the pair.
                if (insideQuote && i + 1 < line.length && line[i + 1] == '"') {
                    currentToken.append('"')
                    // Skip next quote char
                    i++
                } else {
                    // Any other quote only toggles quote mode and is not copied into the field.
                    insideQuote = !insideQuote
                }
            } else if (c == ',' && !insideQuote) {
                tokens.add(currentToken.toString().trim())
                currentToken.clear()
            } else {
                currentToken.append(c)
            }
            i++
        }
        // The last field has no comma after it, so it is added here once the loop ends.
        tokens.add(currentToken.toString().trim())
        return tokens
    }

    /**
     * Reads the device's native contacts from ContactsContract provider.
     * Returns PermissionDenied when READ_CONTACTS has not been granted.
     *
     * Duplicate guard: contacts are deduplicated by name + number combination.
     */
    fun readDeviceContactsSafe(context: Context): DeviceContactsReadResult {
        // The permission is checked before the query so a missing grant returns PermissionDenied
        // rather than reaching the provider.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return DeviceContactsReadResult.PermissionDenied
        }

        return try {
            val resultList = mutableListOf<ContactEntity>()
            val resolver = context.contentResolver
            val seen = mutableSetOf<String>()   // deduplication key: "name|number"

            val projection = arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                ContactsContract.CommonDataKinds.Phone.STARRED
            )

            // Each row is one phone number, so a contact with several numbers yields several
            // entities. Rows come sorted by display name, and a null cursor is reported as an
            // empty success.
            val cursor = resolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                null, null,
                "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC"
            ) ?: return DeviceContactsReadResult.Success(emptyList())

            // use closes the cursor even when a row throws, and the catch blocks below then turn
            // that throw into a result.
            cursor.use {
                val nameIdx       = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                val numberIdx     = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                val normalizedIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)
                val starredIdx    = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED)

                val now = System.currentTimeMillis()
                while (it.moveToNext()) {
                    // getColumnIndex returns -1 for an absent column, so each read is guarded and
                    // falls back to an empty string.
                    val name       = if (nameIdx >= 0)       it.getString(nameIdx)?.trim() ?: "" else ""
                    val normalized = if (normalizedIdx >= 0) it.getString(normalizedIdx)?.trim() ?: "" else ""
                    val number     = if (numberIdx >= 0)     it.getString(numberIdx)?.trim() ?: "" else ""

                    // The normalized number is preferred and the raw number is used when it is
                    // blank. Spaces, dashes and parentheses are then removed, so "+1 (555)
                    // 010-2000" becomes "+15550102000".
                    val address = normalized.ifBlank { number }
                        .replace(Regex("[\\s\\-()]+"), "")  // normalise
                    if (address.isBlank()) continue

                    // A contact without a display name is stored under its number, and that number
                    // also feeds the dedup key.
                    val finalName = name.ifBlank { address }

                    val dedupKey = "${finalName.lowercase()}|${address.lowercase()}"
                    if (!seen.add(dedupKey)) continue   // skip duplicate

                    // STARRED set to 1 marks the contact as VIP, and the group below follows the
                    // same flag.
                    val isVip  = starredIdx >= 0 && it.getInt(starredIdx) == 1

                    resultList.add(
                        ContactEntity(
                            displayName       = finalName,
                            sipExtensionOrUri = address,
                            department  = "Mobile Phonebook",
                            isFavorite        = isVip,
                            contactGroup      = if (isVip) "VIP" else "Personal",
                            updatedAtEpochMs  = now
                        )
                    )
                }
            }
            DeviceContactsReadResult.Success(resultList)
        } catch (e: SecurityException) {
            DeviceContactsReadResult.PermissionDenied
        } catch (e: Throwable) {
            DeviceContactsReadResult.Error(e.localizedMessage ?: "Failed to query mobile contacts")
        }
    }

    /**
     * Both PermissionDenied and Error come back as an empty list, so callers that need to tell
     * them apart should use readDeviceContactsSafe.
     */
    fun readDeviceContacts(context: Context): List<ContactEntity> {
        return when (val result = readDeviceContactsSafe(context)) {
            is DeviceContactsReadResult.Success -> result.contacts
            else -> emptyList()
        }
    }

    /**
     * Parses scanned JSON or simple string-based QR provisioning packets.
     * Supports standard formats:
     * 1. PulseSIP JSON: {"sipUsername":"...","sipPassword":"...","sipDomain":"...","port":5061,"transport":"TLS","displayName":"...","stunServer":"..."}
     * 2. Classic Format: sip:username:password@domain:port?params=...
     */
    fun parseQrCredentials(rawQr: String): Result<SipCredentials> {
        // runCatching turns every exception thrown here, including a JSONException from bad JSON,
        // into Result.failure.
        return runCatching {
            val trimmedQr = rawQr.trim()
            if (trimmedQr.isBlank()) {
                throw IllegalArgumentException("Scanned QR code is empty.")
            }

            if (trimmedQr.startsWith("{")) {
                // Parse as JSON
                val json = JSONObject(trimmedQr)
                // Each field tries several key names in order, and the first non-blank value wins.
                val user   = json.optString("sipUsername").ifBlank { json.optString("username") }.ifBlank { json.optString("user") }
                val pass   = json.optString("sipPassword").ifBlank { json.optString("password") }.ifBlank { json.optString("pass") }
                val domain = json.optString("sipDomain").ifBlank { json.optString("domain") }.ifBlank { json.optString("host") }
                // An unknown transport name falls back to TLS, and matching is done after
                // uppercasing, so "tls" is accepted.
                val transportRaw = json.optString("transport", "TLS").uppercase()
                val transport = SipTransport.entries.find { it.name == transportRaw } ?: SipTransport.TLS
                // The port defaults to the default port of the chosen transport, and a value
                // outside 1..65535, such as 0, is also replaced by it.
                val port = json.optInt("port", transport.defaultPort).let {
                    if (it in 1..65535) it else transport.defaultPort
                }
                val displayName = json.optString("displayName").ifBlank { user }
                val authId = json.optString("authId").ifBlank { user }
                val outboundProxy = json.optString("outboundProxy")
                // A missing STUN server is replaced with a fixed public one, which the classic
                // format below does not set.
                val stunServer = json.optString("stunServer").ifBlank { "stun.l.google.com:19302" }
                val provApi = json.optString("provisioningApiUrl")
                val provT   = json.optString("provisioningToken")

                val creds = SipCredentials(
                    displayName = displayName,
                    sipUsername = user,
                    authId = authId,
                    sipPassword = pass,
                    sipDomain = domain,
                    outboundProxy = outboundProxy,
                    port = port,
                    transport = transport,
                    stunServer = stunServer,
                    provisioningApiUrl = provApi,
                    provisioningToken = provT
                )
                // Returning or failing is decided by SipCredentials.isValidForRegistration, so the
                // required fields depend on that method.
                if (!creds.isValidForRegistration()) {
                    throw IllegalArgumentException("QR JSON missing required sipUsername, sipPassword, or sipDomain.")
                }
                creds
            } else {
                // Parse classic format: sip:user:password@pbx.example:5061?transport=TLS&display=...
                var working = when {
                    // Only the scheme is removed here. A "sips:" prefix does not by itself select
                    // TLS, because the transport comes only from the query.
                    trimmedQr.startsWith("pulsesip://", ignoreCase = true) ->
                        trimmedQr.substringAfter("://")
                    trimmedQr.startsWith("sips:", ignoreCase = true) ->
                        trimmedQr.substringAfter(":")
                    trimmedQr.startsWith("sip:", ignoreCase = true) ->
                        trimmedQr.substringAfter(":")
                    else -> trimmedQr
                }

                // Only the first '?' splits, so later '?' characters stay in the query part.
                val (authPart, queryPart) = if (working.contains('?')) {
                    val queryParts = working.split('?', limit = 2)
                    Pair(queryParts[0], queryParts[1])
                } else Pair(working, "")

                if (!authPart.contains('@')) {
                    throw IllegalArgumentException("Invalid SIP QR format. Expected JSON or sip:user:pass@domain.")
                }

                val credsPart = authPart.substringBeforeLast('@')
                val hostPart = authPart.substringAfterLast('@')

                val userPart = credsPart.substringBefore(':')
                val passPart = if (credsPart.contains(':')) credsPart.substringAfter(':') else ""

                // Parse parameters
                val params = queryPart.split('&').mapNotNull { pair ->
                    if (pair.contains('=')) {
                        // Keys are lowercased and values kept as given, so Transport=tls still
                        // works after the value is uppercased. Pairs without '=' are ignored, and
                        // a repeated key keeps its last value.
                        val kv = pair.split('=', limit = 2)
                        kv[0].lowercase() to kv[1]
                    } else null
                }.toMap()

                val domainPart = hostPart.substringBefore(':')
                val transportRaw = (params["transport"] ?: "TLS").uppercase()
                val transportRes = SipTransport.entries.find { it.name == transportRaw } ?: SipTransport.TLS
                // A missing, non-numeric or out-of-range port falls back to the transport's
                // default port.
                val portRaw = hostPart.substringAfter(':', "").toIntOrNull()?.takeIf { it in 1..65535 }
                val portRes = portRaw ?: transportRes.defaultPort

                // A password in the user part wins over password or pass query parameters, and
                // display name and auth ID fall back to the username.
                val credsRes = SipCredentials(
                    displayName = params["display"] ?: params["name"] ?: userPart,
                    sipUsername = userPart,
                    authId = params["authid"] ?: userPart,
                    sipPassword = if (passPart.isNotBlank()) passPart else params["password"] ?: params["pass"] ?: "",
                    sipDomain = domainPart,
                    outboundProxy = params["proxy"] ?: "",
                    port = portRes,
                    transport = transportRes
                )
                if (!credsRes.isValidForRegistration()) {
                    throw IllegalArgumentException("QR code missing SIP username, password, or server domain.")
                }
                credsRes
            }
        }
    }

    /**
     * Lets callers tell a refused permission apart from a query failure instead of getting only an
     * empty list.
     */
    sealed interface DeviceContactsReadResult {
        data class Success(val contacts: List<ContactEntity>) : DeviceContactsReadResult
        data object PermissionDenied : DeviceContactsReadResult
        data class Error(val message: String) : DeviceContactsReadResult
    }
}
