/*
 * Fixed row of an add-contact list: three boolean flags and a data string, set only by the
 * constructor and read through getters.
 */
package com.jalranex.droidtranslator.model;

public class AddContactItem {

    private boolean isName;

    private boolean isAddBtn;

    private boolean isTel;

    private String data;

    /**
     * Nothing here checks how many flags are true; that is left to the caller.
     */
    public AddContactItem(boolean isName, boolean isAddBtn, boolean isTel, String data) {
        this.isName = isName;
        this.isAddBtn = isAddBtn;
        this.isTel = isTel;
        this.data = data;
    }

    public boolean isName() {
        return isName;
    }

    public boolean isAddBtn() {
        return isAddBtn;
    }

    public boolean isTel() {
        return isTel;
    }

    public String getData() {
        return data;
    }
}
