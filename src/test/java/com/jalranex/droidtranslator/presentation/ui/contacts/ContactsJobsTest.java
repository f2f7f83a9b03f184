/*
 * Robolectric tests that drive the contacts screens against a stub backend. Each test signs two
 * accounts in through ContactsStand and works as the second one, `alice`. It starts activities and
 * the services they ask for, taps views, and waits until both the backend's state and
 * UserRepository show the result. Every activity and service controller built here goes into a
 * list, so the @After method can take them down before it stops the backend. The flows covered are
 * the contacts tab's permission gate and phone-book sync, search and add, block and unblock, the
 * presentee picker's gift link, and the delivery settings form.
 */
package com.jalranex.droidtranslator.presentation.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.data.account.UserRepository;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.presentation.ui.activities.AddContactActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.BlockedContactsListActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.ChatActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.ContactProfileActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.FoundContactActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.MainActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.YouGiverChoosePresenteeActivity_;
import com.jalranex.droidtranslator.presentation.ui.activities.YouGiverSettingsActivity_;
import com.jalranex.droidtranslator.presentation.ui.fragments.contacts.ContactsHostFragment;
import com.jalranex.droidtranslator.services.DrotrService_;
import com.jalranex.droidtranslator.start.StartApp;
import com.jalranex.droidtranslator.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.JsonObject;
import stub.backend.Backend;
import stub.backend.State;

/**
 * The contacts tab and its phone-book sync, finding and adding a user, a contact's block and delete.
 * YouGiver's gift link and delivery profile (their screens, which nothing reachable starts).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

    /**
     * Phones used to sign in the two accounts; BOB_PHONE is also the number of the phone-book
     * entry in the sync test.
     */
    private static final String ALICE_PHONE = "+15550170001";
    private static final String BOB_PHONE = "+15550170002";

    /**
     * A fresh backend per test, started in signIn and stopped last in stop.
     */
    private Backend backend;
    /**
     * Every controller built by start() or by hand, so teardown can pause, stop and destroy each
     * one.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();
    /**
     * At most one controller per service class, filled by startServices or by a test directly.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * User ids the backend returns at sign-in; `bob` is only signed in over REST, while `alice`
     * also passes the start gates through enter.
     */
    private String bob;
    private String alice;

    /**
     * The order matters: `bob` signs in first and `alice` last, so the stored phone, the session
     * and the saved current user are `alice`'s.
     */
    @Before
    public void signIn() throws Exception {
        backend = ContactsStand.startBackend();
        bob = ContactsStand.signIn(backend, BOB_PHONE, "Bob Stone");
        alice = ContactsStand.enter(backend, ALICE_PHONE, "Alice Hill");
    }

    @After
    public void stop() {
        // Each activity is moved through pause, stop and destroy, in the order the activities were
        // added.
        for (ActivityController<?> c : activities) {
            c.pause().stop().destroy();
        }
        for (ServiceController<?> c : services) {
            c.destroy();
        }
        // The backend is stopped only after every activity and service built in the test is
        // destroyed.
        backend.stop();
    }

    /** Starts the activity as Android would and keeps it for the teardown. */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so the returned
        // screen has its views attached.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        activities.add(c);
        return c.get();
    }

    /** Starts the services the app asked for (DrotrService), as Android would: a running one gets the new command. */
    private void startServices() {
        // Each call to getNextStartedService removes one queued intent, so this loop drains the
        // queue and ends when it is empty.
        Intent next;
        while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = classOf(next);
            // Services are matched by exact class, and the first match wins.
            ServiceController<?> running = services.stream().filter(c -> c.get().getClass() == type).findFirst().orElse(null);
            if (running == null) {
                // On a first start the service is created and gets the command with startId 1.
                services.add(Robolectric.buildService(type, next).create().startCommand(0, 1));
            } else {
                // A running instance gets the intent straight through onStartCommand, with a
                // startId of services.size() + 1. With one service running, that startId is 2.
                running.get().onStartCommand(next, 0, services.size() + 1);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> classOf(Intent intent) {
        try {
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void contactsTabSyncsThePhoneBookOnceAccessIsGiven() throws Exception {
        // One phone-book row, "Bobby" with `bob`'s phone. READ_CONTACTS is not granted yet, so the
        // first sync cannot read it.
        ContactsStand.phoneBook("Bobby", BOB_PHONE);
        // Built here rather than through start(), because answerPermissionRequest needs the
        // controller to pause and resume the screen.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        activities.add(screen);
        MainActivity main = screen.get();
        // the main screen starts DrotrService; the first run syncs, without the phone book
        startServices();
        // Waits for the service's first sync to clear the sync-needed preference.
        ContactsStand.await("the first sync", () -> !AppPreferences.isSyncNeeded(main));

        // the bottom bar takes one tab switch per 400 ms of the wall clock (System.currentTimeMillis)
        Thread.sleep(450);
        ShadowLooper.idleMainLooper();
        // The click has to come after the sleep and the idle, or the bar would ignore the tab
        // switch.
        main.findViewById(R.id.tab_contacts).performClick();
        ShadowLooper.idleMainLooper();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        // The message shows whatever fragment was found instead.
        assertTrue(String.valueOf(shown), shown instanceof ContactsHostFragment);
        View gate = shown.getView().findViewById(R.id.blocked_permission_container);
        // The permission gate is visible while the phone book is not readable.
        assertEquals(View.VISIBLE, gate.getVisibility());

        // the main screen's own CALL_PHONE request is declined; "Give permission" asks for the phone book, which is given
        answerPermissionRequest(screen, false);
        gate.findViewById(R.id.btn_give_permission).performClick();
        answerPermissionRequest(screen, true);
        // Runs any service start the granted permission caused.
        startServices();
        // Once the grant is delivered, the gate is hidden.
        assertEquals(View.GONE, gate.getVisibility());

        // The server roster now holds `bob` for `alice`, which shows the sync matched his phone.
        ContactsStand.await("Bob in the roster", () -> backend.state.inRoster(backend.state.user(alice), bob));
        ContactsStand.await("Bob as a contact", () -> {
            User stored = UserRepository.INSTANCE.getUserById(bob);
            // State 1 is the stored state of an unblocked contact; the block test expects 2 after
            // blocking and 1 again after unblocking.
            return stored != null && stored.getState() == 1;
        });
        // All contacts: the phone-book entry and the DROTR user with its phone make one row, which opens his profile
        RecyclerView list = shown.getView().findViewById(R.id.drotr_contacts_recycler_view);
        ArrayList<View> rows = new ArrayList<>();
        ContactsStand.await("Bob on the list", () -> {
            // findViewsWithText appends, so the list is cleared on each poll.
            rows.clear();
            list.findViewsWithText(rows, "Bobby", View.FIND_VIEWS_WITH_TEXT);
            // Exactly one match shows that the phone-book name and the user were merged into a
            // single row.
            return rows.size() == 1;
        });
        View row = rows.get(0);
        // Climbs from the matching text view to the list's direct child, the item view, so the
        // click reaches the row.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        row.performClick();
        // The click starts the next activity from the main screen, and its intent must carry
        // `bob`'s login under the profile's extra key.
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ContactProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(bob, next.getStringExtra("contact_profile_activity.user_login"));
    }

    /**
     * The permission controller's answer to the screen's pending request, as Android delivers it: the screen is paused
     * under the system dialog, gets the result, and resumes.
     */
    private static void answerPermissionRequest(ActivityController<?> screen, boolean grant) {
        ShadowActivity shadow = Shadows.shadowOf(screen.get());
        ShadowActivity.IntentForResult request;
        // Skips other activities started for a result until the system permission request is
        // reached.
        do {
            request = shadow.getNextStartedActivityForResult();
        } while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(request.intent.getAction()));
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        // Every requested permission gets the same answer, granted or denied.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // A grant is also recorded on the application, so later permission checks see it; a
            // denial changes nothing there.
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        screen.pause();
        // The answer is delivered as Android does: RESULT_OK, with the names and per-name results
        // as extras.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        // Runs the work the result posted before the screen resumes.
        ShadowLooper.idleMainLooper();
        screen.resume();
    }

    /** Starts the activity the shown one started last, as Android would. */
    private Activity follow(Activity shown) {
        Intent next = Shadows.shadowOf(shown).getNextStartedActivity();
        // Fails with the screen's name rather than with a NullPointerException further on.
        assertTrue("nothing started from " + shown.getClass().getSimpleName(), next != null);
        return start(classOf(next), next);
    }

    @Test
    public void findsADrotrUserAndAddsHim() throws Exception {
        Activity search = start(AddContactActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddContactActivity.class));
        ((EditText) search.findViewById(R.id.etSearch)).setText("Bob");
        search.findViewById(R.id.btnNext).performClick();
        // Peeks rather than takes the intent, so follow() can still consume it.
        ContactsStand.await("the search", () -> Shadows.shadowOf(search).peekNextStartedActivity() != null);

        Activity found = follow(search);
        assertEquals(FoundContactActivity.class, found.getClass());
        assertTrue(StartApp.texts(found).toString(), StartApp.texts(found).contains("Bob Stone"));
        found.findViewById(R.id.btnAddContact).performClick();
        // The found screen finishes after the add; the wait message names the chat that opens
        // next.
        ContactsStand.await("the chat with Bob", found::isFinishing);

        // Adding puts `bob` in `alice`'s roster on the server and stores him locally with state 1.
        assertTrue(backend.state.inRoster(backend.state.user(alice), bob));
        User added = UserRepository.INSTANCE.getUserById(bob);
        assertEquals(1, added.getState());
        // The next started activity is the chat.
        Intent chat = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
    }

    /** The search offers nobody the user already has, nor himself: the screen says no user was found. */
    @Test
    public void searchSkipsContactsAndOneself() throws Exception {
        // `bob` is already `alice`'s contact on the server before the search screen opens.
        backend.state.rosterAdd(backend.state.user(alice), bob, "Bob Stone", null);
        Activity search = start(AddContactActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddContactActivity.class));
        // "Bob" is an existing contact and "Alice" is the signed-in user; both must give the
        // not-found toast.
        for (String query : new String[]{"Bob", "Alice"}) {
            // Clears the last toast so the wait below only ends on this query's answer.
            ShadowToast.reset();
            ((EditText) search.findViewById(R.id.etSearch)).setText(query);
            search.findViewById(R.id.btnNext).performClick();
            ContactsStand.await("the answer to " + query, () -> ShadowToast.getLatestToast() != null);
            assertEquals(search.getString(R.string.user_not_found), ShadowToast.getTextOfLatestToast());
        }
        // Neither query opened a found-contact screen.
        assertTrue(Shadows.shadowOf(search).peekNextStartedActivity() == null);
    }

    @Test
    public void blocksAndUnblocksAContactFromHisProfile() throws Exception {
        // Bob is Alice's contact on the server, and the app has synced its contacts
        backend.state.rosterAdd(backend.state.user(alice), bob, "Bob Stone", null);
        // Copies the server's users into the local store, as a contacts sync would.
        for (User user : UserRepository.INSTANCE.fetchAllUsers(alice)) {
            UserRepository.INSTANCE.saveUser(user);
        }
        // The service is created but given no start command; it is kept so teardown destroys it.
        services.add(Robolectric.buildService(DrotrService_.class).create());

        Intent profileIntent = new Intent(RuntimeEnvironment.getApplication(), ContactProfileActivity.class)
                .putExtra("contact_profile_activity.user_login", bob);
        Activity profile = start(ContactProfileActivity.class, profileIntent);
        // Waits until the profile has loaded and shows the Block label.
        ContactsStand.await("the profile", () -> StartApp.texts(profile).contains("Block"));
        profile.findViewById(R.id.btn_block_user).performClick();
        // The profile finishes at once on the click, before the server confirms the block.
        assertTrue(profile.isFinishing());
        // Both sides must agree: `bob` is on the server blacklist and has local state 2.
        ContactsStand.await("Bob blocked", () -> backend.state.user(alice).blacklist.contains(bob)
                && UserRepository.INSTANCE.getUserById(bob).getState() == 2);

        Activity blocked = start(BlockedContactsListActivity.class, new Intent(RuntimeEnvironment.getApplication(), BlockedContactsListActivity.class));
        RecyclerView list = blocked.findViewById(R.id.drotr_contacts_recycler_view);
        // Waits until the first row is bound.
        ContactsStand.await("the black list", () -> list.findViewHolderForAdapterPosition(0) != null);
        // Exactly one blocked contact is listed.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(StartApp.texts(blocked).toString(), StartApp.texts(blocked).contains("Bob Stone"));
        // Tapping the blocked row opens a profile, which follow() then starts.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        Activity again = follow(blocked);
        ContactsStand.await("the unblock button", () -> StartApp.texts(again).contains("Unblock"));
        // The same button now unblocks.
        again.findViewById(R.id.btn_block_user).performClick();
        // The unblock clears the server blacklist and sets the local state back to 1.
        ContactsStand.await("Bob unblocked", () -> !backend.state.user(alice).blacklist.contains(bob)
                && UserRepository.INSTANCE.getUserById(bob).getState() == 1);
    }

    @Test
    public void givingItemOpensTheGiftLink() throws Exception {
        // Bob and Carol are Alice's contacts, synced
        State.User carol = backend.state.account("+15550170003");
        carol.vcard = new JsonObject();
        carol.vcard.addProperty("name", "Carol Reed");
        backend.state.rosterAdd(backend.state.user(alice), bob, "Bob Stone", null);
        backend.state.rosterAdd(backend.state.user(alice), carol.id, "Carol Reed", null);
        // Local sync of both contacts, as in the block test.
        for (User user : UserRepository.INSTANCE.fetchAllUsers(alice)) {
            UserRepository.INSTANCE.saveUser(user);
        }
        Activity presentees = start(YouGiverChoosePresenteeActivity_.class,
                new Intent(RuntimeEnvironment.getApplication(), YouGiverChoosePresenteeActivity_.class));
        RecyclerView list = presentees.findViewById(R.id.rv_presentee);
        ContactsStand.await("the giving item", () -> list.findViewHolderForAdapterPosition(0) != null);
        // The unfiltered row count, used later to check that clearing the filter restores the full
        // list.
        int all = list.getAdapter().getItemCount();

        // the search icon opens the field; part of Carol's name leaves her alone; the clear button shows all again
        View opener = presentees.findViewById(R.id.yougiver_toolbar_search_container);
        EditText field = presentees.findViewById(R.id.search_edit_text);
        // Before the opener is tapped, the search field is hidden and the opener shows.
        assertTrue(opener.isShown());
        assertEquals(View.GONE, field.getVisibility());
        opener.performClick();
        assertTrue(field.isShown());
        // A lowercase part of "Carol Reed" must still match, so the filter ignores case.
        field.setText("caro");
        ContactsStand.await("Carol's row", () -> list.getAdapter().getItemCount() == 1
                && list.findViewHolderForAdapterPosition(0) != null);
        assertTrue(StartApp.texts(presentees).toString(), StartApp.texts(presentees).contains("Carol Reed"));
        // Clearing the filter hides the field again and brings the opener back.
        presentees.findViewById(R.id.select_contacts_toolbar_clear).performClick();
        assertEquals(View.GONE, field.getVisibility());
        assertTrue(opener.isShown());
        ContactsStand.await("the whole list", () -> list.getAdapter().getItemCount() == all
                && list.findViewHolderForAdapterPosition(0) != null);
        // Row 0 is the giving item the test waited for; tapping it opens a browser intent.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        ContactsStand.await("the gift link", () -> Shadows.shadowOf(presentees).peekNextStartedActivity() != null);
        Intent tab = Shadows.shadowOf(presentees).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        // The link is the backend's base URL, then "yougiver/gift/", then `alice`'s id, then the
        // fixed scenario query.
        assertEquals(backend.baseUrl() + "yougiver/gift/" + alice + "?scenario=3A", tab.getDataString());
        // No error toast was shown along the way.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deliveryProfileLoadsCountriesAndCitiesAndIsSavedOnceConfirmed() throws Exception {
        Activity settings = start(YouGiverSettingsActivity_.class,
                new Intent(RuntimeEnvironment.getApplication(), YouGiverSettingsActivity_.class));
        EditText country = settings.findViewById(R.id.et_country);
        EditText city = settings.findViewById(R.id.et_city);
        // The placeholder both fields show while no country or city is set.
        String none = settings.getString(R.string.yougiver_settings_country_city_none);
        ContactsStand.await("the empty profile", () -> none.equals(country.getText().toString()));
        // the countries come from the YouGiver server; the first one's cities too
        country.performClick();
        // The support fragment manager holds the picker dialog, which is added under the tag
        // "dialog".
        FragmentManager fragments = ((FragmentActivity) settings).getSupportFragmentManager();
        ContactsStand.await("the country picker", () -> fragments.findFragmentByTag("dialog") != null);
        RecyclerView countries = fragments.findFragmentByTag("dialog").getView().findViewById(R.id.dialog_recycler_view);
        // Waits until row 1 is bound; the server's country list is large, as the next check
        // asserts.
        ContactsStand.await("the countries", () -> countries.findViewHolderForAdapterPosition(1) != null);
        assertTrue(countries.getAdapter().getItemCount() > 100);
        // Picking row 1 sets the country and then fills the city with that country's first city.
        countries.findViewHolderForAdapterPosition(1).itemView.performClick();
        ContactsStand.await("a city", () -> !city.getText().toString().equals(none));
        assertEquals("Afghanistan", country.getText().toString());
        assertEquals("Kabul", city.getText().toString());

        ((EditText) settings.findViewById(R.id.et_user_name)).setText("Alice Hill");
        ((EditText) settings.findViewById(R.id.et_user_address)).setText("1 Main St");
        // A save without the confirm box ticked shows the confirm-missing dialog and sends nothing
        // to the server.
        settings.findViewById(R.id.btn_save).performClick();
        assertEquals(settings.getString(R.string.yougiver_settings_confirm_missing),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(backend.state.user(alice).yougiver);
        ((CheckBox) settings.findViewById(R.id.cb_confirm)).setChecked(true);
        settings.findViewById(R.id.btn_save).performClick();
        // Only after the box is ticked does a save store the city and address in the account's
        // profile on the server.
        ContactsStand.await("the saved profile", () -> backend.state.user(alice).yougiver != null);
        assertEquals("Kabul", backend.state.user(alice).yougiver.get("city").getAsString());
        assertEquals("1 Main St", backend.state.user(alice).yougiver.get("address").getAsString());
    }
}
