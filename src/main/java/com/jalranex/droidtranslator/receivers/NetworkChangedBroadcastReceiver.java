/*
 * Reacts to a connectivity broadcast in two stages. First it asks the system for an active,
 * connected network. Only if there is one does it probe a fixed address over HTTP, where a 204
 * answer with an empty body counts as real internet access. On that success, and only when
 * AppPreferences reports a logged-in user, it starts DrotrService_ with a flag marking the network
 * as back. Every other outcome only writes a log line.
 */
package com.jalranex.droidtranslator.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.jalranex.droidtranslator.services.DrotrService_;
import com.jalranex.droidtranslator.util.AppPreferences;
import com.jalranex.droidtranslator.xmpp.ConfigurationHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkChangedBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The cheap local check runs first, so no request is made while the device has no network
        // at all.
        if(isNetworkAvailable(context)){
            checkInternetConnection(context);
        }
    }

    // An empty 204 answer means the internet is really reachable
    public void checkInternetConnection(final Context context){
        try {
            URL url = new URL(ConfigurationHelper.backend("http://clients3.google.com/generate_204", "generate_204"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "Android");
            connection.setRequestProperty("Connection", "close");
            connection.setConnectTimeout(1500);
            // A connect attempt longer than 1500 ms, or any other I/O failure here or while
            // reading the answer, throws an IOException and is treated as no internet.
            connection.connect();
            // Both tests must hold, so a 200 answer, or a 204 that carries a body, does not start
            // the service.
            if(connection.getResponseCode() == 204 &&
                    connection.getContentLength() == 0) {
                Log.e("NetworkChanged", "has internet connection");
                startDrotrService(context);
            } else {
                Log.e("NetworkChanged", "don't have internet connection");
            }
        } catch (IOException e) {
            Log.e("NetworkChanged", "Error checking internet connection");
        }
    }

    private void startDrotrService(Context context){
        // When logged out, the service is not started even with the internet up.
        if(AppPreferences.isLoggedIn(context)){
            Intent startServiceIntent = new Intent(context,
                    DrotrService_.class);
            // Marks this start with Network_Enable set to true, which sets it apart from other
            // starts of the same service.
            startServiceIntent.putExtra("Network_Enable", true);
            DrotrService_.startServiceCompat(context, startServiceIntent);
        }
    }

    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null, which is treated the same as having no network.
        if (conMgr != null) {
            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            // All three conditions must hold, so an active network that is not yet connected or
            // not available yields false.
            if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected()){
                Log.e("NetworkChanged", "network enabled");
                return true;
            }else{
                Log.e("NetworkChanged", "network disabled");
                return false;
            }
        } else {
            return false;
        }
    }
}
