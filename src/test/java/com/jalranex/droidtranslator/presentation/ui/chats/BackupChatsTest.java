/*
 * Round-trips the stored chats through a zip file. The test exports through the directory chooser,
 * deletes the chat from the repository, then imports the same file through the file chooser and
 * waits for the chat to return. Permissions are granted and shared storage is reported as mounted
 * before each test. The helpers clickText and find walk the view tree depth-first, parent before
 * children, to reach chooser widgets that have no known ids.
 */
package com.jalranex.droidtranslator.presentation.ui.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.data.account.ChatRoomRepository;
import com.jalranex.droidtranslator.model.DialogsModel;
import com.jalranex.droidtranslator.presentation.ui.activities.BackupChatsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** BackupChatsActivity exports the chats to a zip and imports it back; the deleted chat returns. */
@RunWith(RobolectricTestRunner.class)
public class BackupChatsTest {
    private SignedIn app;

    @Before
    public void signIn() throws Exception {
        app = SignedIn.start("+15550002601", "Ann");
        // Granting these permissions up front means the screen's permission checks succeed without
        // a prompt.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the device's shared storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void exportsChatsToZipAndImportsThemBack() throws Exception {
        // One stored chat, whose peer id is used to detect deletion and restoration.
        app.storeChat("upeer2601", "Eve Backup", "keep this");
        Activity screen = Robolectric.buildActivity(BackupChatsActivity.class).setup().get();

        // Export: the directory chooser opens at external storage; "select directory" writes the zip and shares it
        clickText(screen.getWindow().getDecorView(), screen.getString(R.string.backup_export_chats));
        // Waits until the chooser has put a visible Button on screen; find returns the first such
        // button in depth order, and that is the one clicked.
        SignedIn.await(() -> find(screen.findViewById(R.id.fl_chooser_container), Button.class) != null);
        find(screen.findViewById(R.id.fl_chooser_container), Button.class).performClick();
        // A one-element array lets the lambda store the intent, because captured locals must be
        // effectively final.
        Intent[] shared = new Intent[1];
        assertTrue(SignedIn.await(() -> (shared[0] = Shadows.shadowOf(screen).getNextStartedActivity()) != null));
        // The started activity wraps the actual share intent in EXTRA_INTENT, so the type and
        // stream are read from the inner intent.
        Intent share = shared[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", share.getType());
        File zip = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The path is passed as the failure message; the name must be "drotr-backup-" followed by
        // two digits, two digits and four digits, separated by dashes, then ".zip".
        assertTrue(zip.getPath(), zip.isFile() && zip.getName().matches("drotr-backup-\\d\\d-\\d\\d-\\d{4}\\.zip"));

        // The chat is deleted straight through the repository, so only the import can bring it
        // back.
        ChatRoomRepository.INSTANCE.deleteRoom("upeer2601");
        assertFalse(hasChat("upeer2601"));

        // Import: the file chooser lists the zip; picking it restores the chat
        clickText(screen.getWindow().getDecorView(), screen.getString(R.string.backup_import_chats));
        SignedIn.await(() -> find(screen.findViewById(R.id.fl_chooser_container), ListView.class) != null);
        ListView files = find(screen.findViewById(R.id.fl_chooser_container), ListView.class);
        // The value -1 marks "not found"; if the zip appears more than once, the loop keeps the
        // last match.
        int position = -1;
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            // The adapter items are compared with File.equals, so the entry must be a File with
            // the same path as the exported zip.
            if (zip.equals(files.getAdapter().getItem(i))) {
                position = i;
            }
        }
        assertTrue(position >= 0);
        // An item click without a view, using the position as its id, is enough to pick the file.
        files.performItemClick(null, position, position);
        assertTrue(SignedIn.await(() -> hasChat("upeer2601")));
    }

    /**
     * Scans every dialog in the repository for the peer id; this returns false when the list is
     * empty.
     */
    private static boolean hasChat(String peerId) {
        for (DialogsModel dialog : ChatRoomRepository.INSTANCE.getDialogs()) {
            if (peerId.equals(dialog.getPeerId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns only after a click has been handled. A matching view whose performClick returns
     * false lets the search go on to its siblings.
     */
    private static boolean clickText(View view, String text) {
        // contentEquals compares with any CharSequence, so styled text matches as well as plain
        // strings.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        // Hidden views are skipped, so a chooser widget that is still invisible is not returned.
        if (type.isInstance(view) && view.isShown()) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
