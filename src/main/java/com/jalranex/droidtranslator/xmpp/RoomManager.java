/*
 * Keeps the local store of group chat rooms in step with a REST rooms service and with XMPP
 * presence and affiliation traffic. Public methods wrap REST calls in RxJava Observables (create,
 * invite, leave, rename, avatar) and, on success, mirror the change into ChatRoomRepository. init
 * registers on the EventBus and attaches a presence listener to the connection; each Connected
 * event reattaches it, and a LoggedInEvent triggers syncRooms, which fetches missing rooms and
 * deletes local rooms the server no longer lists. Presence status strings select a room refresh or
 * an avatar refresh, and affiliation changes become stored UserActionMessages.
 */
package com.jalranex.droidtranslator.xmpp;

import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.data.account.ChatRoomRepository;
import com.jalranex.droidtranslator.data.account.MessageRepository;
import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.model.ChatRoom;
import com.jalranex.droidtranslator.model.UserActionMessage;
import com.jalranex.droidtranslator.model.events.chat_rooms.RoomChanged;
import com.jalranex.droidtranslator.model.events.contacts.UsersDataChanged;
import com.jalranex.droidtranslator.model.events.group_chat.UserJoined;
import com.jalranex.droidtranslator.model.events.group_chat.UserRemoved;
import com.jalranex.droidtranslator.model.events.internal.Connected;
import com.jalranex.droidtranslator.model.events.internal.LoggedInEvent;
import com.jalranex.droidtranslator.retrofit_helper.DrotrRestApiService;
import com.jalranex.droidtranslator.retrofit_helper.IDrotrRoomsAPI;
import com.jalranex.droidtranslator.retrofit_helper.models.room.CreateRoom;
import com.jalranex.droidtranslator.retrofit_helper.models.room.InviteNewUser;
import com.jalranex.droidtranslator.retrofit_helper.models.room.InviteUserListRequest;
import com.jalranex.droidtranslator.retrofit_helper.models.room.response.OccupantModel;
import com.jalranex.droidtranslator.retrofit_helper.models.room.response.RoomModelResponse;
import com.jalranex.droidtranslator.retrofit_helper.models.rooms.RenameRoomRequest;
import com.jalranex.droidtranslator.util.AppPreferences;
import com.jalranex.droidtranslator.util.ImageLoader;
import com.jalranex.droidtranslator.util.JidUtils;
import com.jalranex.droidtranslator.xmpp.filters.RoomPresenceFilter;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Presence;
import org.jxmpp.jid.Jid;

import retrofit2.Response;

public class RoomManager {

    public static final String TAG = "RoomManager";
    public static final String GROUP_ID_PREFIX = "group_";

    /**
     * Used as the message of the exception that createNewMultiChat surfaces on any failure; the
     * two constants below are the presence status values matched in roomChanged.
     */
    private static final String ROOMS_API_ERROR = "rooms_rest_error";
    private static final String ROOM_CHANGED = "room_changed";
    private static final String ROOM_AVATAR_CHANGED = "room_avatar_changed";

    /**
     * Assigned from outside before init runs, since init reads mConnectionManager immediately.
     */
    ConnectionManager mConnectionManager;
    UsersManager mUsersManager;
    private IDrotrRoomsAPI drotrRoomsAPI;


    /**
     * If the user is not yet logged in, the listener is attached later by onConnected rather than
     * here.
     */
    void init()
    {
        drotrRoomsAPI = DrotrRestApiService.getDrotrRoomsRestService();
        EventBus.getDefault().register(this);

        if(mConnectionManager.isLoggedIn())
        {
            initConnection();
        }
    }

    private void initConnection() {
        if(mConnectionManager.getConnection() != null)
        {
            // Removing before adding means repeated calls from init and from each Connected event
            // do not register the listener twice.
            mConnectionManager.getConnection().removeAsyncStanzaListener(roomStanzaListener);
            mConnectionManager.getConnection().addAsyncStanzaListener(roomStanzaListener, new RoomPresenceFilter());
        }
    }

    @Subscribe
    public void onConnected(Connected connected)
    {
        initConnection();
    }

    @Subscribe
    public void notifyLogin(LoggedInEvent event)
    {
        syncRooms();
    }

    /**
     * Only stanzas passing RoomPresenceFilter arrive, hence the cast. A sender like
     * "group_x@conf/alice" splits into room id "group_x" and nickname "alice", and the presence
     * status is used as the action; senders without exactly one "/" are ignored. Any exception,
     * including a null status reaching the switch in roomChanged, is printed and absorbed here.
     */
    private StanzaListener roomStanzaListener = stanza -> {

        Presence presence = (Presence) stanza;
        String fromJid = presence.getFrom().asUnescapedString();
        String toJid = presence.getTo().asUnescapedString();

        try {
            String[] stringParts = fromJid.split("/");
            if (stringParts.length == 2) {
                    String roomId = stringParts[0].split("@")[0];
                    String nickname = stringParts[1].split("@")[0];
                    String myId = toJid.split("@")[0];
                    roomChanged(roomId, nickname, presence.getStatus());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    /**
     * Work runs on whatever thread subscribes, because fromCallable executes the blocking calls at
     * subscription. The new id is "group_" plus a random UUID, and only HTTP 201 counts as
     * created. The stored room lists every contact as "member" and the current user as "owner" and
     * is emitted as the single item.
     */
    public Observable<ChatRoom> createNewMultiChat(final String roomName, final List<String> contacts) {
        return Observable.fromCallable((Callable<ChatRoom>) () -> {
            String roomId = GROUP_ID_PREFIX + UUID.randomUUID().toString();
            try {
                Response<?> createRoomResponse = drotrRoomsAPI.createNewRoom(roomId, new CreateRoom("", roomName)).execute();
                if (createRoomResponse.code() != HttpURLConnection.HTTP_CREATED)
                    throw new Exception(ROOMS_API_ERROR);

                // Contacts are converted to JIDs only for the invite request; the local occupant
                // list keeps the bare ids.
                List<String> jids = getContactsJidsFromIds(contacts);
                drotrRoomsAPI.inviteAllOccupants(roomId, new InviteUserListRequest(jids.toArray(new String[jids.size()]))).execute();

                String megaGroupOwner = AppPreferences.getCurrentUser(DROTRApp.getAppContext());
                List<OccupantModel> roomOccupants = new ArrayList<>();

                for(String contactId : contacts) {
                    roomOccupants.add(new OccupantModel(contactId, "member"));
                }

                roomOccupants.add(new OccupantModel(megaGroupOwner, "owner"));

                ChatRoom chatRoom = new ChatRoom("CONFERENCE");
                chatRoom.setOccupants(roomOccupants);
                chatRoom.setPeerId(roomId);
                chatRoom.setName(roomName);
                chatRoom.setOwner(megaGroupOwner);
                chatRoom.setAccountId(megaGroupOwner);

                ChatRoomRepository.INSTANCE.addRoom(chatRoom, roomId);

                return chatRoom;
            } catch (Exception e) {
                e.printStackTrace();
                // The original exception is printed and replaced, so subscribers only ever see
                // ROOMS_API_ERROR.
                throw new Exception(ROOMS_API_ERROR);
            }
        });
    }

    /**
     * Only HTTP 204 counts as success and adds the user locally as "member"; other codes emit
     * false, while a network exception from execute reaches the subscriber as an error.
     */
    public Observable<Boolean> inviteNewUser(final String roomId, final String inviteId) {
        return Observable.fromCallable((Callable<Boolean>) () -> {

            Response<?> inviteResponse = drotrRoomsAPI.inviteNewUserToRoom(roomId, new InviteNewUser(inviteId+"@localhost")).execute();
            if (inviteResponse.code() == HttpURLConnection.HTTP_NO_CONTENT) {
                ChatRoomRepository.INSTANCE.addOccupant(inviteId, roomId, "member");
                return true;
            }
            return false;
        });
    }

    public Observable<Boolean> uploadRoomAvatar(final String roomId, final File file) {
        // The request body is built when this method is called, not when the Observable is
        // subscribed.
        RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), file);

        MultipartBody.Part body = MultipartBody.Part.createFormData("upload", file.getName(), requestBody);
        // Emits true only for a non-null response with a 2xx status.
        return drotrRoomsAPI.uploadRoomAvatar(roomId, body).map(response -> (response != null && response.isSuccessful()));
    }

    public Observable<Boolean> deleteRoomAvatar(final String roomId) {
        return drotrRoomsAPI.deleteRoomAvatar(roomId).map(response -> (response != null && response.isSuccessful()));
    }

    public Observable<Boolean> renameRoom(final String roomId, final String name) {
        // The local rename in doOnNext happens only after a successful response, so a failed call
        // leaves the stored name unchanged.
        return drotrRoomsAPI.renameRoom(roomId, new RenameRoomRequest(name)).map(response -> (response != null && response.isSuccessful()))
                .doOnNext((Consumer<Boolean>) renamed -> {
                    if(renamed)
                    {
                        ChatRoomRepository.INSTANCE.renameRoom(roomId, name);
                    }
                });
    }

    /**
     * Turns an affiliation change into a stored incoming action message whose sender is the local
     * part of jid. Affiliation "none" for the current user deletes the room and posts UserRemoved;
     * for others it marks them as gone. Any other affiliation adds the sender as occupant, posting
     * UserJoined for other users, and "owner" also transfers ownership.
     */
    void processAffiliationMessage(String affiliation, Jid jid, String occupantId, String peerId, String packetId, Date date) {
        String myId = mConnectionManager.getAuthenticatedUserId();
        UserActionMessage msg = new UserActionMessage();

        msg.setSender(jid.asUnescapedString().split("@")[0]);
        msg.setReceiver(myId);
        msg.setDirection(AbstractMessage.Direction.Incoming);
        msg.setState(2);
        msg.setPacketId(packetId);
        msg.setDate(date);
        msg.setType(19);
        msg.setPeerId(peerId);
        msg.setAffiliation(affiliation);
        ChatRoom room = ChatRoomRepository.INSTANCE.findRoom(peerId, false);
        if(room == null)
        {
            // mentioned room does not exists on local machine, lets load it from server
                room = loadNewRoom(peerId);
        }
        if (affiliation.equals("none")) {
            if (myId.equals(msg.getSender())) {
                ChatRoomRepository.INSTANCE.deleteRoom(peerId);
                msg.setOriginalText("@removed");
                EventBus.getDefault().post(new UserRemoved(msg));
                // Returning here skips saveMessage, so no action message is stored for a room that
                // was just deleted.
                return;
            }
            if (room != null)
                userWasLeavedRoom(peerId, msg.getSender());
        } else if (room != null) {
            if (myId.equals(msg.getSender())) {
                ChatRoomRepository.INSTANCE.addOccupant(myId, peerId, msg.getAffiliation());
            } else {

                try {
                    // A failed contact load is only printed; the occupant is still added and the
                    // join still announced.
                    mUsersManager.getOrLoadContact(msg.getSender());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ChatRoomRepository.INSTANCE.addOccupant(msg.getSender(), peerId, msg.getAffiliation());
                EventBus.getDefault().post(new UserJoined(msg.getSender(), peerId));
            }
            if (affiliation.equals("owner"))
                ChatRoomRepository.INSTANCE.changeOwner(peerId,msg.getSender());
        }
        MessageRepository.INSTANCE.saveMessage(msg, true);

    }

    /**
     * Blocking call run at subscription; HTTP 204 is required. When the leaving user is the
     * current user the room is also deleted locally, otherwise it stays with that user marked via
     * setRoomUser.
     */
    public Observable<Boolean> leaveRoom(final String roomId, final String senderId) {

        return Observable.fromCallable((Callable<Boolean>) () -> {
            Response<?> deleteAssembledResponse = drotrRoomsAPI.leaveRoom(roomId, senderId + "@localhost").execute();
            if (deleteAssembledResponse.code() == HttpURLConnection.HTTP_NO_CONTENT) {
                ChatRoomRepository.INSTANCE.setRoomUser(roomId, senderId);
                if (senderId.equals(AppPreferences.getCurrentUser(DROTRApp.getAppContext()))) {//if itz me
                    ChatRoomRepository.INSTANCE.deleteRoom(roomId);
                }
                return true;
            }
            return false;
        });
    }

    /**
     * The hasRoom check keeps an already stored room from being fetched and added again.
     */
    void createConferenceChatRoom(String peerId) {
        if(peerId != null && !ChatRoomRepository.INSTANCE.hasRoom(peerId))
        {
            loadNewRoom(peerId);
        }
    }

    private List<String> getContactsJidsFromIds(List<String> contacts) {
        List<String> jids = new ArrayList<>(contacts.size());
        for (String contactId : contacts) {
            jids.add(JidUtils.toJid(contactId));
        }
        return jids;
    }

    private void userWasLeavedRoom(String roomID, String userId) {
        ChatRoomRepository.INSTANCE.setRoomUser(roomID, userId);
    }


    /**
     * Reads only the local repository; no network call is made.
     */
    public ChatRoom getLocalChatRoomByPeerId(String roomId, boolean hasAffiliation) {
        return ChatRoomRepository.INSTANCE.findRoom(roomId, hasAffiliation);
    }

    /**
     * Blocking fetch that builds a stored conference room from the server's data. Each
     * participant's user is cut to its local part, so "bob@host" becomes "bob"; a participant with
     * role "owner" becomes owner, the last such one winning. Every participant's contact is
     * loaded. Any IOException, including a non-200 status from loadRoom, leaves nothing stored and
     * returns null.
     */
    ChatRoom loadNewRoom(String roomID) {

        ChatRoom chatRoom = null;
        try {
            RoomModelResponse room = loadRoom(roomID);
            if (room != null) {
                chatRoom = new ChatRoom("CONFERENCE");
                chatRoom.setPeerId(roomID);
                chatRoom.setName(room.getName());
                String myId = AppPreferences.getCurrentUser(DROTRApp.getAppContext());
                chatRoom.setAccountId(myId);
                for (int i = 0; i < room.getParticipants().size(); i++) {

                    OccupantModel occupant = room.getParticipants().get(i);
                    String participant = occupant.getUser().split("@")[0];
                    if (occupant.getRole().equals("owner")) {//owner
                        chatRoom.setOwner(participant);
                    }
                    mUsersManager.getOrLoadContact(participant);
                    // Rewritten in place so the occupants set just below carry bare ids rather
                    // than full JIDs.
                    room.getParticipants().get(i).setUser(participant);
                }
                chatRoom.setOccupants(room.getParticipants());
                ChatRoomRepository.INSTANCE.addRoom(chatRoom, roomID);

                EventBus.getDefault().post(new UsersDataChanged(false, "", roomID, false));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return chatRoom;
    }

    /**
     * Only id and name are filled in before updateRoomInfo; RoomChanged is posted with false here
     * and with true in roomAvatarChanged. On IOException nothing is updated and no event is
     * posted.
     */
    private void updateChatRoom(String roomId) {
        try {
            RoomModelResponse roomModelResponse = loadRoom(roomId); // TODO: Bad idea. We getting all room data when we need only room name
            ChatRoom chatRoom = new ChatRoom("CONFERENCE");
            chatRoom.setPeerId(roomId);
            chatRoom.setName(roomModelResponse.getName());
            ChatRoomRepository.INSTANCE.updateRoomInfo(chatRoom);
            EventBus.getDefault().post(new RoomChanged(roomId, false));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Any status other than 200 becomes an IOException carrying the code, so callers handle HTTP
     * and network failures in one catch. A 200 with an empty body returns null.
     */
    private RoomModelResponse loadRoom(String roomID) throws IOException {
        Response<RoomModelResponse> response = drotrRoomsAPI.getRoomById(roomID).execute();
        if (response.code() == HttpURLConnection.HTTP_OK) {
            return response.body();
        }
        else {
            throw new IOException("Error code "+response.code());
        }
    }

    /**
     * Two passes: first every remote room whose bare id, such as "group_x" from "group_x@conf", is
     * absent locally is loaded; then each local id not found in the remote list is deleted, the
     * match relying on RoomModelResponse equality. localRoomIds is read before the first pass, so
     * rooms loaded there are not re-checked. A non-200 response or IOException leaves the local
     * store untouched.
     */
    public void syncRooms(){
        try {
            Response<List<RoomModelResponse>> response = drotrRoomsAPI.getRooms().execute();
            if(response.code() == HttpURLConnection.HTTP_OK)
            {
                List<String> localRoomIds = ChatRoomRepository.INSTANCE.getAllPeerIds();
                List<RoomModelResponse> remoteRooms = response.body();
                if(remoteRooms != null)
                {
                    for (RoomModelResponse remoteRoom : remoteRooms)
                    {
                        String remoteRoomId = remoteRoom.getId().split("@")[0];
                        if(!localRoomIds.contains(remoteRoomId))
                        {
                            loadNewRoom(remoteRoomId);
                        }
                    }
                    for (String localRoomId : localRoomIds)
                    {
                        if(!remoteRooms.contains(new RoomModelResponse(localRoomId)))
                        {
                            ChatRoomRepository.INSTANCE.deleteRoom(localRoomId);
                        }
                    }
                }
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * roomJid here is the bare room id taken from the presence sender; statuses matching neither
     * constant are ignored.
     */
    void roomChanged(String roomJid, String userJid, String action) {
        switch (action)
        {
            case ROOM_CHANGED:
                updateChatRoom(roomJid);
                break;
            case ROOM_AVATAR_CHANGED:
                roomAvatarChanged(roomJid);
                break;
        }
    }

    private void roomAvatarChanged(String roomJid) {
        // Evicting the cached avatar makes the next display fetch the new image.
        ImageLoader.getInstance().evictAvatar(roomJid);
        EventBus.getDefault().post(new RoomChanged(roomJid, true));
    }
}
