/*
 * Supplies the ICE server list, which holds STUN and TURN entries with credentials, for setting up
 * WebRTC peer connections. getServers asks a remote endpoint for the list with an empty-bodied PUT
 * and Basic authorization, then parses the JSON reply into PeerConnection.IceServer objects. On
 * any IOException or JSONException it returns a fixed list of seven servers instead. One
 * OkHttpClient, held by a lazily created single instance, serves every request.
 */
package com.jalranex.droidtranslator.call;

import android.util.Log;

import com.jalranex.droidtranslator.xmpp.ConfigurationHelper;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.util.stringencoder.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public class IceServerFetcher {

    /**
     * Reused for every fetch; it retries on connection failure and stops trying to connect after
     * 15 seconds.
     */
    private final OkHttpClient client;
    private static IceServerFetcher instance;


    private IceServerFetcher() {
        client = new OkHttpClient();
        client.setRetryOnConnectionFailure(true);
        client.setConnectTimeout(15L, TimeUnit.SECONDS);
    }

    public static IceServerFetcher getInstance() {
        // Created on the first call and returned unchanged on later calls.
        if (instance == null) {
            instance = new IceServerFetcher();
        }
        return instance;
    }

    // Fallback list used when the servers cannot be fetched from the API
    private List<PeerConnection.IceServer> defaultServers() {
        // Capacity 7 matches the seven entries added below: one STUN server, TURN over UDP and TCP
        // on ports 80 and 3478, and TURNS over TCP on 443 and 5349.
        List<PeerConnection.IceServer> defaultList = new ArrayList<>(7);
        defaultList.add(new PeerConnection.IceServer("stun:w3.xirsys.com", "YOUR_TURN_USERNAME", "YOUR_TURN_CREDENTIAL"));
        defaultList.add(new PeerConnection.IceServer("turn:w3.xirsys.com:80?transport=udp", "YOUR_TURN_USERNAME", "YOUR_TURN_CREDENTIAL"));
        defaultList.add(new PeerConnection.IceServer("turn:w3.xirsys.com:3478?transport=udp", "YOUR_TURN_USERNAME", "YOUR_TURN_CREDENTIAL"));
        defaultList.add(new PeerConnection.IceServer("turn:w3.xirsys.com:80?transport=tcp", "YOUR_TURN_USERNAME", "YOUR_TURN_CREDENTIAL"));
        defaultList.add(new PeerConnection.IceServer("turn:w3.xirsys.com:3478?transport=tcp", "YOUR_TURN_USERNAME", "YOUR_TURN_CREDENTIAL"));
        defaultList.add(new PeerConnection.IceServer("turns:w3.xirsys.com:443?transport=tcp", "YOUR_TURN_USERNAME", "YOUR_TURN_CREDENTIAL"));
        defaultList.add(new PeerConnection.IceServer("turns:w3.xirsys.com:5349?transport=tcp", "YOUR_TURN_USERNAME", "YOUR_TURN_CREDENTIAL"));

        return defaultList;
    }

    /**
     * Network and parse failures are caught here, so callers get a non-null list. A successful
     * reply with an empty iceServers array still yields an empty list rather than the defaults.
     */
    List<PeerConnection.IceServer> getServers() {
        List<PeerConnection.IceServer> iceServers;
        try {
            iceServers = fetchServers();
        } catch (IOException | JSONException e) {
            Log.e("XirSysApi", "error, return default servers");
            e.printStackTrace();
            iceServers = defaultServers();
        }
        return iceServers;
    }

    private List<PeerConnection.IceServer> fetchServers() throws IOException, JSONException {
        // The PUT request needs a body, so a zero-length body with no media type is sent.
        RequestBody body = RequestBody.create(null, new byte[0]);

        Request request = new Request.Builder()
                .url(ConfigurationHelper.backend("https://es.xirsys.com/_turn/YOUR_CHANNEL/default/default", "_turn/YOUR_CHANNEL/default/default"))
                .method("PUT", body)
                .addHeader("Authorization", "Basic " + Base64.encode("YOUR_IDENT:YOUR_SECRET"))
                .build();

        Response response = client.newCall(request).execute();

        // The body is closed to release the connection before the non-2xx status becomes an
        // IOException, which makes getServers fall back to the defaults.
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("Unexpected code " + response);
        }

        List<PeerConnection.IceServer> iceServers = new LinkedList<>();

        String responseString = response.body().string();
        Log.e("XirSysApi", "getServers: responseString length = " + responseString.length());
        JSONObject root = new JSONObject(responseString);

        String status = root.optString("s");

        // A reply such as {"s":"error"}, or one with no "s" key (optString then gives an empty
        // string), is treated as an IO failure, so the defaults are used.
        if (!status.equals("ok")) {
            throw new IOException("XirSysApi error");
        }
        JSONObject v = root.getJSONObject("v");

        JSONArray ice = v.getJSONArray("iceServers");
        for (int i = 0; i < ice.length(); i++) {
            JSONObject server = ice.getJSONObject(i);
            // "url" is required, and a missing one throws JSONException, which discards the whole
            // list. A missing username or credential becomes an empty string.
            String url = server.getString("url");
            String username = server.optString("username");
            String credential = server.optString("credential");
            iceServers.add(new PeerConnection.IceServer(url, username, credential));
        }
        return iceServers;
    }
}
