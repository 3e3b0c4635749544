/*
 * Reads and writes ProvisionRequest as a JSON object with four string keys, and Moshi's lookup for
 * @JsonClass(generateAdapter = true) types finds it by name. fromJson collects values into locals
 * and records in a bitmask which defaulted ones arrived. It then calls either the primary
 * constructor or Kotlin's default-argument constructor, whose reflective handle is cached.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Generated-style Moshi adapter for ProvisionRequest.
 */
class ProvisionRequestJsonAdapter(moshi: Moshi) : JsonAdapter<ProvisionRequest>() {
    /**
     * The position of each name is the index selectName returns, so reordering these breaks the
     * when branches below.
     */
    private val options = JsonReader.Options.of("identifier", "token", "platform", "device_name")
    /**
     * One nullable String adapter serves all four keys; the callers reject nulls, not the adapter.
     */
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "identifier")

    @Volatile
    private var constructorRef: Constructor<ProvisionRequest>? = null

    override fun fromJson(reader: JsonReader): ProvisionRequest? {
        var identifier: String? = null
        var token: String? = null
        var platform: String? = null
        var deviceNameVal: String? = null
        // Every bit set means every parameter takes its default; bit 2 (platform) and bit 3
        // (device_name) are cleared when those keys appear.
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null throws at once, while an absent key is reported only after
                // the loop.
                0 -> identifier = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("identifier", "identifier", reader)
                1 -> token = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("token", "token", reader)
                2 -> {
                    platform = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("platform", "platform", reader)
                    mask = mask and 4.inv()
                }
                3 -> {
                    deviceNameVal = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceName", "device_name", reader)
                    mask = mask and 8.inv()
                }
                -1 -> {
                    // Unknown keys are consumed and ignored, so extra fields do not fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // -1 with bits 2 and 3 cleared is -13, so both values are non-null here and the plain
        // constructor suffices.
        if (mask == -13) { // both defaulted parameters were present in the JSON
            return ProvisionRequest(
                identifier ?: throw Util.missingProperty("identifier", "identifier", reader),
                token ?: throw Util.missingProperty("token", "token", reader),
                platform!!,
                deviceNameVal!!
            )
        }

        val currentCtor = constructorRef ?: run {
            val newCtor = ProvisionRequest::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
            )
            constructorRef = newCtor
            newCtor
        }

        // Example: if only identifier and token are sent, mask stays -1, so platform becomes
        // "android" and deviceName becomes Build.MODEL. The nulls passed for them are ignored.
        return currentCtor.newInstance(
            identifier ?: throw Util.missingProperty("identifier", "identifier", reader),
            token ?: throw Util.missingProperty("token", "token", reader),
            platform,
            deviceNameVal,
            mask,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: ProvisionRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("identifier")
        stringAdapter.toJson(writer, value.identifier)
        writer.name("token")
        stringAdapter.toJson(writer, value.token)
        writer.name("platform")
        stringAdapter.toJson(writer, value.platform)
        writer.name("device_name")
        stringAdapter.toJson(writer, value.deviceName)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(ProvisionRequest)"
}
