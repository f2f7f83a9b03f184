/*
 * Abstract Robolectric base for the chat-screen tests. Before each test, signIn starts the stub
 * backend, logs in a fresh phone number with a code the backend issues, and stores the current
 * user. It then flags the app as logged in and creates the service, and stop destroys that service
 * after the test. Subclasses call peer to add contacts, then check what reached the backend with
 * backendMessageTo and backendMessage, and find rendered rows with row and texts. While waiting,
 * await keeps running the main looper. The fields backend, service and me are set in signIn and
 * read by every helper.
 */
package com.jalranex.droidtranslator.presentation.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.data.account.ChatRoomRepository;
import com.jalranex.droidtranslator.data.account.MessageRepository;
import com.jalranex.droidtranslator.data.account.UserRepository;
import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.model.ChatRoom;
import com.jalranex.droidtranslator.model.TextMessage;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.presentation.ui.activities.SelectContactsActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.ChatActivity;
import com.jalranex.droidtranslator.services.DrotrService_;
import com.jalranex.droidtranslator.start.StartApp;
import com.jalranex.droidtranslator.util.AppPreferences;
import com.jalranex.droidtranslator.util.LoginHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import stub.backend.Backend;
import stub.backend.State;

/** What the chat-screen tests share: the backend, a signed-in user, the service, stored peers. Not a test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatStand {
    protected Backend backend;
    protected ServiceController<DrotrService_> service;
    protected String me;

    @Before
    public void signIn() throws Exception {
        // The backend comes up first because the login further down issues its code from
        // backend.state.
        backend = StartApp.startBackend();
        Context app = RuntimeEnvironment.getApplication();
        // These preferences are written before the service or any screen is created, so those see
        // the flags from the start.
        AppPreferences.setStartGuide(app, true);
        AppPreferences.setAgreementRead(app, true);
        // The suffix is 1000000 plus a value below 9000000, so it always has seven digits; for
        // example, 234 gives "+15551000234".
        String phone = "+1555" + (1000000 + new java.util.Random().nextInt(9000000));
        // The backend issues a code for this number, and loginByPhone uses it; blockingFirst waits
        // for the first result, whose id becomes me for every helper.
        me = LoginHelper.getInstance().loginByPhone(backend.state.newCode(phone), phone).blockingFirst().getId();
        User user = new User(me);
        user.setName("Ann");
        user.setLanguage("en");
        // The local user record is saved before the logged-in flag and before the service is
        // created.
        UserRepository.INSTANCE.saveCurrentUser(user);
        AppPreferences.setLoggedIn(app, true);
        // create() runs only the service's onCreate; the service is not started or bound here.
        service = Robolectric.buildService(DrotrService_.class).create();
    }

    @After
    public void stop() {
        // This is null when signIn failed before the service was created.
        if (service != null) service.destroy();
    }

    /**
     * The contact gets an account in the backend with its language in the vcard. It also gets a
     * local User owned by me with state 1, and a one-to-one room keyed by its id. The backend-side
     * user is returned.
     */
    protected State.User peer(String name, String language) {
        State.User peer = backend.state.account("+1555" + (1000000 + new java.util.Random().nextInt(9000000)));
        JsonObject vcard = new JsonObject();
        vcard.addProperty("language", language);
        peer.vcard = vcard;
        User stored = new User(peer.id);
        stored.setName(name);
        stored.setAccount(me);
        stored.setState(1);
        stored.setLanguage(language);
        UserRepository.INSTANCE.saveUser(stored);
        ChatRoomRepository.INSTANCE.addRoom(new ChatRoom("ONE_TO_ONE"), peer.id);
        return peer;
    }

    /**
     * Returns the first backend message whose "to" starts with the given id and whose text matches
     * exactly. It returns null when there is none, so await keeps polling.
     */
    protected JsonObject backendMessageTo(String to, String text) {
        for (JsonObject m : backendMessages()) {
            if (m.has("to") && m.get("to").getAsString().startsWith(to) && m.has("message")
                    && text.equals(m.get("message").getAsString())) return m;
        }
        return null;
    }

    /**
     * Matches the "id" field against a packet id, for example one taken from a sent message;
     * returns null when the message is absent.
     */
    protected JsonObject backendMessage(String id) {
        for (JsonObject m : backendMessages()) {
            if (m.has("id") && id.equals(m.get("id").getAsString())) return m;
        }
        return null;
    }

    /**
     * Only the list's attached children are searched, so a row scrolled out of view is not found
     * and null comes back.
     */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private List<JsonObject> backendMessages() {
        try {
            Field f = State.class.getDeclaredField("messages");
            f.setAccessible(true);
            synchronized (backend.state) {
                return new ArrayList<>((List<JsonObject>) f.get(backend.state));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Collects texts depth-first: a TextView's own text comes before those of any children.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Runs the main looper and polls until the value is there, up to 10 s. */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        return await(10, value);
    }

    /** Runs the main looper and polls until the value is there, up to the given seconds. */
    static <T> T await(int seconds, Supplier<T> value) throws InterruptedException {
        // The multiplication is done in long; for the default 10 s, the deadline is now plus 10000
        // ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            // Idling the main looper first runs any work posted to the main thread before the
            // value is read.
            ShadowLooper.idleMainLooper();
            T v = value.get();
            if (v != null) return v;
            // The deadline is checked only after a read, so a value that appears just at the
            // deadline is still returned.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The 50 ms pause gives background threads time between polls.
            Thread.sleep(50);
        }
    }
}
