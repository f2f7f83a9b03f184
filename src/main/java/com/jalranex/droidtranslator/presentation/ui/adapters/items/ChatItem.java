package com.jalranex.droidtranslator.presentation.ui.adapters.items;

/**
 * A chat row of the selection and search lists. Two items are equal when they have the same peer id.
 */
public class ChatItem {

    private final String peerId;
    private final String title;
    private final boolean online;
    private final Boolean service;

    /**
     * An item that only carries the peer id, for lookups by equality.
     */
    public ChatItem(String peerId) {
        this(peerId, null, false, false);
    }

    public ChatItem(String peerId, String title, boolean online, Boolean service) {
        this.peerId = peerId;
        this.title = title;
        this.online = online;
        this.service = service;
    }

    public String getPeerId() {
        return peerId;
    }

    /**
     * The peer's login is its user id.
     */
    public String getLogin() {
        return peerId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * Service accounts are hidden from the contact lists.
     */
    public boolean isHidden() {
        return service != null && service;
    }

    /**
     * An item made from a chat row is never a section header.
     */
    public boolean isHeader() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChatItem)) return false;
        ChatItem other = (ChatItem) o;
        return peerId != null ? peerId.equals(other.peerId) : other.peerId == null;
    }

    @Override
    public int hashCode() {
        return peerId != null ? peerId.hashCode() : 0;
    }
}
