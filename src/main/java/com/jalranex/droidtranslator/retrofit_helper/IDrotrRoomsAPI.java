/*
 * Declares the room endpoints for the client whose default base ends in api/, so relative paths
 * such as rooms/{id} resolve beneath it. They cover listing and fetching rooms, creating a room by
 * PUT on its id, inviting, leaving and renaming, and getting, uploading or deleting a room avatar.
 */
package com.jalranex.droidtranslator.retrofit_helper;

import com.jalranex.droidtranslator.retrofit_helper.models.ServiceResponse;
import com.jalranex.droidtranslator.retrofit_helper.models.room.CreateRoom;
import com.jalranex.droidtranslator.retrofit_helper.models.room.InviteNewUser;
import com.jalranex.droidtranslator.retrofit_helper.models.room.InviteUserListRequest;
import com.jalranex.droidtranslator.retrofit_helper.models.room.response.RoomModelResponse;
import com.jalranex.droidtranslator.retrofit_helper.models.rooms.RenameRoomRequest;

import io.reactivex.Observable;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface IDrotrRoomsAPI {

    @GET("rooms")
    Call<List<RoomModelResponse>> getRooms();

    /**
     * This path and the avatar paths add v1/drotr after the base, while the other room paths go
     * straight to rooms.
     */
    @Headers("Content-Type:application/json")
    @POST("v1/drotr/rooms/{id}/users")
    Call<Void> inviteAllOccupants(@Path("id") String id,
                                                   @Body InviteUserListRequest inviteRequest);


    @GET("rooms/{id}")
    Call<RoomModelResponse> getRoomById(@Path("id") String id);

    /**
     * Removes the given user from the room, and both path values are URL-encoded.
     */
    @DELETE("rooms/{id}/users/{user}")
    @Headers("Content-Type:application/json")
    Call<Void> leaveRoom(@Path("id") String id,
                                          @Path("user") String user);

    /**
     * The room is created with PUT on its own id, so the caller picks the id before the request.
     */
    @Headers("Content-Type:application/json")
    @PUT("rooms/{id}")
    Call<Void> createNewRoom( @Path("id") String id,
                                               @Body CreateRoom roomRequest );

    @Headers("Content-Type:application/json")
    @POST("rooms/{id}/users")
    Call<Void> inviteNewUserToRoom(@Path("id") String id,
                                                    @Body InviteNewUser request);

    @GET("v1/drotr/avatar-room/{room-id}")
    Call<ResponseBody> getRoomAvatar(@Path("room-id") String roomId);

    /**
     * The type is the body rather than Response, so a non-2xx status reaches the subscriber
     * through onError.
     */
    @Multipart
    @POST("v1/drotr/avatar-room/{room-id}")
    Observable<ServiceResponse> uploadRoomAvatar(@Path("room-id") String roomId, @Part MultipartBody.Part file);

    @Headers("Content-Type:application/json")
    @POST("rooms/{room-id}/rename")
    Observable<ServiceResponse> renameRoom(@Path("room-id") String roomId,
                                                     @Body RenameRoomRequest renameRequest);

    @DELETE("v1/drotr/avatar-room/{room-id}")
    Observable<ServiceResponse> deleteRoomAvatar(@Path("room-id") String roomId);
}
