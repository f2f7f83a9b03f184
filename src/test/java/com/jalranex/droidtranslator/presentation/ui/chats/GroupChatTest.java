/*
 * Two tests cover group chats. The first goes from CreateChatActivity to CreateGroupActivity,
 * picks a stored contact and creates the group. It checks that the backend room has the signed-in
 * user as owner and the contact as a member, that the room is stored locally, and that
 * ChatActivity opens with the room id and account. The second creates a room through RoomManager_
 * and drives GroupDetailsActivity. It adds a second contact through SelectContactsActivity,
 * renames the room through EditGroupNameActivity and switches its translation off in
 * TranslateSettingsActivity_. Activities started by a screen are read from its shadow and then
 * built by hand from the recorded intent, so the test carries each hop itself.
 */
package com.jalranex.droidtranslator.presentation.ui.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.data.account.ChatRoomRepository;
import com.jalranex.droidtranslator.presentation.ui.activities.ChatActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.CreateChatActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.CreateGroupActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.EditGroupNameActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.GroupDetailsActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.SelectContactsActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.TranslateSettingsActivity_;
import com.jalranex.droidtranslator.session.AppSettings;
import com.jalranex.droidtranslator.xmpp.RoomManager_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import stub.backend.State;

/**
 * CreateChatActivity -> CreateGroupActivity -> a room made on the backend, stored, and opened in ChatActivity.
 * GroupDetailsActivity adds a member picked in SelectContactsActivity, renames the group in
 * EditGroupNameActivity and switches its translation in TranslateSettingsActivity_.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
    private SignedIn app;

    @Before
    public void signIn() throws Exception {
        app = SignedIn.start("+15550002001", "Ann");
    }

    @Test
    public void createsGroupWithSelectedContactAndOpensIt() throws Exception {
        // The backend account for this phone supplies the user id that is stored as a roster
        // contact.
        State.User dana = app.backend.state.account("+15550002002");
        app.storeContact(dana.id, "Dana Group");
        // a contact who has not given a name yet is listed as well
        app.storeContact(app.backend.state.account("+15550002004").id, "");

        Activity createChat = Robolectric.buildActivity(CreateChatActivity.class).setup().get();
        createChat.findViewById(R.id.btn_create_group).performClick();
        // The recorded intent is reused below so that its extras reach CreateGroupActivity.
        Intent next = Shadows.shadowOf(createChat).getNextStartedActivity();
        assertEquals(CreateGroupActivity.class.getName(), next.getComponent().getClassName());

        Activity createGroup = Robolectric.buildActivity(CreateGroupActivity.class, next).setup().get();
        RecyclerView users = createGroup.findViewById(R.id.usersList);
        assertTrue(SignedIn.await(() -> SignedIn.row(users, "Dana Group") != null));
        // Tapping the row selects the contact before the create button is pressed.
        SignedIn.row(users, "Dana Group").performClick();
        createGroup.findViewById(R.id.btn_create_group).performClick();

        // A one-element array lets the polling lambda keep the started intent.
        Intent[] opened = new Intent[1];
        assertTrue(SignedIn.await(() -> (opened[0] = Shadows.shadowOf(createGroup).getNextStartedActivity()) != null));
        assertEquals(ChatActivity.class.getName(), opened[0].getComponent().getClassName());
        // The peer id extra is the room id, used below to look up the room in the backend state.
        String roomId = opened[0].getStringExtra("com.jalranex.droidtranslator.peer_id");
        State.Room room = app.backend.state.room(roomId);
        // The room id is the failure message, so a missing room shows which id was asked for.
        assertNotNull(roomId, room);
        assertEquals(app.userId, room.owner);
        // The failure message lists the member ids the room actually has.
        assertTrue(room.members.keySet().toString(), room.members.containsKey(dana.id));
        assertTrue(ChatRoomRepository.INSTANCE.exists(roomId));
        assertEquals(app.userId, opened[0].getStringExtra("com.jalranex.droidtranslator.account.login"));
    }

    @Test
    public void managesGroupMembersNameAndTranslation() throws Exception {
        State.User dana = app.backend.state.account("+15550002102");
        State.User eve = app.backend.state.account("+15550002103");
        app.storeContact(dana.id, "Dana Member");
        app.storeContact(eve.id, "Eve Member");
        // The room is created with only one member, so the other contact stays available to add;
        // blockingFirst waits for the first emitted result.
        String roomId = RoomManager_.getInstance_(RuntimeEnvironment.getApplication())
                .createNewMultiChat("Team", Arrays.asList(dana.id)).blockingFirst().getPeerId();
        Activity details = Robolectric.buildActivity(GroupDetailsActivity.class,
                new Intent().putExtra("group.details.extra.PEER_ID", roomId)).setup().get();
        EditText title = details.findViewById(R.id.group_title_input);
        // The title arrives asynchronously, so the test polls until it shows the room's name.
        assertTrue(SignedIn.await(() -> "Team".equals(title.getText().toString())));

        // "Add members" -> a single pick among the contacts not in the group -> POST api/rooms/{id}/users
        details.findViewById(R.id.btn_add_members).performClick();
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(details).getNextStartedActivityForResult();
        assertEquals(SelectContactsActivity.class.getName(), pick.intent.getComponent().getClassName());
        Activity select = Robolectric.buildActivity(SelectContactsActivity.class, pick.intent).setup().get();
        RecyclerView contacts = select.findViewById(R.id.usersList);
        assertTrue(SignedIn.await(() -> SignedIn.row(contacts, "Eve Member") != null));
        // A contact already in the group is not offered, so only the other contact can be picked.
        assertTrue(SignedIn.row(contacts, "Dana Member") == null);
        SignedIn.row(contacts, "Eve Member").performClick();
        // With a single pick, the selection screen finishes as soon as a row is tapped.
        assertTrue(select.isFinishing());
        // Robolectric does not route results between activities that were built separately, so the
        // result code and intent are handed back by hand.
        Shadows.shadowOf(details).receiveResult(pick.intent, Shadows.shadowOf(select).getResultCode(),
                Shadows.shadowOf(select).getResultIntent());
        assertTrue(SignedIn.await(() -> app.backend.state.room(roomId).members.containsKey(eve.id)));
        Toolbar toolbar = details.findViewById(R.id.toolbar);
        // The count of 3 is the owner, the member the room was created with, and the member just
        // added.
        assertTrue(SignedIn.await(() -> "Members(3)".equals(String.valueOf(toolbar.getTitle()))));

        // the title -> EditGroupNameActivity -> POST api/rooms/{id}/rename; the screen closes and the title follows
        title.performClick();
        Intent rename = Shadows.shadowOf(details).getNextStartedActivityForResult().intent;
        Activity edit = Robolectric.buildActivity(EditGroupNameActivity.class, rename).setup().get();
        ((EditText) edit.findViewById(R.id.name_input)).setText("Team Two");
        edit.findViewById(R.id.btn_save).performClick();
        // The method reference serves as the BooleanSupplier, so the test waits until the rename
        // screen is closing.
        assertTrue(SignedIn.await(edit::isFinishing));
        assertEquals("Team Two", app.backend.state.room(roomId).name);
        assertTrue(SignedIn.await(() -> "Team Two".equals(title.getText().toString())));

        // Translation -> TranslateSettingsActivity_: the row's switch turns the group's translation off
        details.findViewById(R.id.btn_translation).performClick();
        Intent translate = Shadows.shadowOf(details).getNextStartedActivity();
        assertEquals(TranslateSettingsActivity_.class.getName(), translate.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(TranslateSettingsActivity_.class, translate).setup().get();
        CompoundButton translation = settings.findViewById(R.id.trans_set_header_switch);
        // A newly created group starts with translation switched on.
        assertTrue(translation.isChecked());
        translation.performClick();
        // The switch writes the group's translation flag straight into AppSettings under the room
        // id.
        assertFalse(AppSettings.getInstance().isTranslateEnabled(roomId));
    }
}
