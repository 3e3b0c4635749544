/*
 * Reads and writes VerifyDeviceResponse as a JSON object of ten optional keys. fromJson stores
 * each key it meets in a local and clears that key's bit in mask0. Afterwards it calls the primary
 * constructor directly when all ten arrived; otherwise it uses the Kotlin default-argument
 * constructor, found by reflection and cached in constructorRef, which fills defaults for the bits
 * still set. toJson writes all ten keys in a fixed order.
 */
package com.example.entitlement

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class VerifyDeviceResponseJsonAdapter(moshi: Moshi) : JsonAdapter<VerifyDeviceResponse>() {
  /**
   * Position in this list is both the case index in fromJson and the bit index in mask0, so a
   * reorder must update both.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("tier", "jwt", "reason", "error",
      "message", "seats_used", "seats_limit", "expires_at", "renewal_date", "plan")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "tier")

  /**
   * Boxed Integer type, so seat counts can be null.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "seatsUsed")

  @Volatile
  private var constructorRef: Constructor<VerifyDeviceResponse>? = null

  public override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("VerifyDeviceResponse").append(')') }

  public override fun fromJson(reader: JsonReader): VerifyDeviceResponse {
    var tier: String? = null
    var jwt: String? = null
    var reason: String? = null
    var error: String? = null
    var message: String? = null
    var seatsUsed: Int? = null
    var seatsLimit: Int? = null
    var expiresAt: String? = null
    var renewalDate: String? = null
    var plan: String? = null
    // Starts with every bit set; bit i still set means key i was never seen, so that parameter
    // falls back to its default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            tier = nullableStringAdapter.fromJson(reader)
            // For example, -1 and 0xfffffffe clears bit 0 only, recording that tier was present
            // even if its value was null.
            mask0 = mask0 and (0xfffffffe.toInt())
        }
        1 -> {
            jwt = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (0xfffffffd.toInt())
        }
        2 -> {
            reason = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (0xfffffffb.toInt())
        }
        3 -> {
            error = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (0xfffffff7.toInt())
        }
        4 -> {
            message = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (0xffffffef.toInt())
        }
        5 -> {
            seatsUsed = nullableIntAdapter.fromJson(reader)
            mask0 = mask0 and (0xffffffdf.toInt())
        }
        6 -> {
            seatsLimit = nullableIntAdapter.fromJson(reader)
            mask0 = mask0 and (0xffffffbf.toInt())
        }
        7 -> {
            expiresAt = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (0xffffff7f.toInt())
        }
        8 -> {
            renewalDate = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (0xfffffeff.toInt())
        }
        9 -> {
            plan = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (0xfffffdff.toInt())
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This value has only the low ten bits cleared, meaning every key was present; the upper 22
    // bits stay set from the initial -1.
    if (mask0 == 0xfffffc00.toInt()) {
      return VerifyDeviceResponse(
          tier = tier,
          jwt = jwt,
          reason = reason,
          error = error,
          message = message,
          seatsUsed = seatsUsed,
          seatsLimit = seatsLimit,
          expiresAt = expiresAt,
          renewalDate = renewalDate,
          plan = plan
      )
    }
    var localConstructor = this.constructorRef
    if (localConstructor == null) {
      // The signature is the ten fields, then an int bitmask and the marker class; newInstance
      // below passes mask0 and null in those last two slots.
      localConstructor = VerifyDeviceResponse::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          Int::class.javaObjectType, Int::class.javaObjectType, String::class.java,
          String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER)
      this.constructorRef = localConstructor
    }
    // Example: for {"jwt":"x"} mask0 is 0xfffffffd, so bit 0 is still set and tier becomes free
    // while the other unseen fields become null.
    return localConstructor.newInstance(
        tier,
        jwt,
        reason,
        error,
        message,
        seatsUsed,
        seatsLimit,
        expiresAt,
        renewalDate,
        plan,
        mask0,
        null
    )
  }

  /**
   * A null tier written here and read back returns as free if the writer omits nulls, but stays
   * null if it serializes them.
   */
  public override fun toJson(writer: JsonWriter, value_: VerifyDeviceResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("tier")
    nullableStringAdapter.toJson(writer, value_.tier)
    writer.name("jwt")
    nullableStringAdapter.toJson(writer, value_.jwt)
    writer.name("reason")
    nullableStringAdapter.toJson(writer, value_.reason)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.name("seats_used")
    nullableIntAdapter.toJson(writer, value_.seatsUsed)
    writer.name("seats_limit")
    nullableIntAdapter.toJson(writer, value_.seatsLimit)
    writer.name("expires_at")
    nullableStringAdapter.toJson(writer, value_.expiresAt)
    writer.name("renewal_date")
    nullableStringAdapter.toJson(writer, value_.renewalDate)
    writer.name("plan")
    nullableStringAdapter.toJson(writer, value_.plan)
    writer.endObject()
  }
}
