/*
 * Reads and writes ContactPiiPayload as a JSON object with four string members, sending every
 * value through one String adapter taken from the Moshi instance. Because the payload class is
 * marked generateAdapter = true, Moshi looks this class up by its name. fromJson matches member
 * names against a prebuilt options table and skips unknown members. It throws a Moshi exception
 * when a field is an explicit null or is missing. toJson writes the four names in a fixed order.
 */
package com.example.security

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ContactPiiPayloadJsonAdapter(moshi: Moshi) : JsonAdapter<ContactPiiPayload>() {

    private val options: JsonReader.Options =
        JsonReader.Options.of("displayName", "sipExtensionOrUri", "department", "contactGroup")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "displayName")

    override fun toString(): String = "GeneratedJsonAdapter(" + "ContactPiiPayload" + ")"

    override fun fromJson(reader: JsonReader): ContactPiiPayload {
        var displayName: String? = null
        var sipExtensionOrUri: String? = null
        var department: String? = null
        var contactGroup: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the matching index in options, for example 3 for "contactGroup",
            // or -1 for a name not in the table.
            when (reader.selectName(options)) {
                // An explicit JSON null for a known field throws here rather than leaving the
                // field unset. A repeated key simply overwrites the earlier value.
                0 -> displayName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("displayName", "displayName", reader)
                1 -> sipExtensionOrUri = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sipExtensionOrUri", "sipExtensionOrUri", reader)
                2 -> department = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("department", "department", reader)
                3 -> contactGroup = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("contactGroup", "contactGroup", reader)
                -1 -> {
                    // Both the name and its value must be skipped, so that extra keys in stored
                    // JSON are ignored instead of failing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Any field whose name never appeared is still null and raises a missing-property error.
        return ContactPiiPayload(
            displayName = displayName ?: throw Util.missingProperty("displayName", "displayName", reader),
            sipExtensionOrUri = sipExtensionOrUri ?: throw Util.missingProperty("sipExtensionOrUri", "sipExtensionOrUri", reader),
            department = department ?: throw Util.missingProperty("department", "department", reader),
            contactGroup = contactGroup ?: throw Util.missingProperty("contactGroup", "contactGroup", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: ContactPiiPayload?) {
        // Nullable values must go through a nullSafe() wrapper, which handles null before calling
        // this method.
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("displayName")
        stringAdapter.toJson(writer, value_.displayName)
        writer.name("sipExtensionOrUri")
        stringAdapter.toJson(writer, value_.sipExtensionOrUri)
        writer.name("department")
        stringAdapter.toJson(writer, value_.department)
        writer.name("contactGroup")
        stringAdapter.toJson(writer, value_.contactGroup)
        writer.endObject()
    }
}
