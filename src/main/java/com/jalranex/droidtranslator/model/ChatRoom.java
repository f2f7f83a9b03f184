/*
 * Chat room data: identifying strings, a type string with ONE_TO_ONE and CONFERENCE as named
 * values, occupant models and user objects, carried as a Parcelable. Identity rests on peerId
 * alone, for both equals and hashCode. The public constructor fills every string with "" and both
 * lists with new ArrayLists. createStub instead returns an instance whose fields are all null and
 * whose isStub flag is true.
 */
package com.jalranex.droidtranslator.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalranex.droidtranslator.retrofit_helper.models.room.response.OccupantModel;

import java.util.ArrayList;
import java.util.List;

public class ChatRoom implements Parcelable {

    public static final String ONE_TO_ONE = "ONE_TO_ONE";
    public static final String CONFERENCE = "CONFERENCE";

    private String peerId;
    private String owner;
    private String name;
    private String description;
    private String accountId;
    private String type;

    private List<OccupantModel> occupants;
    private List<User> usersInRoom;

    /**
     * Only the private constructor sets this. It is not written to the parcel, so a room rebuilt
     * from a parcel reports false.
     */
    private boolean isStub = false;

    /**
     * Leaves every string and both lists null, so usersInRoom must be set before
     * getUsersNamesString or getUsersIds walks it.
     */
    private ChatRoom () {
        isStub = true;
    }

    public static ChatRoom createStub() {
        return new ChatRoom();
    }

    public boolean isStub () {
        return isStub;
    }

    public String getUsersNamesString() {
        return buildUsersNamesString();
    }

    /**
     * Appends each user name followed by ", ", then cuts the trailing separator. Users named A and
     * B build "A, B, ", and removing the last two characters gives "A, B".
     */
    private String buildUsersNamesString() {
        StringBuilder sb = new StringBuilder();
        for (User user : usersInRoom) {
            sb.append(user.getName());
            sb.append(", ");
        }
        // Skips the cut for an empty list, where the start index would be -2, so no users yields
        // "".
        if (sb.length() > 0) {
            sb.delete(sb.length() - 2, sb.length());
        }
        return sb.toString();
    }

    public ChatRoom(String type) {
        this.type = type;
        peerId = "";
        owner = "";
        name = "";
        description = "";
        accountId = "";
        occupants = new ArrayList<>();
        usersInRoom = new ArrayList<>();
    }

    /**
     * Reads the fields in the order writeToParcel writes them. The two lists are rebuilt by the
     * OccupantModel and User CREATORs.
     */
    protected ChatRoom(Parcel in) {
        this.peerId = in.readString();
        this.owner = in.readString();
        this.name = in.readString();
        this.description = in.readString();
        this.accountId = in.readString();
        this.type = in.readString();
        this.occupants = in.createTypedArrayList(OccupantModel.CREATOR);
        this.usersInRoom = in.createTypedArrayList(User.CREATOR);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChatRoom room = (ChatRoom) o;
        // Rooms are equal when their peerIds match or are both null, whatever their other fields
        // hold.
        return peerId != null ? peerId.equals(room.peerId) : room.peerId == null;
    }

    @Override
    public int hashCode() {
        // Hashes peerId only, to stay consistent with equals. A null peerId gives 0.
        int result = peerId != null ? peerId.hashCode() : 0;
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.peerId);
        dest.writeString(this.owner);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.accountId);
        dest.writeString(this.type);
        // The lists go last and must match the createTypedArrayList calls in order and element
        // type.
        dest.writeTypedList(this.occupants);
        dest.writeTypedList(this.usersInRoom);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns a new list with one id per user in list order, keeping duplicates.
     */
    public List<String> getUsersIds() {
        List<String> ids = new ArrayList<>();
        for (User user : this.usersInRoom) {
            ids.add(user.getUserId());
        }
        return ids;
    }

    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }


    public List<OccupantModel> getOccupants() {
        return occupants;
    }

    public void setOccupants(List<OccupantModel> occupants) {
        this.occupants = occupants;
    }

    public List<User> getUsersInRoom() {
        return usersInRoom;
    }

    public void setUsersInRoom(List<User> usersInRoom) {
        this.usersInRoom = usersInRoom;
    }

    /**
     * Sends unparceling to the protected Parcel constructor.
     */
    public static final Parcelable.Creator<ChatRoom> CREATOR = new Parcelable.Creator<ChatRoom>() {

        @Override
        public ChatRoom createFromParcel(Parcel source) {
            return new ChatRoom(source);
        }

        @Override
        public ChatRoom[] newArray(int size) {
            return new ChatRoom[size];
        }
    };
}
