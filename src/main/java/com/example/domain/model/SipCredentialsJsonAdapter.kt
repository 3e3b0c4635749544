/*
 * Converts SipCredentials to and from JSON objects with Moshi. fromJson matches each key against a
 * fixed name list and decodes its value with one of five delegate adapters, rejecting explicit
 * nulls. It clears one bit per property found, and the final bitmask picks either the plain
 * constructor or a reflective call into the Kotlin defaults constructor for absent properties.
 * toJson writes all thirteen properties in the same order. The only mutable state is the cached
 * reflective constructor.
 */
package com.example.domain.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class SipCredentialsJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SipCredentials>() {
  /**
   * Order matters: selectName returns the position in this list, the when branches in fromJson use
   * that position as their case number, and position n owns mask bit 1 shl n.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("displayName", "sipUsername",
      "authId", "sipPassword", "sipDomain", "outboundProxy", "port", "transport", "stunServer",
      "provisioningApiUrl", "provisioningToken", "autoReconnectBackground", "updatedAtEpochMs")

  /**
   * This single String delegate is shared by all nine string properties; the name argument only
   * labels Moshi error messages.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "displayName")

  /**
   * Requested for the primitive int class so a JSON number decodes to an int; Boolean and Long
   * below follow the same pattern.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "port")

  private val sipTransportAdapter: JsonAdapter<SipTransport> =
      moshi.adapter(SipTransport::class.java, emptySet(), "transport")

  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "autoReconnectBackground")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "updatedAtEpochMs")

  /**
   * Holds the defaults constructor after its first lookup. It is volatile so other threads see the
   * cached value, and two threads racing only repeat the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<SipCredentials>? = null

  /**
   * The capacity 36 matches the built text exactly: 21 + 14 + 1 characters.
   */
  public override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("SipCredentials").append(')') }

  public override fun fromJson(reader: JsonReader): SipCredentials {
    var displayName: String? = null
    var sipUsername: String? = null
    var authId: String? = null
    var sipPassword: String? = null
    var sipDomain: String? = null
    var outboundProxy: String? = null
    // Primitive slots start at zero values rather than null so newInstance can unbox them into
    // int, boolean and long parameters when the key is absent; their still-set mask bit makes the
    // defaults constructor ignore them.
    var port: Int? = 0
    var transport: SipTransport? = null
    var stunServer: String? = null
    var provisioningApiUrl: String? = null
    var provisioningToken: String? = null
    var autoReconnectBackground: Boolean? = false
    var updatedAtEpochMs: Long? = 0L
    // All bits start set, meaning every property is missing; each decoded property clears bit 1
    // shl index, so only the low 13 bits ever change.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null throws a JsonDataException naming the property and reader path,
          // while an absent key is left to the defaults constructor. A repeated key overwrites the
          // earlier value and clears the same bit again.
          displayName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("displayName",
              "displayName", reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          sipUsername = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sipUsername",
              "sipUsername", reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          authId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("authId", "authId",
              reader)
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          sipPassword = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sipPassword",
              "sipPassword", reader)
          mask0 = mask0 and 8.inv()
        }
        4 -> {
          sipDomain = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sipDomain",
              "sipDomain", reader)
          mask0 = mask0 and 16.inv()
        }
        5 -> {
          outboundProxy = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("outboundProxy",
              "outboundProxy", reader)
          mask0 = mask0 and 32.inv()
        }
        6 -> {
          port = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("port", "port", reader)
          mask0 = mask0 and 64.inv()
        }
        7 -> {
          transport = sipTransportAdapter.fromJson(reader) ?: throw Util.unexpectedNull("transport",
              "transport", reader)
          mask0 = mask0 and 128.inv()
        }
        8 -> {
          stunServer = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("stunServer",
              "stunServer", reader)
          mask0 = mask0 and 256.inv()
        }
        9 -> {
          provisioningApiUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("provisioningApiUrl",
              "provisioningApiUrl", reader)
          mask0 = mask0 and 512.inv()
        }
        10 -> {
          provisioningToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("provisioningToken",
              "provisioningToken", reader)
          mask0 = mask0 and 1024.inv()
        }
        11 -> {
          autoReconnectBackground = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("autoReconnectBackground", "autoReconnectBackground",
              reader)
          mask0 = mask0 and 2048.inv()
        }
        12 -> {
          updatedAtEpochMs = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("updatedAtEpochMs",
              "updatedAtEpochMs", reader)
          mask0 = mask0 and 4096.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Discards the unmatched key's whole value, nested objects or arrays included, so the
          // loop resumes at the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffe000 is -1 with bits 0 through 12 cleared, so equality means all 13 keys were seen.
    // Example: if only port is missing, bit 6 stays set, mask0 is 0xffffe040, and control takes
    // the reflective path.
    if (mask0 == 0xffffe000.toInt()) {
      // Every property was present, call the constructor directly
      return SipCredentials(
        displayName = displayName as String,
        sipUsername = sipUsername as String,
        authId = authId as String,
        sipPassword = sipPassword as String,
        sipDomain = sipDomain as String,
        outboundProxy = outboundProxy as String,
        port = port as Int,
        transport = transport as SipTransport,
        stunServer = stunServer as String,
        provisioningApiUrl = provisioningApiUrl as String,
        provisioningToken = provisioningToken as String,
        autoReconnectBackground = autoReconnectBackground as Boolean,
        updatedAtEpochMs = updatedAtEpochMs as Long
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?:
          SipCredentials::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          Int::class.javaPrimitiveType, SipTransport::class.java, String::class.java,
          String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
          Long::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The mask tells the defaults constructor which arguments to replace with declared defaults;
      // the trailing null fills the DEFAULT_CONSTRUCTOR_MARKER parameter.
      return localConstructor.newInstance(
          displayName,
          sipUsername,
          authId,
          sipPassword,
          sipDomain,
          outboundProxy,
          port,
          transport,
          stunServer,
          provisioningApiUrl,
          provisioningToken,
          autoReconnectBackground,
          updatedAtEpochMs,
          mask0,
          null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: SipCredentials?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every property is emitted in the same order as the options list, so reading this output back
    // clears every mask bit and uses the direct constructor.
    writer.beginObject()
    writer.name("displayName")
    stringAdapter.toJson(writer, value_.displayName)
    writer.name("sipUsername")
    stringAdapter.toJson(writer, value_.sipUsername)
    writer.name("authId")
    stringAdapter.toJson(writer, value_.authId)
    writer.name("sipPassword")
    stringAdapter.toJson(writer, value_.sipPassword)
    writer.name("sipDomain")
    stringAdapter.toJson(writer, value_.sipDomain)
    writer.name("outboundProxy")
    stringAdapter.toJson(writer, value_.outboundProxy)
    writer.name("port")
    intAdapter.toJson(writer, value_.port)
    writer.name("transport")
    sipTransportAdapter.toJson(writer, value_.transport)
    writer.name("stunServer")
    stringAdapter.toJson(writer, value_.stunServer)
    writer.name("provisioningApiUrl")
    stringAdapter.toJson(writer, value_.provisioningApiUrl)
    writer.name("provisioningToken")
    stringAdapter.toJson(writer, value_.provisioningToken)
    writer.name("autoReconnectBackground")
    booleanAdapter.toJson(writer, value_.autoReconnectBackground)
    writer.name("updatedAtEpochMs")
    longAdapter.toJson(writer, value_.updatedAtEpochMs)
    writer.endObject()
  }
}
