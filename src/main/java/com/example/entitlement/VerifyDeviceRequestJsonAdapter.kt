/*
 * Reads and writes VerifyDeviceRequest as a JSON object with four snake_case string keys. fromJson
 * matches each key by index against options, holds the values in locals and builds the request
 * only after endObject, so a missing or null key fails with an exception. toJson writes all four
 * keys in a fixed order through one shared String adapter.
 */
package com.example.entitlement

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class VerifyDeviceRequestJsonAdapter(moshi: Moshi) : JsonAdapter<VerifyDeviceRequest>() {
  /**
   * Position in this list is the index selectName returns, so cases 0 to 3 in fromJson must keep
   * this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("sip_domain", "sip_username",
      "device_uuid", "device_model")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "sipDomain")

  /**
   * Capacity 41 is the exact length of the text built, GeneratedJsonAdapter(VerifyDeviceRequest).
   */
  public override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("VerifyDeviceRequest").append(')') }

  public override fun fromJson(reader: JsonReader): VerifyDeviceRequest {
    var sipDomain: String? = null
    var sipUsername: String? = null
    var deviceUuid: String? = null
    var deviceModel: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A key that appears twice is read both times and the later value wins; an explicit JSON
      // null throws at once rather than at the final check.
      when (reader.selectName(options)) {
        0 -> {
            // sipDomain was not null.
            sipDomain = stringAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("sipDomain", "sip_domain", reader)
        }
        1 -> {
            // sipUsername was not null.
            sipUsername = stringAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("sipUsername", "sip_username", reader)
        }
        2 -> {
            // deviceUuid was not null.
            deviceUuid = stringAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("deviceUuid", "device_uuid", reader)
        }
        3 -> {
            // deviceModel was not null.
            deviceModel = stringAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("deviceModel", "device_model", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Arguments are checked left to right, so for an empty object the reported missing property is
    // sipDomain.
    return VerifyDeviceRequest(
        sipDomain = sipDomain ?: throw Util.missingProperty("sipDomain", "sip_domain", reader),
        sipUsername = sipUsername ?: throw Util.missingProperty("sipUsername", "sip_username",
            reader),
        deviceUuid = deviceUuid ?: throw Util.missingProperty("deviceUuid", "device_uuid",
            reader),
        deviceModel = deviceModel ?: throw Util.missingProperty("deviceModel", "device_model",
            reader)
    )
  }

  /**
   * Keys come out in this order whatever order they were read in; a null request throws instead of
   * writing JSON null.
   */
  public override fun toJson(writer: JsonWriter, value_: VerifyDeviceRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("sip_domain")
    stringAdapter.toJson(writer, value_.sipDomain)
    writer.name("sip_username")
    stringAdapter.toJson(writer, value_.sipUsername)
    writer.name("device_uuid")
    stringAdapter.toJson(writer, value_.deviceUuid)
    writer.name("device_model")
    stringAdapter.toJson(writer, value_.deviceModel)
    writer.endObject()
  }
}
