/*
 * Covers two searches. The first uses the main screen's search field over stored chats: a tap
 * opens the result list, and typing a query keeps only the matching chat. The second builds
 * SearchActivity directly and gives one backend account a vcard name. It searches by IME action,
 * opens the mini profile from the result row, and then checks that a query with no match shows the
 * not-found view.
 */
package com.jalranex.droidtranslator.presentation.ui.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.presentation.ui.activities.MainActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.SearchActivity;
import com.jalranex.droidtranslator.presentation.ui.dialogs.MiniProfileDialog;
import com.jalranex.droidtranslator.start.StartApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The main screen's search field finds a stored chat by its title (LocalSearchFragment/Presenter).
 * The global search screen (SearchActivity, which nothing starts) finds users on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSearchTest {
    private SignedIn app;

    @Before
    public void signIn() throws Exception {
        app = SignedIn.start("+15550000701", "Ann");
    }

    @Test
    public void searchFieldFindsStoredChatByTitle() throws Exception {
        app.storeChat("upeer701", "Bob Peer", "hello Ann");
        app.storeChat("upeer702", "Carol Other", "hi");
        MainActivity main = SignedIn.mainScreen();

        EditText search = main.findViewById(R.id.search_edit_text);
        // The event times use the current uptime, so the touch looks recent to the view.
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP at (1,1) is dispatched, without a preceding down; the wait below shows
        // this is enough to bring up the search list.
        search.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // The result is not asserted here; the row check below waits again with its own failure
        // message.
        SignedIn.await(() -> main.findViewById(R.id.chats_contacts_list_view) != null);
        search.setText("Bob");

        RecyclerView chats = main.findViewById(R.id.chats_contacts_list_view);
        assertTrue(StartApp.texts(main).toString(), SignedIn.await(() -> SignedIn.row(chats, "Bob Peer") != null));
        // Checked straight after the match appears, so the non-matching chat must already be
        // filtered out of the same list.
        assertNull(SignedIn.row(chats, "Carol Other"));
    }

    @Test
    public void searchScreenFindsAUserAndOpensHisMiniProfile() throws Exception {
        JsonObject vcard = new JsonObject();
        vcard.addProperty("name", "Bob Stone");
        // The account found through the backend state gets a vcard whose name is what the search
        // must match.
        app.backend.state.account("+15550002801").vcard = vcard;
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();

        EditText query = screen.findViewById(R.id.search_edit_text);
        query.setText("Bob");
        // The search runs on the IME search action, not on text changes.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView found = screen.findViewById(R.id.search_contacts_recycler_view);
        assertTrue(StartApp.texts(screen).toString(), SignedIn.await(() -> SignedIn.row(found, "Bob Stone") != null));
        SignedIn.row(found, "Bob Stone").performClick();

        // The dialog counts as opened only once its fragment is added and its Dialog is showing.
        assertTrue(SignedIn.await(() -> screen.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof MiniProfileDialog && ((DialogFragment) f).getDialog().isShowing())));
        View dialog = screen.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MiniProfileDialog).findFirst().get().getView();
        assertEquals("Bob Stone", ((TextView) dialog.findViewById(R.id.miniprofile_user_name_tv)).getText().toString());

        // nobody by that name: the screen says so
        query.setText("Nobody");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The second search replaces the results, and a query with no matches makes the not-found
        // view visible.
        assertTrue(SignedIn.await(() -> screen.findViewById(R.id.search_not_found_view).isShown()));
    }
}
