package com.jalranex.droidtranslator.presentation.ui.chats;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.EditText;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.presentation.ui.activities.MainActivity;
import com.jalranex.droidtranslator.start.StartApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the main screen's search field finds a stored chat by its title (LocalSearchFragment/Presenter). */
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
        long now = SystemClock.uptimeMillis();
        search.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        SignedIn.await(() -> main.findViewById(R.id.chats_contacts_list_view) != null);
        search.setText("Bob");

        RecyclerView chats = main.findViewById(R.id.chats_contacts_list_view);
        assertTrue(StartApp.texts(main).toString(), SignedIn.await(() -> SignedIn.row(chats, "Bob Peer") != null));
        assertNull(SignedIn.row(chats, "Carol Other"));
    }
}
