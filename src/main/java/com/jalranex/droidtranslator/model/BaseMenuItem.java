package com.jalranex.droidtranslator.model;

/**
 * A menu entry: an icon resource and a title.
 */
public abstract class BaseMenuItem {

    private int resource;

    private String title;

    public BaseMenuItem(int resource, String title) {
        this.resource = resource;
        this.title = title;
    }

    public int getResource() {
        return resource;
    }

    public String getTitle() {
        return title;
    }
}
