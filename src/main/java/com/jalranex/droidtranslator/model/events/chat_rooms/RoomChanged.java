/*
 * Event naming a changed room by its id, with flags that mark an avatar-only change and a local
 * change.
 */
package com.jalranex.droidtranslator.model.events.chat_rooms;

/**
 * The chat room has been changed
 */
public class RoomChanged
{
    public final String roomId;
    public final boolean isAvatarOnlyChanged;
    /**
     * The only public field that is not final, so it can be set after construction; the
     * two-argument constructor leaves it false.
     */
    public boolean isLocalChanges = false;

    public RoomChanged(String roomId, boolean isAvatarOnlyChanged)
    {
        this.roomId = roomId;
        this.isAvatarOnlyChanged = isAvatarOnlyChanged;
    }

    public RoomChanged(String roomId, boolean isAvatarOnlyChanged, boolean isLocalChanges)
    {
        this.roomId = roomId;
        this.isAvatarOnlyChanged = isAvatarOnlyChanged;
        this.isLocalChanges = isLocalChanges;
    }
}
