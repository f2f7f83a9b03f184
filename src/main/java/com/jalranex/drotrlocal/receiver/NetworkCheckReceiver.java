/*
 * Reacts to system connectivity broadcasts by sorting the current network into connected and fast,
 * connected but slow, or disconnected, using NetworkUtils. For each case it posts a
 * MessageChangeInternet event on the default EventBus with a matching status string. The slow and
 * disconnected cases also show a short toast, built from localized strings.
 */
package com.jalranex.drotrlocal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.jalranex.drotrlocal.R;
import com.jalranex.drotrlocal.logging.Logger;
import com.jalranex.drotrlocal.logging.NetworkUtils;
import com.jalranex.drotrlocal.model.events.MessageChangeInternet;

import org.greenrobot.eventbus.EventBus;

public class NetworkCheckReceiver extends BroadcastReceiver {
    private final String logTag = getClass().getSimpleName();
    private boolean enabled = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Broadcasts with any other action, or with no action, are ignored.
        if (intent.getAction() != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            Logger.debug(logTag, "NetworkCheckReceiver invoked...");
            if (NetworkUtils.isConnected(context)) {
                Logger.debug(logTag, "connected");
                // The connection was already confirmed above, so the outcome here turns on
                // isFastConnection.
                if (NetworkUtils.isConnected(context) && NetworkUtils.isFastConnection(context)) {
                    Logger.debug(logTag, "" + (NetworkUtils.isWifi(context)
                            ? "WIFI" : "Mobile")
                                    + " internet connected and fast");
                    EventBus.getDefault().post(new MessageChangeInternet("internet_connected"));
                } else {
                    // Toast text joins the localized network type with the localized too-slow
                    // message, e.g. the wifi string followed by the slow text.
                    Toast.makeText(context, "" + context.getString(NetworkUtils.isWifi(context)
                            ? R.string.wifi : R.string.mobile)
                            + " " + context.getString(R.string.internet_connected_but_too_slow), Toast.LENGTH_SHORT).show();
                    Logger.debug(logTag, "" + (NetworkUtils.isWifi(context)
                            ? "WIFI" : "Mobile")
                                    + " internet connected but too slow");
                    EventBus.getDefault().post(new MessageChangeInternet("internet_too_slow"));
                }
            } else {
                Logger.debug(logTag, "Internet disconnected");
                // The toast is shown before the disconnected event is posted.
                Toast.makeText(context, context.getString(R.string.internet_is_disconnected), Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post(new MessageChangeInternet("internet_disconnected"));
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
