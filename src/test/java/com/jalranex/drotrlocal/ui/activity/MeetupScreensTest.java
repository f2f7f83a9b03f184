/*
 * Drives the meetup screens under Robolectric and checks three things: what the screens show, what
 * reaches the DialogsRepository, and which intents get started. setUp prepares the shared
 * repository, Picasso's provider, granted permissions, an active Wi-Fi network and bound answers
 * for the app's two services. Each test starts activities through start, which records their
 * controllers so tearDown can end them. The steps follow one rhythm: act on a view, then run the
 * main looper's queued work with ShadowLooper.idleMainLooper before asserting. until or await is
 * used where a result appears only after the repository or a screen has answered.
 */
package com.jalranex.drotrlocal.ui.activity;

import static com.jalranex.drotrlocal.MeetupWait.await;
import static com.jalranex.drotrlocal.MeetupWait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalranex.droidtranslator.start.StartApp;
import com.jalranex.drotrlocal.R;
import com.jalranex.drotrlocal.data.DialogsRepository;
import com.jalranex.drotrlocal.db.entity.ConversationEntity;
import com.jalranex.drotrlocal.db.entity.Note;
import com.jalranex.drotrlocal.db.entity.PhraseRecord;
import com.jalranex.drotrlocal.logging.LanguageCatalog;
import com.jalranex.drotrlocal.logging.PriorityMode;
import com.jalranex.drotrlocal.model.ConversationWrapper;
import com.jalranex.drotrlocal.model.Participant;
import com.jalranex.drotrlocal.service.AudioSwitcherService;
import com.jalranex.drotrlocal.service.SpeechService;
import com.jalranex.drotrlocal.ui.dialog.LanguageDialogFragment;
import com.jalranex.drotrlocal.ui.meetup.AudioSettingsMeetupFragment;
import com.jalranex.drotrlocal.ui.meetup.GuestNameDialog;
import com.jalranex.drotrlocal.ui.meetup.ProfileEditFragment;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Observable;

/** The face-to-face translator's jobs 29, 30 and 33, driven from its screens. */
@RunWith(RobolectricTestRunner.class)
public class MeetupScreensTest {

    private Application app;
    private DialogsRepository repository;
    /**
     * Every controller built by start is collected here so that tearDown can take each activity
     * through the rest of its lifecycle, including any ConversationActivity a test opened last.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The repository is a process-wide singleton; each Robolectric test is a new process with its own files.
        repository = DialogsRepository.instance();
        repository.init(app);
        // The manifest's PicassoProvider, which Android creates at start (it gives Picasso.get() its context).
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Granted up front, so permission checks for audio recording, storage and Bluetooth answer
        // granted without any request dialog.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH);
        // A connected Wi-Fi NetworkInfo becomes the active network, so ConnectivityManager reports
        // a connection to whatever asks.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        // The app's own bound services answer bindService.
        bindable(AudioSwitcherService.class, Robolectric.buildService(AudioSwitcherService.class).create().get()
                .onBind(new Intent(app, AudioSwitcherService.class)));
        // As with AudioSwitcherService above, the binder is the onBind result of a real service
        // instance created through Robolectric, so a client binding by Intent gets that service's
        // own binder.
        bindable(SpeechService.class, Robolectric.buildService(SpeechService.class).create().get()
                .onBind(new Intent(app, SpeechService.class)));
    }

    @After
    public void tearDown() {
        // Lifecycle order matters: an activity is paused before it is stopped and stopped before
        // it is destroyed.
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    /** Saved conversations listed, searched, one deleted by multi-select; the drawer opens. */
    @Test
    public void savedConversationsAreListedSearchedAndDeleted() {
        // The owner note is saved first because saveRoom puts it into both rooms and writes each
        // room's first message under its row id.
        Note owner = saveSpeaker("Me", "en-US", true);
        // The two rooms get times 600_000 ms (ten minutes) apart, 1_600_000_600_000 minus
        // 1_600_000_000_000.
        saveRoom(owner, saveSpeaker("Anna", "de-DE", false), 1_600_000_000_000L);
        saveRoom(owner, saveSpeaker("Pierre", "fr-FR", false), 1_600_000_600_000L);

        DialogsActivity activity = start(DialogsActivity.class, null);
        RecyclerView list = activity.findViewById(R.id.rv_dialogs);
        // Needs both an attached adapter and exactly two items; asserting right after start could
        // find neither yet.
        until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Running queued main-thread work lets the rows bind their names before the visible text
        // is read.
        ShadowLooper.idleMainLooper();
        assertTrue(StartApp.texts(activity).containsAll(Arrays.asList("Anna", "Pierre")));

        // The search cross opens the search field, and a second click closes it and brings back
        // both rooms. Typing "PIER" in capitals against "Pierre" leaves only Pierre's room, so the
        // filter is expected to ignore case.
        activity.findViewById(R.id.iv_search_cross).performClick();
        ((EditText) activity.findViewById(R.id.et_search)).setText("PIER");
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(StartApp.texts(activity).contains("Pierre"));
        assertFalse(StartApp.texts(activity).contains("Anna"));
        activity.findViewById(R.id.iv_search_cross).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getItemCount());

        // A long click on Anna's row starts multi-select, which the test sees as the ui_bottom bar
        // turning visible.
        row(list, "Anna").performLongClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ui_bottom).getVisibility());
        // Delete asks for confirmation first. Only pressing the latest AlertDialog's positive
        // button removes the room, and then the bottom bar is expected to hide.
        activity.findViewById(R.id.tv_delete).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.ui_bottom).getVisibility());
        // The shorter list only proves the screen changed. await reloads conversations from the
        // repository until exactly one remains, showing the deletion reached storage.
        List<ConversationWrapper> left = await(repository::loadConversations, l -> l.size() == 1);
        assertEquals("Pierre", left.get(0).getGuestName());

        // The toolbar's navigation ImageButton starts the drawer opening. drawFrames then runs its
        // slide so that isDrawerOpen becomes true.
        navigationButton(activity.findViewById(R.id.main_toolbar_meetup)).performClick();
        drawFrames(activity);
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout_meetup)).isDrawerOpen(GravityCompat.START));
        // The drawer's fragment shows the owner saved at the start, "Me".
        View drawer = activity.getSupportFragmentManager().findFragmentById(R.id.left_drawer).getView();
        assertEquals("Me", ((TextView) drawer.findViewById(R.id.tv_name)).getText().toString());
    }

    /** My name and language, the guest's, audio per side, then into the conversation with both speakers. */
    @Test
    public void bothSpeakersAreSetUpAndTheConversationOpens() {
        DialogsActivity activity = start(DialogsActivity.class, null);
        // With nothing saved, the empty-state view appears, and its create button starts the setup
        // flow.
        until(() -> activity.findViewById(R.id.ui_no_dialogs).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.tv_create_dialog).performClick();

        // " Me " carries spaces on both sides; assertSpeakersOfFirstRoom expects "Me", so the
        // stored name must come out trimmed.
        fillProfile(activity, screen(activity, ProfileEditFragment.class), " Me ", "English (United States)");
        // The guest's screen follows the owner's and is found the same way, once it is resumed and
        // has a view.
        fillProfile(activity, screen(activity, GuestNameDialog.class), "Anna", "German (Germany)");

        View audio = screen(activity, AudioSettingsMeetupFragment.class).getView();
        // After the guest switcher is clicked, the preferences are expected to hold speech on for
        // the owner and off for the guest.
        audio.findViewById(R.id.ui_guest_switcher).performClick();
        audio.findViewById(R.id.tv_action).performClick();
        ShadowLooper.idleMainLooper();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean("SP_OWNER_TTS", false));
        assertFalse(prefs.getBoolean("SP_GUEST_TTS", true));
        // The owner's speaker preference is expected to be the first entry of devices_array.
        assertEquals(app.getResources().getStringArray(R.array.devices_array)[0], prefs.getString("speaker_owner_pref", null));
        // The intent the finished setup launched. RoomIdKey is expected to be -1 rather than the
        // id of a saved room.
        Intent conversation = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals(PriorityMode.GUEST_PRIORITY, conversation.getSerializableExtra("ConversationModeKey"));
        assertEquals(-1L, conversation.getLongExtra("RoomIdKey", 0));

        // The conversation screen makes a room of the two speakers just set up (room 1 of a fresh database).
        start(ConversationActivity.class, conversation);
        // Owner speech on and guest speech off, matching the audio choices made above.
        assertSpeakersOfFirstRoom(true, false);
    }

    /** The translator's own launcher entry, names and languages of both, then the conversation screen. */
    @Test
    public void languageStartScreenStartsTheConversation() {
        // Searches the package's launcher entries for ChooseLanguageActivity, so the screen starts
        // with the same action and category as from the home screen. If there is no such entry,
        // launch stays null and the assertion fails.
        Intent launch = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0)) {
            if (info.activityInfo.name.equals(ChooseLanguageActivity.class.getName())) {
                launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName(app, info.activityInfo.name);
            }
        }
        assertNotNull("ChooseLanguageActivity has a launcher entry", launch);
        ChooseLanguageActivity activity = start(ChooseLanguageActivity.class, launch);
        EditText name = activity.findViewById(R.id.choose_lang_activity_edittext_name);
        Spinner language = activity.findViewById(R.id.spinner_lan_owner);
        // The test assumes the spinner lists languages in the order of these codes, so
        // indexOf("en-US") is that language's spinner position.
        List<String> codes = LanguageCatalog.getInstance().getLanguageCodes();

        name.requestFocus();
        name.onEditorAction(EditorInfo.IME_ACTION_NEXT);       // the keyboard's Next key comes with no key event
        // Two spaces on each side; the "Me" expected in the intent's extras shows the name has to
        // be trimmed.
        typeName(name, "  Me  ");                               // step 1: my name
        language.setSelection(codes.indexOf("en-US"));         // step 2: my language
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.choose_lang_activity_image_change_user).performClick(); // step 3: the guest
        ShadowLooper.idleMainLooper();
        typeName(name, "Anna");                                // step 4
        language.setSelection(codes.indexOf("de-DE"));         // step 5
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.settings_done_button).performClick(); // step 6: audio kept, setup done
        ShadowLooper.idleMainLooper();
        assertTrue("the stepper ends with start enabled", activity.findViewById(R.id.start_conversation).isEnabled());
        activity.findViewById(R.id.start_conversation).performClick();
        ShadowLooper.idleMainLooper();

        Intent conversation = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the conversation screen is started", conversation);
        assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
        // Full codes for speech ("en-US", "de-DE") and short ones for translation ("en", "de"),
        // owner first and guest second.
        assertEquals(Arrays.asList("Me", "Anna", "en-US", "de-DE", "en", "de"), Arrays.asList(
                conversation.getStringExtra("mNameFirstSpeaker"), conversation.getStringExtra("mNameSecondSpeaker"),
                conversation.getStringExtra("LanguageOwner"), conversation.getStringExtra("LanguageGuest"),
                conversation.getStringExtra("TransLanguageOwner"), conversation.getStringExtra("TransLanguageGuest")));
        assertEquals(PriorityMode.GUEST_PRIORITY, conversation.getSerializableExtra("ConversationModeKey"));
        // The conversation screen makes its room of the two speakers named here (room 1 of a fresh database).
        start(ConversationActivity.class, conversation);
        // Both speech flags are false on this path, unlike the DialogsActivity path, where the
        // owner's was switched on.
        assertSpeakersOfFirstRoom(false, false);
    }

    // --- driving the screens ---

    private void assertSpeakersOfFirstRoom(boolean ownerTts, boolean guestTts) {
        // The load is repeated until room 1 has both participants. Which one is the owner is
        // decided by isOwner, since the test does not rely on their order.
        List<Participant> speakers = await(() -> repository.loadParticipants(1), l -> l.size() == 2);
        Participant me = speakers.get(0).isOwner() ? speakers.get(0) : speakers.get(1);
        Participant guest = speakers.get(0).isOwner() ? speakers.get(1) : speakers.get(0);
        assertEquals(Arrays.asList("Me", "en-US", "en", ownerTts),
                Arrays.asList(me.getName(), me.getLanguage(), me.getLanguageTranslate(), me.isTTSEnable()));
        assertEquals(Arrays.asList("Anna", "de-DE", "de", guestTts),
                Arrays.asList(guest.getName(), guest.getLanguage(), guest.getLanguageTranslate(), guest.isTTSEnable()));
    }

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible. The looper
     * is then drained so work posted during startup has run before the caller inspects views.
     */
    private <A extends android.app.Activity> A start(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /**
     * Makes bindService with an Intent for this service class connect to the given binder,
     * reporting the matching ComponentName.
     */
    private void bindable(Class<?> service, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, service), new ComponentName(app, service), binder);
    }

    /** Types the name, picks the language in the language dialog, and presses the screen's button. */
    private void fillProfile(DialogsActivity activity, Fragment screen, String name, String languageName) {
        View view = screen.getView();
        ((EditText) view.findViewById(R.id.et_name)).setText(name);
        view.findViewById(R.id.fl_choose_language).performClick();
        LanguageDialogFragment dialog = screen(activity, LanguageDialogFragment.class);
        RecyclerView languages = dialog.getView().findViewById(R.id.dialog_recycler_view);
        // Assumes a name's position in LanguageCatalog's list is the dialog list's adapter
        // position.
        int position = LanguageCatalog.getInstance().getLanguageNames().indexOf(languageName);
        // Only rows that are laid out have view holders, so the list scrolls first and until waits
        // for that row's holder.
        languages.scrollToPosition(position);
        until(() -> languages.findViewHolderForAdapterPosition(position) != null);
        languages.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.language_item_layout).performClick();
        ShadowLooper.idleMainLooper();
        // Confirms the screen took the chosen language before its action button is pressed.
        assertEquals(languageName, ((TextView) view.findViewById(R.id.tv_language)).getText().toString());
        view.findViewById(R.id.tv_action).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void typeName(EditText name, String text) {
        name.requestFocus();
        name.setText(text);
        // IME_ACTION_DONE commits the typed name as the keyboard's Done key would, and the looper
        // is drained so the screen's reaction runs.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
    }

    private static View row(RecyclerView list, String guest) {
        // Only laid-out children are searched, so the wanted row must be on screen. A missing name
        // fails with an AssertionError naming the guest.
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (guest.equals(((TextView) item.findViewById(R.id.tv_name)).getText().toString())) {
                // The click goes to the inner ui_item view, not the row's root.
                return item.findViewById(R.id.ui_item);
            }
        }
        throw new AssertionError("no row for " + guest);
    }

    /** The display's part: draws frames for half a second, which runs the drawer's slide (computeScroll). */
    private static void drawFrames(android.app.Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The canvas bitmap matches the decor view's size. 30 frames of 16 ms advance the clock
        // 480 ms, and the view is drawn after each step.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    private static View navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The first ImageButton child is taken as the navigation button, so another
            // ImageButton placed before it would be picked instead.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("toolbar has no navigation button");
    }

    @SuppressWarnings("unchecked")
    private static <F extends Fragment> F screen(DialogsActivity activity, Class<F> type) {
        // The AtomicReference carries the match out of the lambda, which cannot assign a local
        // variable. A fragment counts only once it is resumed and has a view, so a screen still
        // being added is skipped; when several match, the last one in the list wins.
        AtomicReference<F> found = new AtomicReference<>();
        until(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && fragment.isResumed() && fragment.getView() != null) {
                    found.set((F) fragment);
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    // --- the repository, through its own calls ---

    private Note saveSpeaker(String name, String language, boolean owner) {
        // After saving, the owner's or the guest's note is reloaded until its speaker name
        // matches, so the returned note has the row id that saveRoom needs.
        repository.saveDialog(name, language, owner);
        return await(owner ? repository::loadOwnerDialog : repository::loadGuestDialog,
                note -> name.equals(note.getSpeakerName()));
    }

    private void saveRoom(Note owner, Note guest, long time) {
        // Each step waits for the one before it: addDialogsToRoom needs the room's id, and the
        // message needs that id and the owner's row id. id -> true accepts the first value
        // emitted.
        long roomId = await(() -> repository.insertConversation(new ConversationEntity(time)), id -> true);
        // andThen(Observable.just(roomId)) turns the completion into a value, so await has
        // something to return.
        await(() -> repository.addDialogsToRoom(Arrays.asList(owner, guest), roomId).andThen(Observable.just(roomId)), id -> true);
        await(() -> repository.insertMessage(new PhraseRecord(owner.getRowId(), roomId, "Hello", time)), id -> true);
    }
}
