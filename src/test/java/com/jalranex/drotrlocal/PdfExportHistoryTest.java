/*
 * Robolectric test of the conversation export and the talk-history screen. A guest-priority
 * conversation is spoken into until the TTS output holds the translated phrase. Export is then
 * tried while a plain file blocks the export folder, and again after that file is removed. The
 * single PDF produced is read back with OpenPDF. TalkHistoryActivity is then driven through the
 * open, share and delete actions of its row sheet, with each started intent or file change
 * checked. TalkHost supplies the device setup, speech input, waiting and looper idling.
 */
package com.jalranex.drotrlocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.jalranex.droidtranslator.start.StartApp;
import com.jalranex.drotrlocal.logging.PriorityMode;
import com.jalranex.drotrlocal.ui.activity.ConversationActivity;
import com.jalranex.drotrlocal.ui.activity.TalkHistoryActivity;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** A conversation saved as PDF (OpenPDF) and browsed in the talk history: open, share, delete. */
@RunWith(RobolectricTestRunner.class)
public class PdfExportHistoryTest {

    @Before
    public void setUp() throws Throwable {
        StartApp.startBackend();
        TalkHost.setUpDevice();
        // The export is written under external storage, so the write permission is granted up
        // front.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void savedConversationIsListedOpenedSharedAndDeleted() throws Exception {
        ActivityController<ConversationActivity> conversation = TalkHost.open(PriorityMode.GUEST_PRIORITY);
        String transcript = TalkHost.says(25);
        // Waits until the spoken output includes the "[en]" form of the transcript, so the
        // conversation holds a translated turn before export.
        TalkHost.await(() -> shadowOf(TalkHost.tts()).getSpokenTextList().contains("[en] " + transcript));
        // with a file where the export folder belongs, nothing is saved and the conversation stays open
        File folder = new File(Environment.getExternalStorageDirectory(), "DROTR MeetUp");
        // A plain file with the folder's name makes the folder impossible to create, forcing the
        // export's failure path.
        assertTrue(folder.createNewFile());
        conversation.get().findViewById(R.id.conversation_btn_down_share).performClick();
        TalkHost.idle();
        assertFalse(conversation.get().isFinishing());
        assertTrue(folder.delete());
        conversation.get().findViewById(R.id.conversation_btn_down_share).performClick();
        TalkHost.idle();
        // With the blocking file gone, the same button exports and finishes the activity.
        assertTrue(conversation.get().isFinishing());
        TalkHost.close(conversation);

        // Exactly one export is expected: the blocked attempt must have left nothing behind.
        File[] exports = new File(Environment.getExternalStorageDirectory(), "DROTR MeetUp").listFiles();
        assertEquals(1, exports.length);
        PdfReader reader = new PdfReader(exports[0].getPath());
        // The table wraps long phrases.
        String text = new PdfTextExtractor(reader).getTextFromPage(1).replaceAll("\\s+", " ");
        reader.close();
        // Both sides' names, the transcript in its translated and original forms, and the display
        // names of both languages must all be on the first page.
        for (String expected : new String[]{TalkHost.OWNER, TalkHost.GUEST, "[en] " + transcript, transcript,
                "English (United States)", "Spanish (Spain)"}) {
            assertTrue(expected + " in " + text, text.contains(expected));
        }

        Activity history = Robolectric.buildActivity(TalkHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.history_recycler);
        TalkHost.idle();
        // The history row names the talk as owner and guest joined by "&".
        assertEquals(TalkHost.OWNER + "&" + TalkHost.GUEST, ((TextView) list.getChildAt(0).findViewById(R.id.talk_name)).getText().toString());

        actionSheet(list, R.id.tv_open);
        // The started intent carries the real intent in EXTRA_INTENT, as a chooser does; the inner
        // intent must view the exported file as a PDF.
        Intent open = shadowOf(history).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals(exports[0].getPath(), open.getData().getPath());

        actionSheet(list, R.id.tv_share);
        Intent share = shadowOf(history).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(exports[0].getPath(), ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        actionSheet(list, R.id.tv_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TalkHost.idle();
        assertFalse(exports[0].exists());
        // The export was the only entry, so the adapter is empty once it is deleted.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** Taps the history row, then the action in the sheet that opens. */
    private static void actionSheet(RecyclerView list, int action) {
        // Always targets the first visible row, which is the only export in this test.
        list.getChildAt(0).performClick();
        Activity activity = (Activity) list.getContext();
        // Flushes the fragment transaction the tap queued, so the sheet can be found by its tag
        // right away.
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment sheet = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dlg1");
        sheet.getDialog().findViewById(action).performClick();
        // Lets the chosen action's posted work run before the caller inspects the result.
        TalkHost.idle();
    }
}
