package com.jalranex.droidtranslator.retrofit_helper.models.room;

/**
 * Body of PUT rooms/{id}: the room's subject and display name.
 */
public class CreateRoom {
    private String subject;
    private String name;

    public CreateRoom(String subject, String name) {
        this.subject = subject;
        this.name = name;
    }
}
