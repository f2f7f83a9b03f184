package com.jalranex.droidtranslator.presentation.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.data.account.ChatRoomRepository;
import com.jalranex.droidtranslator.data.account.UserRepository;
import com.jalranex.droidtranslator.model.ChatRoom;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.presentation.ui.chats.SignedIn;
import com.jalranex.droidtranslator.session.AppSettings;
import com.jalranex.droidtranslator.start.StartApp;
import com.jalranex.droidtranslator.util.AppPreferences;
import com.jalranex.droidtranslator.xmpp.ConnectionManager;
import com.jalranex.droidtranslator.xmpp.ConnectionManager_;

import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stub.backend.State;

/**
 * The app, left for the background, stays online (its invisible presence shows it unavailable to its
 * contacts) and each message from a peer pops up (NotificationHelper -> MessagePopUpActivity); "open chat" on the
 * pop-up opens the chat; a chat with pop-ups switched off gives none.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagePopUpTest {

    private SignedIn me;
    private ConnectionManager bobClient;

    @After
    public void tearDown() {
        if (bobClient != null) bobClient.logout();
        StartApp.stopServices();
    }

    @Test
    public void backgroundMessagesPopUpAndOpenTheirChat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        me = SignedIn.start("+15550001501", "Ann");
        AppPreferences.setLoggedIn(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        State.User bob = peer("+15550001502", "Bob Peer");
        State.User carl = peer("+15550001503", "Carl Peer");
        State.User dan = peer("+15550001504", "Dan Peer");
        AppSettings.getInstance().setPopupsEnabled(dan.id, false);

        // Bob has Ann in his roster and is online
        me.backend.state.rosterAdd(me.backend.state.user(me.userId), bob.id, "Bob Peer", null);
        me.backend.state.rosterAdd(bob, me.userId, "Ann", null);
        bobClient = new ConnectionManager();
        bobClient.connect();
        bobClient.login(bob.id, token(bob));
        List<Presence> annToBob = new CopyOnWriteArrayList<>();
        bobClient.getConnection().addAsyncStanzaListener(s -> annToBob.add((Presence) s), new AndFilter(
                StanzaTypeFilter.PRESENCE, FromMatchesFilter.createBare(JidCreate.bareFrom(me.userId + "@localhost"))));

        // the main screen starts DrotrService, which logs in to XMPP; then the user leaves the app
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        StartApp.startServices();
        ConnectionManager mine = ConnectionManager_.getInstance_(app);
        assertTrue(SignedIn.await(mine::isLoggedIn));
        String stream = mine.getConnection().getStreamId();
        main.pause().stop();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertTrue(SignedIn.await(() -> !annToBob.isEmpty() && annToBob.get(annToBob.size() - 1).getType() == Presence.Type.unavailable));

        // Bob's message pops up over the lock screen or other apps; it is closed and the app is in the background again
        send(bob, "hola Ann");
        ActivityController<MessagePopUpActivity> popUp = popUp("[en] hola Ann");
        assertTrue(StartApp.texts(popUp.get()).contains("Bob Peer"));
        popUp.get().findViewById(R.id.iv_popup_close).performClick();
        assertTrue(popUp.get().isFinishing());
        popUp.pause().stop().destroy();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);

        // Dan's chat, with pop-ups switched off, is notified but gives none
        send(dan, "salut Ann");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(SignedIn.await(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(n ->
                Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)).contains("Dan Peer"))));
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).peekNextStartedActivity());

        // Carl's message pops up; "open chat" opens his chat over the main screen
        send(carl, "ciao Ann");
        ActivityController<MessagePopUpActivity> second = popUp("[en] ciao Ann");
        second.get().findViewById(R.id.iv_popup_expand).performClick();
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(carl.id, chat.getStringExtra("com.jalranex.droidtranslator.peer_id"));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(second.get().isFinishing());

        // one XMPP session all along
        assertTrue(mine.isLoggedIn());
        assertEquals(stream, mine.getConnection().getStreamId());
    }

    /** The pop-up the app started, as Android shows it, once it shows the text. */
    private static ActivityController<MessagePopUpActivity> popUp(String text) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue("no pop-up", SignedIn.await(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MessagePopUpActivity.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(app).peekNextStartedActivity());
        ActivityController<MessagePopUpActivity> popUp = Robolectric.buildActivity(MessagePopUpActivity.class, started).setup();
        assertTrue(StartApp.texts(popUp.get()).toString(), SignedIn.await(() -> StartApp.texts(popUp.get()).contains(text)));
        return popUp;
    }

    /** A user of the backend with a profile, and a contact with a chat in the app, as UsersManager stores one. */
    private State.User peer(String phone, String name) {
        State.User peer = me.backend.state.account(phone);
        JsonObject vcard = new JsonObject();
        vcard.addProperty("name", name);
        vcard.addProperty("language", "es");
        peer.vcard = vcard;
        User stored = new User(peer.id);
        stored.setName(name);
        stored.setAccount(me.userId);
        stored.setState(1);
        UserRepository.INSTANCE.saveUser(stored);
        ChatRoomRepository.INSTANCE.addRoom(new ChatRoom("ONE_TO_ONE"), peer.id);
        return peer;
    }

    private String token(State.User user) {
        return me.backend.state.issueTokens(user).get("access_token").getAsString();
    }

    /** The peer sends Ann a text as the app sends one: posted to the backend, which delivers it over XMPP. */
    private void send(State.User from, String text) throws Exception {
        String id = UUID.randomUUID().toString();
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        body.addProperty("to", me.userId + "@localhost");
        body.addProperty("message", text);
        Request request = new Request.Builder().url(me.backend.baseUrl() + "api/v1/drotr/messages")
                .header("Authorization", "Bearer " + token(from))
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertTrue(response.body().string(), response.isSuccessful());
        }
    }
}
