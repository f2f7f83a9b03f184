/*
 * Integer codes for message delivery and display states and file download states; ERROR is -99.
 */
package com.jalranex.droidtranslator.model;

public interface MessageStates {
    int ERROR = -99;
    int NEW = 0;
    int DELIVERED_TO_SERVER = 1;
    int DELIVERED_TO_RECIPIENT = 2;
    int DISPLAYED = 3;
    int FILE_DOWNLOADING_STATE = 4;
    int FILE_DONE_STATE = 5;
    int RECEIVED_MESSAGE_WAS_DISPLAYED_TO_USER = 1;
}
