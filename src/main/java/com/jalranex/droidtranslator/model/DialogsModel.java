/*
 * Per-conversation summary: peer and account ids, title, language, draft, status, country,
 * counters for total, unread and undisplayed messages, group data, and the last message. Every
 * field except lastMessage gets its default in the instance initializer, which runs before the
 * constructor body, so strings start as "" rather than null. Equality and hashing use peerId only.
 * getLocale derives a language code with "en" as the fallback.
 */
package com.jalranex.droidtranslator.model;

public class DialogsModel {

    private String peerId;
    private String title;
    private String accountId;
    private int state;
    private String language;
    private String draftMsg;

    private String status;
    private boolean isService;
    private String country;

    private boolean translationEnabled;

    private int afterUnreadCount;
    private int beforeUnreadCount;

    private int groupUsersCount;

    private int totalMessages;
    private int unreadMessages;
    private int unDisplayedMessages;

    private boolean isGroupChat;

    /**
     * The one field the initializer does not touch. It is set only through the constructor or
     * setLastMessage.
     */
    private AbstractMessage lastMessage;

    {
        // Runs for every construction, before the constructor body. A field later added here
        // without a default starts as null or 0.
        peerId = "";
        accountId = "";
        title = "";
        state = 0;
        language = "";
        draftMsg = "";
        status = "";
        isService = false;
        country = "";
        // Translation starts on here, while AbstractMessage starts its own flag off.
        translationEnabled = true;
        // Both counters start at -1, a value distinct from any real count of 0 or more.
        afterUnreadCount = -1;
        beforeUnreadCount = -1;
        groupUsersCount = 0;
        totalMessages = 0;
        unreadMessages = 0;
        unDisplayedMessages = 0;
        isGroupChat = false;
    }

    /**
     * lastMessage may be null.
     */
    public DialogsModel(AbstractMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DialogsModel that = (DialogsModel) o;

        // Models with the same peerId are equal even when titles, counts or last messages differ.
        return peerId != null ? peerId.equals(that.peerId) : that.peerId == null;

    }

    @Override
    public int hashCode() {
        // Hashes only peerId, matching equals. A null peerId adds 0.
        int result = (peerId != null ? peerId.hashCode() : 0);
        return result;
    }

    /**
     * Returns language unless it is null or "", in which case it returns "en". So "de" stays "de"
     * and "" becomes "en", while a blank " " is returned unchanged.
     */
    public String getLocale() {
        return language != null && !language.equals("") ? language : "en";
    }

    public boolean isGroupChat() {
        return isGroupChat;
    }

    public void setGroupChat(boolean groupChat) {
        isGroupChat = groupChat;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isService() {
        return isService;
    }

    public void setService(boolean service) {
        isService = service;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public boolean isTranslationEnabled() {
        return translationEnabled;
    }

    public void setTranslationEnabled(boolean translationEnabled) {
        this.translationEnabled = translationEnabled;
    }

    public int getTotalMessages() {
        return totalMessages;
    }

    public void setTotalMessages(int totalMessages) {
        this.totalMessages = totalMessages;
    }

    public int getUnreadMessages() {
        return unreadMessages;
    }

    public void setUnreadMessages(int unreadMessages) {
        this.unreadMessages = unreadMessages;
    }

    public int getUnDisplayedMessages() {
        return unDisplayedMessages;
    }

    public void setUnDisplayedMessages(int unDisplayedMessages) {
        this.unDisplayedMessages = unDisplayedMessages;
    }

    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    /**
     * Can be null when the constructor or setter received null.
     */
    public AbstractMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(AbstractMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    public int getAfterUnreadCount() {
        return afterUnreadCount;
    }

    public void setAfterUnreadCount(int afterUnreadCount) {
        this.afterUnreadCount = afterUnreadCount;
    }

    public int getBeforeUnreadCount() {
        return beforeUnreadCount;
    }

    public void setBeforeUnreadCount(int beforeUnreadCount) {
        this.beforeUnreadCount = beforeUnreadCount;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public int getGroupUsersCount() {
        return groupUsersCount;
    }

    public void setGroupUsersCount(int groupUsersCount) {
        this.groupUsersCount = groupUsersCount;
    }

    public String getDraftMsg() {
        return draftMsg;
    }

    public void setDraftMsg(String draftMsg) {
        this.draftMsg = draftMsg;
    }

}
