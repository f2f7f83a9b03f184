/*
 * Robolectric walk-through of forwarding one received chat message to another contact. It saves an
 * incoming text message from one peer through MessageRepository and opens ChatActivity on that
 * peer. On the list row it checks that the avatar opens ChatDetailsActivity, then long-presses and
 * forwards. The resulting intent is fed to SelectContactsActivity by hand, a second peer is
 * picked, and the test waits until the stub backend holds a message with the same text for that
 * peer. Peers, the local user and the polling helpers come from ChatStand.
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
import com.jalranex.droidtranslator.presentation.ui.activities.ChatDetailsActivity;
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

public class ForwardMessageTest extends ChatStand {
    /** A received message's avatar opens its sender; long-press it, forward it, pick a contact in SelectContactsActivity; the contact receives it. */
    @Test
    public void selectedMessageIsForwardedToPickedContact() throws Exception {
        // Two peers with the same language: the first sends the message, the second receives the
        // forward.
        State.User bob = peer("Bob", "en");
        State.User carl = peer("Carl", "en");
        TextMessage incoming = new TextMessage();
        incoming.setSender(bob.id);
        incoming.setReceiver(me);
        incoming.setOriginalText("see you at noon");
        incoming.setTranslatedText("see you at noon");
        incoming.setDirection(AbstractMessage.Direction.Incoming);
        incoming.setDate(new java.util.Date());
        // nanoTime gives a packet id that is new on each run; the forward intent must later carry
        // exactly this id.
        incoming.setPacketId("fwd-" + System.nanoTime());
        incoming.setPeerId(bob.id);
        incoming.setType(4);
        incoming.setState(1);
        // Saved before ChatActivity is built, so the message is already in the store the chat list
        // reads from.
        MessageRepository.INSTANCE.saveMessage(incoming, true);

        Activity chat = Robolectric.buildActivity(ChatActivity.class,
                ChatActivity.createIntent(RuntimeEnvironment.getApplication(), me, bob.id)).setup().get();
        RecyclerView list = chat.findViewById(R.id.chat_recycler_view);
        // Polls until the list has bound a row showing the text, since binding happens after setup
        // returns.
        View row = await(() -> row(list, "see you at noon"));
        // a tap on the sender's avatar opens his details
        row.findViewById(R.id.in_text_user_icon).performClick();
        // getNextStartedActivity also removes the intent, so the wait further down sees only the
        // intent started by the forward icon.
        Intent details = Shadows.shadowOf(chat).getNextStartedActivity();
        assertEquals(ChatDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(bob.id, details.getStringExtra("chat_details.user_id"));
        // The long press must be consumed, which is what puts the list into multi-choose mode
        // where the forward icon acts on the selected row.
        assertTrue(row.performLongClick());
        chat.findViewById(R.id.multi_choose_forward_icon).performClick();
        Intent pick = await(() -> Shadows.shadowOf(chat).getNextStartedActivity());
        assertEquals(SelectContactsActivity.class.getName(), pick.getComponent().getClassName());
        // A one-element list: only the long-pressed message is forwarded, identified by its packet
        // id.
        assertEquals(Collections.singletonList(incoming.getPacketId()), pick.getStringArrayListExtra("MESSAGES_ID_LIST"));

        // Robolectric starts no activity by itself, so the captured intent is used to build the
        // picker directly.
        Activity select = Robolectric.buildActivity(SelectContactsActivity.class, pick).setup().get();
        RecyclerView contacts = select.findViewById(R.id.usersList);
        await(() -> row(contacts, "Carl")).performClick();
        // Runs the work the contact tap posted to the main looper before the picker's state is
        // checked.
        ShadowLooper.idleMainLooper();
        // The picker may finish as soon as a contact is tapped; if it has not, the toolbar accept
        // button confirms the choice.
        if (!select.isFinishing()) select.findViewById(R.id.toolbar_btn_accept).performClick();
        assertTrue(select.isFinishing());

        // Delivery is asynchronous, so the test polls the stub backend until a message with the
        // forwarded text is addressed to the second peer.
        JsonObject posted = await(() -> backendMessageTo(carl.id, "see you at noon"));
        assertNotNull(posted);
    }

}
