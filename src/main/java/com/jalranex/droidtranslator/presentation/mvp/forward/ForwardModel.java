/*
 * Holds the payload and options for the forward screen. The payload is either message ids to
 * forward, or text, a single image or file uri, or lists of them to share. It also carries ids to
 * leave out of the chat lists and display flags. ForwardPresenter reads it to choose between
 * forwarding stored messages and sending new content.
 */
package com.jalranex.droidtranslator.presentation.mvp.forward;

import android.net.Uri;

import java.util.ArrayList;

public class ForwardModel {

    private ArrayList<String> messageIds;
    private ArrayList<String> excludedIds;

    private String text;
    private Uri photoUri;
    private Uri videoUri;
    private ArrayList<Uri> photoUris;
    private ArrayList<Uri> videoUris;

    private boolean hasSelection;
    private boolean searchGroups;
    private boolean includeFiles;
    private boolean multiple = false;

    public void setMessageIds(ArrayList<String> messageIds) {
        this.messageIds = messageIds;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Stored as photoUri, which getPhotoUri returns.
     */
    public void setImageUri(Uri photoUri) {
        this.photoUri = photoUri;
    }

    /**
     * Stored as videoUri, which getVideoUri returns.
     */
    public void setFileUri(Uri videoUri) {
        this.videoUri = videoUri;
    }

    public void setImageUris(ArrayList<Uri> photoUris) {
        this.photoUris = photoUris;
    }

    public void setFileUris(ArrayList<Uri> videoUris) {
        this.videoUris = videoUris;
    }

    public ArrayList<String> getMessageIds() {
        return messageIds;
    }

    public String getText() {
        return text;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public Uri getVideoUri() {
        return videoUri;
    }

    public ArrayList<Uri> getPhotoUris() {
        return photoUris;
    }

    public ArrayList<Uri> getVideoUris() {
        return videoUris;
    }

    public boolean isHasSelection() {
        return hasSelection;
    }

    public boolean isSearchGroups() {
        return searchGroups;
    }

    /**
     * Sets hasSelection; when true, ForwardPresenter shows the loading and sending state instead
     * of the options.
     */
    public void setForwarding(boolean hasSelection) {
        this.hasSelection = hasSelection;
    }

    /**
     * Sets searchGroups, which also decides whether recent dialogs are searched.
     */
    public void setShowRecentChats(boolean searchGroups) {
        this.searchGroups = searchGroups;
    }

    public void setShowSelectionActions(boolean includeFiles) {
        this.includeFiles = includeFiles;
    }

    /**
     * Returns the same flag as isMultiple; setSelectSingleUser sets it.
     */
    public boolean isSelectSingleUser() {
        return multiple;
    }

    public ArrayList<String> getExcludedIds() {
        // Never returns null. When no list is set, a new empty list comes back each time, so
        // changes to it are not kept.
        if (excludedIds == null) {
            return new ArrayList<>();
        }
        return excludedIds;
    }

    public void setIgnoredUsers(ArrayList<String> excludedIds) {
        this.excludedIds = excludedIds;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public void setSelectSingleUser(boolean multiple) {
        this.multiple = multiple;
    }
}
