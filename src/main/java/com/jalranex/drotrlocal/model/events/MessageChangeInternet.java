/*
 * Event carrying a status string; NetworkCheckReceiver posts it with internet_connected,
 * internet_too_slow or internet_disconnected.
 */
package com.jalranex.drotrlocal.model.events;

public class MessageChangeInternet {
        public final String message;
        public MessageChangeInternet(String message) {
                this.message = message;
            }
}
