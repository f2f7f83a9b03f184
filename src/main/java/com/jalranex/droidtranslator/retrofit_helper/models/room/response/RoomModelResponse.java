package com.jalranex.droidtranslator.retrofit_helper.models.room.response;

import java.util.List;

/**
 * A room as the rooms API lists it. The list call fills id and name; the single-room call fills
 * name and participants.
 */
public class RoomModelResponse {
    private String id;
    private String name;
    private List<OccupantModel> participants;

    public RoomModelResponse(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<OccupantModel> getParticipants() {
        return participants;
    }

    /**
     * Rooms are the same when the parts of their ids before '@' are, so "group_1@muclight.host"
     * equals "group_1".
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RoomModelResponse)) return false;
        String own = localId();
        String other = ((RoomModelResponse) o).localId();
        return own == null ? other == null : own.equals(other);
    }

    @Override
    public int hashCode() {
        String own = localId();
        return own == null ? 0 : own.hashCode();
    }

    private String localId() {
        return id == null ? null : id.split("@")[0];
    }
}
