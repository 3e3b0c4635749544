/*
 * Converts JSON objects to SavedSipAccountSummary and back with Moshi. fromJson reads each known
 * name into a nullable local, records in mask0 whether isActive was present, then calls either the
 * normal constructor or a reflectively found defaults constructor, which is cached in
 * constructorRef across calls. toJson writes all seven properties in a fixed order.
 */
package com.example.domain.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SavedSipAccountSummaryJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SavedSipAccountSummary>() {
  /**
   * selectName returns a position in this list, so the when branches in fromJson depend on this
   * order; reordering names requires renumbering those cases.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "displayName",
      "sipUsername", "sipDomain", "port", "transport", "isActive")

  /**
   * One String adapter serves id, displayName, sipUsername and sipDomain.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "port")

  private val sipTransportAdapter: JsonAdapter<SipTransport> =
      moshi.adapter(SipTransport::class.java, emptySet(), "transport")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "isActive")

  /**
   * Looked up lazily on the first read that lacks isActive. Volatile makes a stored reference
   * visible to other threads; two racing threads may each look it up, and either result works.
   */
  @Volatile
  private var constructorRef: Constructor<SavedSipAccountSummary>? = null

  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("SavedSipAccountSummary").append(')')
    }

  override fun fromJson(reader: JsonReader): SavedSipAccountSummary {
    var id: String? = null
    var displayName: String? = null
    var sipUsername: String? = null
    var sipDomain: String? = null
    var port: Int? = null
    var transport: SipTransport? = null
    // The false here is only a placeholder. When isActive is absent, its mask bit stays set and
    // the defaults constructor uses the declared default instead.
    var isActive: Boolean? = false
    // All bits set means every defaultable parameter still takes its default. Only isActive has a
    // default here, so only its bit is ever cleared.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null is rejected here as unexpectedNull. A name missing from the
          // input is reported later as missingProperty.
          id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        }
        1 -> {
          displayName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("displayName",
              "displayName", reader)
        }
        2 -> {
          sipUsername = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sipUsername",
              "sipUsername", reader)
        }
        3 -> {
          sipDomain = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sipDomain",
              "sipDomain", reader)
        }
        4 -> {
          port = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("port", "port", reader)
        }
        5 -> {
          transport = sipTransportAdapter.fromJson(reader) ?: throw Util.unexpectedNull("transport",
              "transport", reader)
        }
        6 -> {
          isActive = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isActive",
              "isActive", reader)
          // 0x40 is bit 6, the seventh constructor parameter (isActive). For example, -1 and
          // 0x40.inv() gives 0xffffffbf.
          mask0 = mask0 and 0x40.inv()
        }
      }
    }
    reader.endObject()
    // This equals 0xffffffbf only when isActive was read. In that case every value is known and no
    // reflection is needed.
    if (mask0 == 0xffffffbf.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return SavedSipAccountSummary(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        displayName = displayName ?: throw Util.missingProperty("displayName", "displayName",
            reader),
        sipUsername = sipUsername ?: throw Util.missingProperty("sipUsername", "sipUsername",
            reader),
        sipDomain = sipDomain ?: throw Util.missingProperty("sipDomain", "sipDomain", reader),
        port = port ?: throw Util.missingProperty("port", "port", reader),
        transport = transport ?: throw Util.missingProperty("transport", "transport", reader),
        isActive = isActive!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<SavedSipAccountSummary> =
          this.constructorRef ?:
          SavedSipAccountSummary::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          SipTransport::class.java, Boolean::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Required fields that are missing still throw before the call. mask0 tells the synthetic
      // constructor to replace isActive with its default, and the trailing null fills the marker
      // parameter.
      return localConstructor.newInstance(
          id ?: throw Util.missingProperty("id", "id", reader),
          displayName ?: throw Util.missingProperty("displayName", "displayName", reader),
          sipUsername ?: throw Util.missingProperty("sipUsername", "sipUsername", reader),
          sipDomain ?: throw Util.missingProperty("sipDomain", "sipDomain", reader),
          port ?: throw Util.missingProperty("port", "port", reader),
          transport ?: throw Util.missingProperty("transport", "transport", reader),
          isActive,
          mask0,
          /* DefaultConstructorMarker */ null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: SavedSipAccountSummary?) {
    // This adapter never accepts a null value; nullable positions need the nullSafe wrapper.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every property is always written, including isActive, so output read back by fromJson takes
    // the direct-constructor path.
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("displayName")
    stringAdapter.toJson(writer, value_.displayName)
    writer.name("sipUsername")
    stringAdapter.toJson(writer, value_.sipUsername)
    writer.name("sipDomain")
    stringAdapter.toJson(writer, value_.sipDomain)
    writer.name("port")
    intAdapter.toJson(writer, value_.port)
    writer.name("transport")
    sipTransportAdapter.toJson(writer, value_.transport)
    writer.name("isActive")
    booleanAdapter.toJson(writer, value_.isActive)
    writer.endObject()
  }
}
