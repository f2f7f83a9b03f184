/*
 * Declares the contact and user endpoints served from the bare backend base. They cover the
 * blacklist, roster add, delete and sync, user info and avatars, searches, the auto-reply switch
 * and account update. The searchUser, searchUsers and auto-reply calls are Observables, and the
 * rest are Call objects run with execute or enqueue.
 */
package com.jalranex.droidtranslator.retrofit_helper;

import com.jalranex.droidtranslator.retrofit_helper.models.AutoReplyRequest;
import com.jalranex.droidtranslator.retrofit_helper.models.SearchAnyRequest;
import com.jalranex.droidtranslator.retrofit_helper.models.SearchAnyResponse;
import com.jalranex.droidtranslator.retrofit_helper.models.ServiceResponse;
import com.jalranex.droidtranslator.retrofit_helper.models.SyncUsersRequest;
import com.jalranex.droidtranslator.retrofit_helper.models.UserId;
import com.jalranex.droidtranslator.retrofit_helper.models.UserRequest;
import com.jalranex.droidtranslator.retrofit_helper.models.users.AddUsersRequest;
import com.jalranex.droidtranslator.retrofit_helper.models.users.AllUsersResponse;
import com.jalranex.droidtranslator.retrofit_helper.models.users.BlockedUserRequest;
import com.jalranex.droidtranslator.retrofit_helper.models.users.BlockedUsersResponse;
import com.jalranex.droidtranslator.retrofit_helper.models.users.RosterUsersResponse;
import com.jalranex.droidtranslator.retrofit_helper.models.users.SearchUsersResponse;
import com.jalranex.droidtranslator.retrofit_helper.models.users.UserInfoResponse;

import io.reactivex.Observable;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface IDrotrUsersAPI {

    @Headers("Content-Type: application/json")
    @POST("api/v1/drotr/blacklist/")
    Call<ServiceResponse> blockUser(@Body BlockedUserRequest blockedUserRequest);

    @GET("api/v1/drotr/blacklist/")
    Call<BlockedUsersResponse> getBlockedUsers();

    /**
     * A leading slash makes this path, and the roster paths below, absolute from the host root.
     * Paths without it resolve against the base URL's path.
     */
    @GET("/api/v1/drotr/all-contacts/")
    Call<AllUsersResponse> getAllUsers();

    @DELETE("api/v1/drotr/blacklist/{jid}/")
    Call<ServiceResponse> unblockUser(@Path("jid") String jid);

    @Headers("Content-Type: application/json")
    @POST( "/api/v1/drotr/users/roster/" )
    Call<ServiceResponse> addUserToRoster( @Body AddUsersRequest addUsersRequest );

    @DELETE( "/api/v1/drotr/users/roster/{jid}/" )
    Call<ServiceResponse> deleteUserFromRoster( @Path("jid") String jid );

    /**
     * Sync and fetch use the v2 roster path, whereas add and delete above stay on v1.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/v2/drotr/users/roster/")
    Call<ServiceResponse> syncUsers( @Body SyncUsersRequest syncUsersRequest );

    @GET("/api/v2/drotr/users/roster/")
    Call<RosterUsersResponse> getRosterUsers( );

    @GET( "api/v1/drotr/users/vcard/{userId}@localhost/" )
    Call<UserInfoResponse> getUserInfo( @Path("userId") String userId );

    @Headers("Content-Type: application/json")
    @POST("identity-manager/search/any/")
    Call<SearchAnyResponse> searchAnyUserSync(@Body SearchAnyRequest searchAnyRequest);

    @GET( "identity-manager/search/" )
    @Headers("Content-Type: application/json")
    Observable<List<UserId>> searchUser( @Query("filter") String username );

    /**
     * q and limit are sent as query parameters, with the int written as decimal text, for example
     * q=ab&limit=20.
     */
    @GET( "api/v1/drotr/users/")
    Observable<SearchUsersResponse> searchUsers(@Query("q") String username, @Query("limit") int limit);

    @GET("api/vcards/{userId}@localhost/avatar/")
    Call<ResponseBody> getUserAvatar(@Path("userId") String userId );

    /**
     * Wrapping in Response lets the subscriber read the status code of a rejected state change
     * instead of receiving an error.
     */
    @Headers("Content-Type: application/json")
    @PUT("api/v1/drotr/autoresponder/")
    Observable<Response<ServiceResponse>> requestAutoReplyChangeState(@Body AutoReplyRequest autoReplyRequest);

    @Headers("Content-Type: application/json")
    @PUT("api/v1/drotr/users/vcard")
    Call<ResponseBody> updateAccount(@Body UserRequest userRequest);

}
