package com.example.entitlement

import com.example.BuildConfig
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Client of the entitlement (licence) server at BuildConfig.ENTITLEMENT_BASE_URL. The JVM system
 * property pulsesip.entitlement.baseUrl points it at another server (loopback in tests).
 */
object EntitlementApiClient {
    const val BASE_URL_PROPERTY = "pulsesip.entitlement.baseUrl"

    interface EntitlementApi {
        /** Non-2xx replies throw HttpException. */
        @POST("verify-device")
        suspend fun verifyDevice(@Body request: VerifyDeviceRequest): VerifyDeviceResponse

        @GET("public-key")
        suspend fun fetchPublicKeyPem(): Response<ResponseBody>
    }

    private val moshi: Moshi = Moshi.Builder()
        .addLast(KotlinJsonAdapterFactory())
        .build()

    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    @Volatile
    private var cached: Pair<String, EntitlementApi>? = null

    /** Rebuilt only when the base URL changes. */
    val service: EntitlementApi
        get() {
            val baseUrl = System.getProperty(BASE_URL_PROPERTY) ?: BuildConfig.ENTITLEMENT_BASE_URL
            cached?.let { (url, api) -> if (url == baseUrl) return api }
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
                .create(EntitlementApi::class.java)
                .also { cached = baseUrl to it }
        }

    /**
     * The server's public key as PEM text, or "" when it cannot be had (network error or
     * non-2xx reply); callers treat a blank answer as no key.
     */
    suspend fun fetchPublicKeyPemText(): String = runCatching {
        val response = service.fetchPublicKeyPem()
        if (response.isSuccessful) response.body()?.string().orEmpty() else ""
    }.getOrDefault("")
}
