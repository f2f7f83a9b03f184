package com.jalranex.droidtranslator.presentation.ui.chat;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.data.account.MessageRepository;
import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.presentation.ui.activities.ChatActivity;
import com.jalranex.droidtranslator.xmpp.ConnectionManager_;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stub.backend.State;

/**
 * What the attachment jobs share on top of {@link ChatStand}: the chat opened once the app is online, the attach
 * grid, the peer's side over REST, and what the backend got. Each job has its own test class (its own JVM): the
 * app keeps its XMPP client, managers and EventBus subscribers in statics for the life of its process. Not a test.
 */
public abstract class AttachStand extends ChatStand {

    /** The chat with the peer, opened once the app is online (the service logs in to XMPP in the background). */
    protected ChatActivity openChat(State.User peer, String... permissions) throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        ChatActivity chat = (ChatActivity) show(ChatActivity.createIntent(RuntimeEnvironment.getApplication(), me, peer.id));
        await(() -> ConnectionManager_.getInstance_(RuntimeEnvironment.getApplication()).getConnection() != null
                && ConnectionManager_.getInstance_(RuntimeEnvironment.getApplication()).getConnection().isAuthenticated() ? Boolean.TRUE : null);
        return chat;
    }

    /** The screen the intent names, created and shown as Android would. */
    static Activity show(Intent intent) throws ClassNotFoundException {
        Activity screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** The user taps the message field (Robolectric does not track the activity's focused view). */
    static void focusInput(ChatActivity chat) {
        EditText input = chat.findViewById(R.id.tv_message_text_container);
        input.requestFocus();
        Shadows.shadowOf(chat).setCurrentFocus(input);
    }

    /** Opens the attach grid and taps the item with this title; returns the screen it starts. */
    static Intent attach(ChatActivity chat, String title) throws InterruptedException {
        focusInput(chat);
        chat.findViewById(R.id.btn_attachments).performClick();
        RecyclerView grid = views(chat.findViewById(R.id.footer_fragment_container), RecyclerView.class).get(0);
        await(() -> row(grid, title)).performClick();
        return Shadows.shadowOf(chat).getNextStartedActivity();
    }

    /** A finger on the view's centre, lifted at once, through the window; the tap is confirmed after the double-tap wait. */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    /** The views of this type under the view, depth first. */
    static <T> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    /** The message the app stored with this id once it is in this state. */
    static AbstractMessage stored(String packetId, int state) throws InterruptedException {
        return await(() -> {
            AbstractMessage m = MessageRepository.INSTANCE.getMessageById(packetId);
            return m != null && m.getState() == state ? m : null;
        });
    }

    /** The last message the app sent the peer, once the backend has it (and, for a file, the object store holds these bytes). */
    protected AbstractMessage assertSent(State.User peer, byte[] bytes) throws InterruptedException {
        return await(() -> {
            List<AbstractMessage> out = MessageRepository.INSTANCE.getRecentMessages(peer.id, 1);
            AbstractMessage last = out.isEmpty() ? null : out.get(out.size() - 1);
            JsonObject posted = last == null ? null : backendMessage(last.getPacketId());
            if (posted == null || !posted.get("to").getAsString().startsWith(peer.id)) return null;
            if (bytes == null) return last;
            byte[] object = backend.state.getObject("drotr-files/" + posted.get("file_id").getAsString());
            return Arrays.equals(bytes, object) ? last : null;
        });
    }

    /** The peer posts a message over REST with his own token, as his app would; its id is returned. */
    protected String postAs(State.User peer, JsonObject body) throws IOException {
        String id = body.has("id") ? body.get("id").getAsString() : "from-peer-" + System.nanoTime();
        body.addProperty("id", id);
        body.addProperty("to", me + "@localhost");
        String token = backend.state.issueTokens(peer).get("access_token").getAsString();
        Request request = new Request.Builder().url(backend.baseUrl() + "api/v1/drotr/messages")
                .header("Authorization", "Bearer " + token)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertTrue(response.body().string(), response.isSuccessful());
        }
        return id;
    }

    /**
     * The peer's app uploads the file to the object store (bucket of res/raw/awsconfiguration.json) under the
     * message's id, as the app does, and sends it.
     */
    protected String peerSendsFile(State.User peer, String name, byte[] data) throws IOException {
        String key = "peer-file-" + System.nanoTime();
        backend.state.putObject("drotr-files/" + key, data);
        JsonObject body = new JsonObject();
        body.addProperty("id", key);
        body.addProperty("file_id", key);
        body.addProperty("file_name", name);
        body.addProperty("file_size", String.valueOf(data.length));
        return postAs(peer, body);
    }
}
