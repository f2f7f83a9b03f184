/*
 * Mutable holder for a chat header: title and subtitle each have a getter and a setter, while the
 * User can only be set through setUser.
 */
package com.jalranex.droidtranslator.presentation.mvp.chat;

import com.jalranex.droidtranslator.model.User;

public class ChatHeader {
    private String title;
    private String subtitle;
    private User user;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
