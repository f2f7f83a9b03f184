/*
 * Opens the chat with a German-speaking peer, types a text and presses send. The test then checks
 * four things: the input field is cleared, the local repository holds one outgoing message with
 * its translation, the backend holds a message addressed to the peer, and the chat list shows the
 * text.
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

/** From the chat screen: type a text, press send; it is shown, posted to the backend, and its translation stored. */
public class ChatScreenTest extends ChatStand {
    @Test
    public void typedTextIsSentShownAndTranslated() throws Exception {
        State.User peer = peer("Dieter", "de");

        Activity chat = Robolectric.buildActivity(ChatActivity.class,
                ChatActivity.createIntent(RuntimeEnvironment.getApplication(), me, peer.id)).setup().get();
        // The main looper is run after setup and after typing, so posted work and text watchers
        // finish before the send click.
        ShadowLooper.idleMainLooper();
        EditText input = chat.findViewById(R.id.tv_message_text_container);
        input.setText("good morning");
        ShadowLooper.idleMainLooper();
        chat.findViewById(R.id.chat_send_view).performClick();
        // The field is empty at once after the click, with no looper run in between.
        assertEquals("", input.getText().toString());

        // Waits until the repository's latest message for the peer carries the translation; the
        // "[de] " prefix shows the text was translated to the peer's language.
        AbstractMessage sent = await(() -> {
            List<AbstractMessage> out = MessageRepository.INSTANCE.getRecentMessages(peer.id, 1);
            return out.size() == 1 && "[de] good morning".equals(out.get(0).getTranslatedText()) ? out.get(0) : null;
        });
        assertEquals("good morning", sent.getOriginalText());
        assertEquals(AbstractMessage.Direction.Outgoing, sent.getDirection());
        // The backend is queried by the message's packet id until it returns the post.
        JsonObject posted = await(() -> backendMessage(sent.getPacketId()));
        assertEquals("good morning", posted.get("message").getAsString());
        // The recipient must start with the peer's id, since the address may include a domain or
        // resource.
        assertTrue(posted.toString(), posted.get("to").getAsString().startsWith(peer.id));

        RecyclerView list = chat.findViewById(R.id.chat_recycler_view);
        // The list text is read until "good morning" appears.
        assertNotNull(await(() -> texts(list).contains("good morning") ? Boolean.TRUE : null));
    }

}
