/*
 * Declares one provisioning POST to a caller-supplied absolute URL; the Response wrapper leaves
 * HTTP error statuses for the caller to check.
 */
package com.example.data.remote

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Url

interface PbxBackendApi {
    @POST
    suspend fun provisionAccount(
        @Url fullUrl: String,
        @HeaderMap headers: Map<String, String>,
        @Body request: ProvisionRequest
    ): Response<ProvisionResponse>
}
