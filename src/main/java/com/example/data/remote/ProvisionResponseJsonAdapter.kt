/*
 * Converts provisioning JSON objects to and from ProvisionResponse with Moshi, mapping snake_case
 * keys such as sip_username or stun_server onto its properties. fromJson reads keys in any order,
 * skips unknown ones and records in a bitmask which of the fourteen known keys appeared. toJson
 * writes all fourteen keys in a fixed order. All String properties share one nullable String
 * adapter and port uses a nullable Int adapter, both fetched once at construction. When a key is
 * absent, a constructor found by reflection and cached across calls lets that property fall back
 * to the class's own default.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class ProvisionResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ProvisionResponse>() {
    /**
     * The index order here must match the when branches in fromJson: selectName returns 0 for
     * display_name through 13 for stun_server, and -1 for any other key. Reordering one side alone
     * would assign values to the wrong property.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("display_name",
        "sip_username",
        "username",
        "extension",
        "auth_id",
        "sip_password",
        "password",
        "sip_domain",
        "domain",
        "pbx_host",
        "outbound_proxy",
        "port",
        "transport",
        "stun_server")

    /**
     * This single adapter serves all thirteen String properties and accepts JSON null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "displayName")

    /**
     * The boxed Integer type lets a JSON null port stay null instead of failing as a primitive.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "port")

    /**
     * This stays null until the first object that lacks a known key, and is reused after that;
     * Volatile makes a lookup on one thread visible to others.
     */
    @Volatile
    private var constructorRef: Constructor<ProvisionResponse>? = null

    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("ProvisionResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): ProvisionResponse {
        var displayName: String? = null
        var sipUsername: String? = null
        var username: String? = null
        var extension: String? = null
        var authId: String? = null
        var sipPassword: String? = null
        var password: String? = null
        var sipDomain: String? = null
        var domain: String? = null
        var pbxHost: String? = null
        var outboundProxy: String? = null
        var port: Int? = null
        var transport: String? = null
        var stunServer: String? = null
        // All bits start set. Each known key clears its own bit, from 1 for display_name up to
        // 8192 for stun_server, so any bit still set marks an absent key. A key present with JSON
        // null still clears its bit.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // This skips the whole value, including nested objects or arrays, so reading
                    // resumes at the next key.
                    reader.skipValue()
                }
                0 -> {
                    displayName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    sipUsername = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    username = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    extension = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    authId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 16.inv()
                }
                5 -> {
                    sipPassword = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 32.inv()
                }
                6 -> {
                    password = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 64.inv()
                }
                7 -> {
                    sipDomain = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 128.inv()
                }
                8 -> {
                    domain = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 256.inv()
                }
                9 -> {
                    pbxHost = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 512.inv()
                }
                10 -> {
                    outboundProxy = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 1024.inv()
                }
                11 -> {
                    // A fractional or non-numeric port makes the Int adapter throw, which aborts
                    // the entire read.
                    port = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 2048.inv()
                }
                12 -> {
                    transport = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 4096.inv()
                }
                13 -> {
                    stunServer = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 8192.inv()
                }
                else -> {
                }
            }
        }
        reader.endObject()
        // 0xffffc000 is -1 with the low 14 bits cleared, so every known key was seen. Each
        // property then has an explicit value, and the primary constructor is called without
        // reflection.
        if (mask0 == 0xffffc000.toInt()) {
            return ProvisionResponse(
                displayName = displayName,
                sipUsername = sipUsername,
                username = username,
                extension = extension,
                authId = authId,
                sipPassword = sipPassword,
                password = password,
                sipDomain = sipDomain,
                domain = domain,
                pbxHost = pbxHost,
                outboundProxy = outboundProxy,
                port = port,
                transport = transport,
                stunServer = stunServer,
            )
        }
        // At least one key was absent. Kotlin's defaults constructor takes the 14 values, an int
        // mask and a marker, and uses the declared default for each parameter whose mask bit is
        // set. Example: a body without port and transport leaves bits 2048 and 4096 set, so those
        // two get defaults and the nulls passed for them are ignored.
        val localConstructor = constructorRef ?:
                ProvisionResponse::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, String::class.java, String::class.java, String::class.java,
                String::class.java, String::class.java, String::class.java, String::class.java,
                String::class.java, String::class.java, Int::class.javaObjectType,
                String::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also{ constructorRef = it }
        // mask0 is passed unchanged, since the constructor tests only the low 14 bits; the
        // trailing null fills the marker parameter.
        return localConstructor.newInstance(
            displayName,
            sipUsername,
            username,
            extension,
            authId,
            sipPassword,
            password,
            sipDomain,
            domain,
            pbxHost,
            outboundProxy,
            port,
            transport,
            stunServer,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: ProvisionResponse?) {
        // A null object is handled only by a nullSafe() wrapper, before this method is reached.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every property is written, nulls included; whether a null pair appears in the output
        // depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("display_name")
        nullableStringAdapter.toJson(writer, value_.displayName)
        writer.name("sip_username")
        nullableStringAdapter.toJson(writer, value_.sipUsername)
        writer.name("username")
        nullableStringAdapter.toJson(writer, value_.username)
        writer.name("extension")
        nullableStringAdapter.toJson(writer, value_.extension)
        writer.name("auth_id")
        nullableStringAdapter.toJson(writer, value_.authId)
        writer.name("sip_password")
        nullableStringAdapter.toJson(writer, value_.sipPassword)
        writer.name("password")
        nullableStringAdapter.toJson(writer, value_.password)
        writer.name("sip_domain")
        nullableStringAdapter.toJson(writer, value_.sipDomain)
        writer.name("domain")
        nullableStringAdapter.toJson(writer, value_.domain)
        writer.name("pbx_host")
        nullableStringAdapter.toJson(writer, value_.pbxHost)
        writer.name("outbound_proxy")
        nullableStringAdapter.toJson(writer, value_.outboundProxy)
        writer.name("port")
        nullableIntAdapter.toJson(writer, value_.port)
        writer.name("transport")
        nullableStringAdapter.toJson(writer, value_.transport)
        writer.name("stun_server")
        nullableStringAdapter.toJson(writer, value_.stunServer)
        writer.endObject()
    }
}
