/*
 * The backend's HTTP API (Retrofit). Every answer is wrapped in ApiEnvelope; the session token goes
 * as a Bearer header through the client's interceptor. Paths are all in this one file.
 */
package `fun`.welmetra.app.data.remote

import `fun`.welmetra.app.data.model.*
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Every call is a suspend function that returns the backend's envelope. The view model unwraps it
 * with its ok() helper, which turns a refused envelope into an exception.
 */
interface WelmetraApi {
    @GET("api/health") suspend fun health(): ApiEnvelope<HealthResponse>
    @POST("api/auth/nonce") suspend fun requestNonce(@Body body: NonceRequest): ApiEnvelope<NonceResponse>
    /**
     * Verification takes a plain string map. The view model sends wallet_address, signature, nonce
     * and provider in it.
     */
    @POST("api/auth/verify") suspend fun verifySignature(@Body body: Map<String, String>): ApiEnvelope<AuthVerifyResponse>
    @GET("api/me") suspend fun me(): ApiEnvelope<UserDto>
    /**
     * Retrofit leaves null query parameters out of the URL, so with both arguments null the
     * unfiltered feed is requested.
     */
    @GET("api/campaigns") suspend fun campaigns(@Query("category") category: String? = null, @Query("q") query: String? = null): ApiEnvelope<CampaignsFeedDto>
    @GET("api/campaigns/{id}") suspend fun campaign(@Path("id") id: Long): ApiEnvelope<CampaignDto>
    @POST("api/campaigns") suspend fun createCampaign(@Body body: CreateCampaignRequest): ApiEnvelope<CreateCampaignResponse>
    @PUT("api/campaigns/{id}") suspend fun editCampaign(@Path("id") id: Long, @Body body: CreateCampaignRequest): ApiEnvelope<CampaignDto>
    @POST("api/campaigns/verify-fee") suspend fun verifyFee(@Body body: VerifyFeeRequest): ApiEnvelope<CreateCampaignResponse>
    @GET("api/campaigns/{id}/updates") suspend fun campaignUpdates(@Path("id") id: Long): ApiEnvelope<List<CampaignUpdateDto>>
    @POST("api/campaigns/{id}/updates") suspend fun postUpdate(@Path("id") id: Long, @Body body: CreateUpdateRequest): ApiEnvelope<CampaignUpdateDto>
    @GET("api/my/campaigns") suspend fun myCampaigns(): ApiEnvelope<List<CampaignDto>>
    @GET("api/solana/blockhash") suspend fun blockhash(): ApiEnvelope<BlockhashResponse>
    @POST("api/solana/send") suspend fun sendTransaction(@Body body: SendTransactionRequest): ApiEnvelope<SendTransactionResponse>
    @POST("api/donations/verify") suspend fun verifyDonation(@Body body: VerifyDonationRequest): ApiEnvelope<DonationDto>
    @GET("api/transactions") suspend fun transactions(): ApiEnvelope<List<TransactionItemDto>>
    @GET("api/notifications") suspend fun notifications(): ApiEnvelope<List<NotificationDto>>
    @POST("api/notifications/{id}/read") suspend fun markNotificationRead(@Path("id") id: Long): ApiEnvelope<NotificationDto>
    @POST("api/profile") suspend fun updateProfile(@Body body: UpdateProfileRequest): ApiEnvelope<UserDto>
    /**
     * Calls whose answer data the app does not read are typed as Any.
     */
    @POST("api/block") suspend fun blockWallet(@Body body: BlockWalletRequest): ApiEnvelope<Any>
    @POST("api/reports") suspend fun report(@Body body: ReportRequest): ApiEnvelope<Any>
    @POST("api/calls") suspend fun initiateCall(@Body body: InitiateCallRequest): ApiEnvelope<CallSessionDto>
    @POST("api/calls/{uuid}/end") suspend fun endCall(@Path("uuid") uuid: String): ApiEnvelope<CallSessionDto>
    @GET("api/calls/incoming") suspend fun incomingCall(): ApiEnvelope<CallSessionDto>
    /**
     * sendSignal and postSignal post to the same signals path. They differ only in the body type,
     * SendSignalRequest or CallSignalRequest.
     */
    @POST("api/calls/{uuid}/signals") suspend fun sendSignal(@Path("uuid") uuid: String, @Body body: SendSignalRequest): ApiEnvelope<Any>
    @POST("api/calls/{uuid}/signals") suspend fun postSignal(@Path("uuid") uuid: String, @Body body: CallSignalRequest): ApiEnvelope<Any>
    /**
     * The since_id query carries the given id to the backend for this poll.
     */
    @GET("api/calls/{uuid}/signals") suspend fun pollSignals(@Path("uuid") uuid: String, @Query("since_id") sinceId: Long): ApiEnvelope<CallSignalsPollResponse>

    companion object {
        // The interceptor calls the token supplier on every request, so signing in or out takes
        // effect without rebuilding the client. Retrofit requires baseUrl to end with a slash for
        // these relative paths to resolve.
        fun create(baseUrl: String, token: () -> String?): WelmetraApi {
            val client = OkHttpClient.Builder().addInterceptor { chain ->
                val t = token()
                // With no token the request goes out unchanged. With one, an Authorization header
                // of "Bearer " plus the token is set, replacing any header of that name.
                chain.proceed(if (t == null) chain.request() else chain.request().newBuilder().header("Authorization", "Bearer $t").build())
            }.build()
            // Gson maps the JSON to the envelope and DTO classes, using SerializedName annotations
            // where a field has one.
            return Retrofit.Builder().baseUrl(baseUrl).client(client)
                .addConverterFactory(GsonConverterFactory.create()).build().create(WelmetraApi::class.java)
        }
    }
}
