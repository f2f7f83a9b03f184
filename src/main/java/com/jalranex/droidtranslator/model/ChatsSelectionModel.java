/*
 * Holds two lists of chat items, a recent one and a sorted one, passed in together and replaceable
 * through setters. Lists are stored as given, so later changes made through the caller's reference
 * show here.
 */
package com.jalranex.droidtranslator.model;

import com.jalranex.droidtranslator.presentation.ui.adapters.items.ChatItem;

import java.util.List;

public class ChatsSelectionModel {

    private List<ChatItem> recentItems;
    private List<ChatItem> sortedItems;

    public ChatsSelectionModel(List<ChatItem> recentItems, List<ChatItem> sortedItems) {
        this.recentItems = recentItems;
        this.sortedItems = sortedItems;
    }

    public List<ChatItem> getRecentItems() {
        return recentItems;
    }

    public void setRecentItems(List<ChatItem> recentItems) {
        this.recentItems = recentItems;
    }

    public List<ChatItem> getSortedItems() {
        return sortedItems;
    }

    public void setSortedItems(List<ChatItem> sortedItems) {
        this.sortedItems = sortedItems;
    }

}
