/*
 * Retrofit interface for the registration and login endpoints: registering by email or phone,
 * confirming with a code, logging in with a token, resending a token and revoking tokens. Most
 * calls return an RxJava Observable wrapping the whole Response, so callers can check the HTTP
 * status as well as the body.
 */
package com.jalranex.droidtranslator.retrofit_helper

import com.jalranex.droidtranslator.retrofit_helper.models.ServiceResponse
import com.jalranex.droidtranslator.retrofit_helper.models.auth.AuthorizationRequest
import com.jalranex.droidtranslator.retrofit_helper.models.auth.AuthorizationResponse
import com.jalranex.droidtranslator.retrofit_helper.models.auth.ConfirmationCodeRequest
import com.jalranex.droidtranslator.retrofit_helper.models.auth.RevokeTokenRequest
import com.jalranex.droidtranslator.retrofit_helper.models.auth.TokenAuthRequest

import io.reactivex.Observable

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface IDrotrAuthAPI {

    @POST("api/v1/drotr/auth/reg-email/")
    @Headers("Content-Type:application/json")
    fun sendEmailAuthorizationRequest(@Body emailAuth: AuthorizationRequest): Observable<Response<ServiceResponse>>

    /**
     * Sends a GET with the email as a query parameter; the Void body means callers only look at
     * the response status.
     */
    @GET("users-manager/resend_token/")
    fun resendTokenRequest(@Query("email") emailAuth: String): Observable<Response<Void>>

    @POST("api/v1/drotr/auth/reg-phone/")
    @Headers("Content-Type:application/json")
    fun sendPhoneAuthorizationRequest(@Body phone: AuthorizationRequest): Observable<Response<ServiceResponse>>

    /**
     * Returns a Call rather than an Observable, so the caller decides whether to run it
     * synchronously or enqueue it.
     */
    @POST("api/v1/drotr/auth")
    @Headers("Content-Type:application/json")
    fun sendTokenAuthorizationRequest(@Body token: TokenAuthRequest): Call<AuthorizationResponse>

    @POST("api/v1/drotr/auth/confirm-phone/")
    @Headers("Content-Type:application/json")
    fun sendPhoneConfirmationCode(@Body confirm: ConfirmationCodeRequest): Observable<Response<AuthorizationResponse>>

    @POST("api/v1/drotr/auth/confirm-email/")
    @Headers("Content-Type:application/json")
    fun sendEmailConfirmationCode(@Body confirm: ConfirmationCodeRequest): Observable<Response<AuthorizationResponse>>

    /**
     * The leading slash makes Retrofit resolve this path from the host root, ignoring any path in
     * the base URL.
     */
    @POST("/api/v1/auth/revoke-tokens")
    @Headers("Content-Type:application/json")
    fun revokeToken(@Body revokeTokenRequest: RevokeTokenRequest): Observable<Response<ServiceResponse>>

}
