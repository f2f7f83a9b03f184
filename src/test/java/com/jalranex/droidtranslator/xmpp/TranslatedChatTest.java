package com.jalranex.droidtranslator.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.jalranex.droidtranslator.data.account.MessageRepository;
import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.model.events.messaging.NewChatMessage;
import com.jalranex.droidtranslator.model.events.messaging.SendChatMessageRequest;
import com.jalranex.droidtranslator.services.DrotrService_;
import com.jalranex.droidtranslator.start.StartApp;
import com.jalranex.droidtranslator.util.AppPreferences;
import com.jalranex.droidtranslator.util.LoginHelper;
import com.jalranex.droidtranslator.xmpp.iq.MessagingExtensions;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stub.backend.Backend;

/**
 * Two users signed in over REST (LoginHelper) log in to XMPP with their
 * token as password through the app's ConnectionManager; a text sent through the app's path comes back translated
 * on the sender's side and reaches the peer translated.
 * <p>
 * Robolectric runs one app: user A is the app (DrotrService_ -> LoginAccount -> ConnectionManager_, MessagesManager_).
 * ConnectionManager_ is a single shared instance, so user B is a second, plain instance of the app's ConnectionManager
 * (the class allows it: it keeps its own connection). B's answer goes over REST with B's token, and A's app stores
 * it from its own stanza listener, translated.
 */
@RunWith(RobolectricTestRunner.class)
public class TranslatedChatTest {

    private Backend backend;
    private ServiceController<DrotrService_> service;
    private ConnectionManager peer;
    private final BlockingQueue<NewChatMessage> events = new LinkedBlockingQueue<>();

    @Before
    public void startBackend() throws Exception {
        backend = StartApp.startBackend();
        // the app's connection is one per process: start signed out, as a fresh install would
        ConnectionManager mine = ConnectionManager_.getInstance_(RuntimeEnvironment.getApplication());
        if (mine.getConnection() != null) mine.logout();
        EventBus.getDefault().register(this);
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
        if (peer != null) peer.logout();
        if (service != null) service.destroy();
        ConnectionManager mine = ConnectionManager_.getInstance_(RuntimeEnvironment.getApplication());
        if (mine.getConnection() != null) mine.logout();
    }

    @Subscribe
    public void onNewChatMessage(NewChatMessage event) {
        events.add(event);
    }

    @Test
    public void textIsTranslatedForTheSenderAndReachesThePeerTranslated() throws Exception {
        Context app = RuntimeEnvironment.getApplication();

        // user B (German): signs in over REST, logs in to XMPP with its token
        String b = signIn(phone(), "de");
        String bToken = AppPreferences.getAccessToken(app);
        peer = new ConnectionManager();
        peer.connect();
        peer.login(b, bToken);
        BlockingQueue<Message> bInbox = new LinkedBlockingQueue<>();
        peer.getConnection().addAsyncStanzaListener(s -> bInbox.add((Message) s), MessageTypeFilter.CHAT);

        // user A (English): signs in; the app's service logs in to XMPP as A
        String a = signIn(phone(), "en");
        AppPreferences.setLoggedIn(app, true);
        service = Robolectric.buildService(DrotrService_.class).create().startCommand(0, 1);
        ConnectionManager mine = ConnectionManager_.getInstance_(app);
        await(mine::isLoggedIn);
        assertEquals(a, mine.getAuthenticatedUserId());

        // A sends a text the way the chat screen does
        EventBus.getDefault().post(new SendChatMessageRequest(a, b, "good morning"));

        // A's side: the stored outgoing message carries the backend's translation
        AbstractMessage sent = await(() -> {
            List<AbstractMessage> stored = MessageRepository.INSTANCE.getRecentMessages(b, 1); // 1: outgoing
            return stored.size() == 1 && "[de] good morning".equals(stored.get(0).getTranslatedText()) ? stored.get(0) : null;
        });
        assertEquals(AbstractMessage.Direction.Outgoing, sent.getDirection());
        assertEquals("good morning", sent.getOriginalText());

        // B's side: the chat message arrives with the translation in the app's extension
        Message received = bInbox.poll(10, TimeUnit.SECONDS);
        assertNotNull("B received nothing", received);
        assertEquals(sent.getPacketId(), received.getStanzaId());
        MessagingExtensions x = received.getExtension("x", "drotr:messaging:extension");
        assertEquals("[de] good morning", decode(x.getTranslatedMessage()));
        assertEquals("good morning", decode(received.getBody()));

        // B answers; A's app stores it from its stanza listener, translated into A's language
        String replyId = UUID.randomUUID().toString();
        postAs(bToken, replyId, a, "guten Morgen");
        NewChatMessage event = pollEvent(replyId);
        assertEquals("[en] guten Morgen", event.getMessage());
        AbstractMessage reply = await(() -> MessageRepository.INSTANCE.getMessageById(replyId));
        assertEquals(AbstractMessage.Direction.Incoming, reply.getDirection());
        assertEquals(b, reply.getPeerId());
        assertEquals("guten Morgen", reply.getOriginalText());
        assertEquals("[en] guten Morgen", reply.getTranslatedText());
    }

    /** A phone number of its own (the backend lives as long as the JVM, and gives one code a minute per phone). */
    private static String phone() {
        return "+1555" + (1000000 + new java.util.Random().nextInt(9000000));
    }

    /** Signs a user in through the app's LoginHelper and gives him a profile language; returns his id. */
    private String signIn(String phone, String language) {
        String code = backend.state.newCode(phone);
        String id = LoginHelper.getInstance().loginByPhone(code, phone).blockingFirst().getId();
        JsonObject vcard = new JsonObject();
        vcard.addProperty("language", language);
        backend.state.user(id).vcard = vcard;
        return id;
    }

    private void postAs(String token, String id, String to, String text) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        body.addProperty("to", to + "@localhost");
        body.addProperty("message", text);
        Request request = new Request.Builder().url(backend.baseUrl() + "api/v1/drotr/messages")
                .header("Authorization", "Bearer " + token)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertTrue(response.body().string(), response.isSuccessful());
        }
    }

    private NewChatMessage pollEvent(String packetId) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            NewChatMessage e = events.poll(200, TimeUnit.MILLISECONDS);
            if (e != null && packetId.equals(e.getPacketId())) return e;
        }
        throw new AssertionError("no NewChatMessage for " + packetId);
    }

    private static String decode(String base64) {
        return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /** Runs the main looper and polls until the value is there (not null / true), up to 10 s. */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }
}
