/*
 * Stores one chat and opens the main screen. The test then starts the background service by hand
 * from the intent that MainActivity queued, because the list's delete action depends on it. It
 * checks that the chat row appears, that delete followed by confirm removes the chat first from
 * the repository and then from the list, and that the fab starts CreateChatActivity.
 */
package com.jalranex.droidtranslator.presentation.ui.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.data.account.ChatRoomRepository;
import com.jalranex.droidtranslator.presentation.ui.activities.CreateChatActivity;
import com.jalranex.droidtranslator.services.DrotrService_;
import com.jalranex.droidtranslator.start.StartApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** The chats tab lists the stored chats, deletes one, and "+" opens CreateChatActivity. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {
    private SignedIn app;

    @Before
    public void signIn() throws Exception {
        app = SignedIn.start("+15550000601", "Ann");
    }

    @Test
    public void chatsTabListsDeletesAndStartsChats() throws Exception {
        app.storeChat("upeer601", "Bob Peer", "hello Ann");

        Activity main = SignedIn.mainScreen();
        // MainActivity.onResume starts the background service, which carries out the requests posted on the bus
        Intent service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DrotrService_.class.getName(), service.getComponent().getClassName());
        // startCommand uses flags 0 and start id 1, which is the first start of the service.
        Robolectric.buildService(DrotrService_.class, service).create().startCommand(0, 1);

        RecyclerView list = main.findViewById(R.id.history_fragment_recycler_view);
        // The failure message lists every text on the screen, to show what was shown instead of
        // the row.
        assertTrue(StartApp.texts(main).toString(), SignedIn.await(() -> SignedIn.row(list, "Bob Peer") != null));

        // long press -> Delete -> Yes posts ClearUserRequest; the service clears the chat
        SignedIn.row(list, "Bob Peer").performLongClick();
        // The long press opens an action dialog; its delete item opens a second dialog, which is
        // fetched again as the latest one.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_action_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_action_yes).performClick();
        // The chat has to leave the repository before the list is checked, so a failure points at
        // the layer that did not update.
        assertTrue(SignedIn.await(() -> ChatRoomRepository.INSTANCE.getDialogs().stream()
                .noneMatch(dialog -> "upeer601".equals(dialog.getPeerId()))));
        assertTrue("the deleted chat leaves the list", SignedIn.await(() -> SignedIn.row(list, "Bob Peer") == null));

        main.findViewById(R.id.fab).performClick();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(CreateChatActivity.class.getName(), next.getComponent().getClassName());
    }
}
