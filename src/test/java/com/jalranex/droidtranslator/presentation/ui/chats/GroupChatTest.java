package com.jalranex.droidtranslator.presentation.ui.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.data.account.ChatRoomRepository;
import com.jalranex.droidtranslator.presentation.ui.activities.ChatActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.CreateChatActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.CreateGroupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stub.backend.State;

/** Job 20: CreateChatActivity -> CreateGroupActivity -> a room made on the backend, stored, and opened in ChatActivity. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
    private SignedIn app;

    @Before
    public void signIn() throws Exception {
        app = SignedIn.start("+15550002001", "Ann");
    }

    @Test
    public void createsGroupWithSelectedContactAndOpensIt() throws Exception {
        State.User dana = app.backend.state.account("+15550002002");
        app.storeContact(dana.id, "Dana Group");

        Activity createChat = Robolectric.buildActivity(CreateChatActivity.class).setup().get();
        createChat.findViewById(R.id.btn_create_group).performClick();
        Intent next = Shadows.shadowOf(createChat).getNextStartedActivity();
        assertEquals(CreateGroupActivity.class.getName(), next.getComponent().getClassName());

        Activity createGroup = Robolectric.buildActivity(CreateGroupActivity.class, next).setup().get();
        RecyclerView users = createGroup.findViewById(R.id.usersList);
        assertTrue(SignedIn.await(() -> SignedIn.row(users, "Dana Group") != null));
        SignedIn.row(users, "Dana Group").performClick();
        createGroup.findViewById(R.id.btn_create_group).performClick();

        Intent[] opened = new Intent[1];
        assertTrue(SignedIn.await(() -> (opened[0] = Shadows.shadowOf(createGroup).getNextStartedActivity()) != null));
        assertEquals(ChatActivity.class.getName(), opened[0].getComponent().getClassName());
        String roomId = opened[0].getStringExtra("com.jalranex.droidtranslator.peer_id");
        State.Room room = app.backend.state.room(roomId);
        assertNotNull(roomId, room);
        assertEquals(app.userId, room.owner);
        assertTrue(room.members.keySet().toString(), room.members.containsKey(dana.id));
        assertTrue(ChatRoomRepository.INSTANCE.exists(roomId));
        assertEquals(app.userId, opened[0].getStringExtra("com.jalranex.droidtranslator.account.login"));
    }
}
