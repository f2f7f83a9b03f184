/*
 * Declares the Retrofit endpoints served from the bare backend base. They cover password and phone
 * token requests, registration and its confirmation, phone verification, avatar and file transfer,
 * message sending, push registration and YouGiver profile and gifts. Observable calls run when
 * subscribed through the RxJava2 adapter, and Call ones run through execute or enqueue.
 * Observables of plain bodies report a non-2xx status as an error. Those typed Response<...>
 * deliver it as a normal item with code and headers.
 */
package com.jalranex.droidtranslator.retrofit_helper;

import com.jalranex.droidtranslator.model.yougiver.YouGiverProfile;
import com.jalranex.droidtranslator.retrofit_helper.models.AuthorizationAnswer;
import com.jalranex.droidtranslator.retrofit_helper.models.PushRegisterModel;
import com.jalranex.droidtranslator.retrofit_helper.models.ServiceResponse;
import com.jalranex.droidtranslator.retrofit_helper.models.UserId;
import com.jalranex.droidtranslator.retrofit_helper.models.UserRegisterInfo;
import com.jalranex.droidtranslator.retrofit_helper.models.UserResponse;
import com.jalranex.droidtranslator.retrofit_helper.models.VerifyPhoneNumber;
import com.jalranex.droidtranslator.retrofit_helper.models.VerifyToken;
import com.jalranex.droidtranslator.retrofit_helper.models.auth.RegistrationAppVersionRequest;
import com.jalranex.droidtranslator.retrofit_helper.models.messages.AbstractMessageRequest;
import com.jalranex.droidtranslator.retrofit_helper.models.messages.MessageResponse;
import com.jalranex.droidtranslator.retrofit_helper.models.users.SharedUserRequest;
import com.jalranex.droidtranslator.retrofit_helper.models.yougiver.YouGiverGiftResponse;
import com.jalranex.droidtranslator.retrofit_helper.models.yougiver.YouGiverProfileResponse;
import com.jalranex.droidtranslator.retrofit_helper.models.yougiver.YouGiverScenarioRequest;

import io.reactivex.Observable;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface IDrotrAPI {

    /**
     * The two token calls differ only in wrapping. The first emits just the body and errors on a
     * non-2xx status, while the second emits the whole Response.
     */
    @Headers("Authorization: Basic <client-credentials>")
    @POST("users-manager/oauth/token?grant_type=password")
    Observable<AuthorizationAnswer> authorizationRequest(@Query("username") String username,
                                                       @Query("password") String password);

    @Headers("Authorization: Basic <client-credentials>")
    @POST("users-manager/oauth/token?grant_type=password")
    Observable<Response<AuthorizationAnswer>> authorizationRequestResponse(@Query("username") String username,
                                                                     @Query("password") String password);

    /**
     * Uses the same password grant as the login but on the phone-verification token path. The
     * header name is lower case here, which HTTP treats the same.
     */
    @Headers("authorization: Basic <client-credentials>")
    @POST("phone-verification-manager/oauth/token?grant_type=password")
    Observable<AuthorizationAnswer> authorizationByPhoneRequest(@Query("username") String username,
                                                       @Query("password") String password);

    /**
     * The part's field name and file name come from the MultipartBody.Part the caller builds, as
     * uploadAvatar in DrotrRestApiService does.
     */
    @Multipart
    @POST("api/v1/drotr/users/avatar")
    Call<ResponseBody> uploadAvatar(@Part MultipartBody.Part file);

    /**
     * The avatar bytes arrive unparsed in the ResponseBody.
     */
    @Headers("Content-Type: application/octet-stream")
    @GET("api/v1/drotr/users/avatar/")
    Call<ResponseBody> getAvatar();

    /**
     * The caller supplies the file name in a Content-Disposition header that is sent beside the
     * multipart part.
     */
    @Multipart
    @POST("files-manager/")
    Call<ResponseBody> uploadFile(@Header("Content-Disposition") String namePart,
                       @Part MultipartBody.Part file);

    @GET("files-manager/")
    @Streaming
    Call<ResponseBody> downloadFile(@Query("fileName") String fileName);

    @GET("phone-verification-manager/check/")
    Observable<Response<String>> sendPhoneConfirmation(@Query("phone") String phoneNumber,
                                                              @Query("code") String code);

    @Headers("Content-Type:application/json")
    @POST("phone-verification-manager/verify/")
    Observable<Response<Void>> verifyPhoneNumber(@Body VerifyPhoneNumber verifyPhoneNumber);

    @Headers("Content-Type:application/json")
    @POST("users-manager/register/")
    Observable<Response<Void>> sendRegisterRequest(@Body UserRegisterInfo userRegisterInfo);

    /**
     * The declared body type is abstract, and the Gson built in DrotrRestApiService with
     * AbstractMessageTypeAdapter is what writes it.
     */
    @Headers("Content-Type: application/json")
    @POST("api/v1/drotr/messages")
    Call<MessageResponse> sendMessage(@Body AbstractMessageRequest abstractMessageRequest);

    @Headers("Content-Type:application/json")
    @POST("identity-manager/tokens/verify")
    Observable<Response<UserId>> verifyTokenAndGetUserIdRequest(@Body VerifyToken verifyToken);

    @Headers("Content-Type: application/json")
    @GET("api/v1/drotr/users/vcard")
    Call<UserResponse> getUser();

    @GET("users-manager/reset_password/")
    @Headers("Content-Type: application/json")
    Observable<Response<Void>> resetPasswordRequest(@Query("email") String email);

    @GET("users-manager/resend_token/")
    Observable<Response<Void>> resendTokenRequest(@Query("email") String email);

    @GET("users-manager/confirm-registration/")
    Observable<Response<Void>> sendConfirmRegisterRequest(@Query("token") String token);

    @Headers("Content-Type: application/json")
    @POST("api/v1/drotr/share-contact/")
    Call<ServiceResponse> shareContact(@Body SharedUserRequest shareContactRequest);

    @Headers("Content-Type:application/json")
    @POST("api/v1/drotr/push-notifications/")
    Observable<Response<Void>> sendPushRequest(@Body PushRegisterModel pushRegisterModel);

    /**
     * The leading slash makes this path start at the host root and drop any path in the base URL.
     * The other paths here are relative.
     */
    @Headers("Content-Type:application/json")
    @POST("/api/v1/drotr/auth/reg-version")
    Observable<Response<ServiceResponse>> sendRegisterAppVersionRequest(@Body RegistrationAppVersionRequest registerAppVersionRequest);

    /**
     * The JID fills {yougiver-user-jid} and is URL-encoded, because encoded=true is not set.
     */
    @Headers("Content-Type: application/json")
    @POST("api/v1/drotr/yougiver-gift/{yougiver-user-jid}/")
    Call<YouGiverGiftResponse> getYouGiverGiftUrl(@Path("yougiver-user-jid") String yougiverJid,
                                                                   @Body YouGiverScenarioRequest yougiverRequest);

    @Headers("Content-Type: application/octet-stream")
    @GET("api/v1/drotr/yougiver")
    Observable<YouGiverProfileResponse> getYouGiverProfile();

    /**
     * Posts the whole YouGiverProfile as JSON, and only the status comes back.
     */
    @Headers("Content-Type: application/json")
    @POST("api/v1/drotr/yougiver")
    Observable<Response<Void>> updateYouGiverProfile(@Body YouGiverProfile yougiverProfile);
}
