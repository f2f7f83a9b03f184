/*
 * Builds FCM data payloads as the backend would send them, hands them straight to the app's
 * messaging service under Robolectric, and checks the outcome. A message push must land in
 * MessageRepository and post exactly one notification on the messages channel. That notification's
 * tap must open a back stack with MainActivity at the bottom and ChatActivity for the sender on
 * top. The second test fires a token refresh and waits until the backend's state holds that token
 * for the signed-in user. Each test signs in first, then sets the logged-in flag.
 */
package com.jalranex.droidtranslator.push;

import com.jalranex.droidtranslator.presentation.ui.chats.SignedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.google.firebase.messaging.RemoteMessage;
import com.jalranex.droidtranslator.data.account.ChatRoomRepository;
import com.jalranex.droidtranslator.data.account.MessageRepository;
import com.jalranex.droidtranslator.data.account.UserRepository;
import com.jalranex.droidtranslator.model.ChatRoom;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.presentation.ui.activities.ChatActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.MainActivity;
import com.jalranex.droidtranslator.services.FirebaseInstanceIDService;
import com.jalranex.droidtranslator.services.FirebaseInstanceMessagingService;
import com.jalranex.droidtranslator.start.StartApp;
import com.jalranex.droidtranslator.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.charset.StandardCharsets;
import java.util.List;

import stub.backend.State;


/** An FCM "message" push from a user is stored and notified on the messages channel; the tap opens its chat. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void messagePushIsStoredAndNotified() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The returned user id becomes the contact's account, so the contact belongs to this
        // signed-in user.
        String me = signIn(context, "+15550000501");
        // the peer is a roster contact with a one-to-one chat, as UsersManager/MessagesManager store them
        User peer = new User("upeer501");
        peer.setName("Bob Peer");
        peer.setAccount(me);
        peer.setState(1);
        UserRepository.INSTANCE.saveUser(peer);
        ChatRoomRepository.INSTANCE.addRoom(new ChatRoom("ONE_TO_ONE"), "upeer501");

        // Keys follow the FCM data payload; both message fields are Base64 of UTF-8 text, as b64
        // builds them.
        Bundle data = new Bundle();
        data.putString("id", "push-501");
        data.putString("sended_from", "user");
        data.putString("stamp", "2026-12-15T10:00:00.000Z");
        data.putString("type", "message");
        data.putString("peer_id", "upeer501@localhost");
        data.putString("sender", "{\"jid\":\"upeer501@localhost\",\"name\":\"Bob Peer\"}");
        data.putString("message", b64("Hola Ann"));
        data.putString("translated_message", b64("Hello Ann"));
        // create() runs only onCreate; onMessageReceived is then called directly rather than
        // through FCM delivery.
        FirebaseInstanceMessagingService service = Robolectric.buildService(FirebaseInstanceMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The handling may finish after onMessageReceived returns, so await polls until both hold;
        // a duplicate notification keeps the count off 1 and the wait times out.
        assertTrue(SignedIn.await(() -> MessageRepository.INSTANCE.hasMessage("push-501")
                && Shadows.shadowOf(manager).getAllNotifications().size() == 1));
        Notification notification = Shadows.shadowOf(manager).getAllNotifications().get(0);
        // Both the notification's channel id and a registered channel of that id are checked;
        // Android does not show a notification posted on an unregistered channel.
        assertEquals("drotr_messages_channel", notification.getChannelId());
        assertNotNull(manager.getNotificationChannel("drotr_messages_channel"));

        // the tap opens MainActivity with ChatActivity for the peer on top
        List<Intent> stack = Shadows.shadowOf(notification.contentIntent).getSavedIntents() == null ? null
                : java.util.Arrays.asList(Shadows.shadowOf(notification.contentIntent).getSavedIntents());
        // A null stack means the content intent saved no intents to start.
        assertNotNull(stack);
        // The first saved intent is the bottom of the stack and the last is the one on top.
        assertEquals(MainActivity.class.getName(), stack.get(0).getComponent().getClassName());
        Intent chat = stack.get(stack.size() - 1);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The extra key is package-qualified, and its value is the bare id with no "@localhost".
        assertEquals("upeer501", chat.getStringExtra("com.jalranex.droidtranslator.peer_id"));

        // a service notification without action buttons is stored too
        data.putString("id", "push-502");
        // The same bundle is reused: the id changes and the type switches, while every other key
        // from the first push stays set.
        data.putString("type", "notifications");
        data.putString("title", "News");
        data.putString("actions", "[]");
        service.onMessageReceived(new RemoteMessage(data));
        // Only storage is asserted here, not a second notification.
        assertTrue(SignedIn.await(() -> MessageRepository.INSTANCE.hasMessage("push-502")));
    }

    /** The install's instance-id token, refreshed while a user is signed in, is registered for his pushes. */
    @Test
    public void refreshedTokenIsRegisteredWithTheBackend() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String me = signIn(context, "+15550000502");

        // onTokenRefresh is called directly on a freshly created service instead of being
        // triggered by Firebase.
        Robolectric.buildService(FirebaseInstanceIDService.class).create().get().onTokenRefresh();

        // The token is read right after the call returns and must already be non-empty, so it is
        // stored before onTokenRefresh returns; the upload is awaited separately.
        String token = AppPreferences.getRegistrationId(context);
        assertFalse(token.isEmpty());
        // startBackend returns the one backend of this JVM, so its state is what the app's REST
        // client writes to.
        State state = StartApp.startBackend().state;
        assertTrue(SignedIn.await(() -> token.equals(state.user(me).pushToken)));
    }

    private static String b64(String text) {
        // NO_WRAP keeps the encoding on one line with no trailing newline.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Signed in as SignedIn does it, and the XMPP login marked as DrotrService marks it. */
    private static String signIn(Context context, String phone) throws Exception {
        String userId = SignedIn.start(phone, "Ann").userId;
        // SignedIn leaves this flag unset; the services check it before treating the user as
        // logged in.
        AppPreferences.setLoggedIn(context, true);
        return userId;
    }
}
