/*
 * Builds the networking stack for provisioning calls: one Moshi instance shared by Retrofit's
 * converter and by direct JSON parsing, and a Retrofit API that creates its OkHttp client on first
 * access. Callers pass each endpoint as a full URL, so nothing here fixes a host.
 */
package com.example.data.remote

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class DynamicBackendClient {
    // Reflection-based Kotlin adapters are added last, after any generated ones
    val moshi: Moshi = Moshi.Builder()
        .addLast(KotlinJsonAdapterFactory())
        .build()

    /**
     * Built only when api is first read. It logs request and response lines only, not headers or
     * bodies.
     */
    private val okHttpClient: OkHttpClient by lazy {
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .addInterceptor(logging)
            .build()
    }

    val api: PbxBackendApi by lazy {
        Retrofit.Builder()
            // Retrofit requires a base URL; the @Url parameter in the interface supplies the real endpoint
            .baseUrl("https://localhost/")
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(PbxBackendApi::class.java)
    }

    /**
     * A top-level JSON null returns null, and malformed JSON throws.
     */
    @Throws(IOException::class)
    fun parseProvisionJson(rawJson: String): ProvisionResponse? {
        val jsonAdapter = moshi.adapter(ProvisionResponse::class.java)
        return jsonAdapter.fromJson(rawJson)
    }
}
