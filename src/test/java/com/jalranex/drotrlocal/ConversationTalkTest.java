package com.jalranex.drotrlocal;

import static com.jalranex.drotrlocal.TalkHost.valueOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Log;

import com.jalranex.droidtranslator.start.StartApp;
import com.jalranex.drotrlocal.data.DialogsRepository;
import com.jalranex.drotrlocal.db.entity.PhraseRecord;
import com.jalranex.drotrlocal.logging.PriorityMode;
import com.jalranex.drotrlocal.model.ConversationWrapper;
import com.jalranex.drotrlocal.ui.activity.ConversationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.util.List;


/** Job 31: talk. A phrase is recognised, translated by the Translate v2 stand-in, spoken to the other side and saved. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTalkTest {

    @Before
    public void setUp() throws Throwable {
        StartApp.startBackend();
        TalkHost.setUpDevice();
    }

    @Test
    public void guestPhraseIsTranslatedSpokenAndSaved() {
        ActivityController<ConversationActivity> controller = TalkHost.open(PriorityMode.GUEST_PRIORITY);
        assertEquals("[es] Start speaking", shadowOf(TalkHost.tts()).getSpokenTextList().get(0));

        assertEquals("es-ES", TalkHost.says("hola amigo"));
        TalkHost.await(() -> shadowOf(TalkHost.tts()).getSpokenTextList().contains("[en] hola amigo"));
        List<String> screen = StartApp.texts(controller.get());
        assertTrue(screen.toString(), screen.contains(TalkHost.GUEST + " : hola amigo"));
        assertTrue(screen.toString(), screen.contains(TalkHost.GUEST + " : [en] hola amigo"));

        DialogsRepository repository = DialogsRepository.instance();
        List<ConversationWrapper> conversations = valueOf(repository.loadConversations());
        assertEquals(1, conversations.size());
        assertEquals(TalkHost.GUEST, conversations.get(0).getGuestName());
        List<PhraseRecord> phrases = valueOf(repository.loadMessages(conversations.get(0).getRoomId()));
        assertEquals(1, phrases.size());
        assertEquals("hola amigo", phrases.get(0).getText());
        TalkHost.await(() -> valueOf(repository.loadMessageRoom(phrases.get(0).getRowId())) != null);
        assertEquals("[en] hola amigo", valueOf(repository.loadMessageRoom(phrases.get(0).getRowId())).getText());
        TalkHost.close(controller);
    }

    /** After the owner has spoken, GUEST_PRIORITY turns back to the guest; MANUAL keeps listening to the owner. */
    @Test
    public void afterTheOwnerSpeaksOnlyGuestPriorityTurnsBackToTheGuest() {
        for (PriorityMode mode : new PriorityMode[]{PriorityMode.GUEST_PRIORITY, PriorityMode.MANUAL}) {
            ActivityController<ConversationActivity> controller = TalkHost.open(mode);
            controller.get().findViewById(R.id.owner_name).performClick();
            TalkHost.idle();
            assertEquals("en-US", TalkHost.says("good morning"));
            TalkHost.await(() -> shadowOf(TalkHost.tts()).getSpokenTextList().contains("[es] good morning"));
            TalkHost.idle();
            assertEquals(mode.toString(), mode == PriorityMode.MANUAL ? "en-US" : "es-ES", TalkHost.hearSpeech());
            TalkHost.close(controller);
        }
    }

    /** Translate unreachable: the start phrase is spoken untranslated; a phrase is shown and saved, nothing spoken. */
    @Test
    public void unreachableTranslateLeavesPhrasesUntranslated() throws Exception {
        String setting = System.getProperty("drotr.backend");
        try (ServerSocket closed = new ServerSocket(0)) {
            TalkHost.useBackend("http://localhost:" + closed.getLocalPort() + "/");
        }
        try {
            ActivityController<ConversationActivity> controller = TalkHost.open(PriorityMode.GUEST_PRIORITY);
            assertEquals("Start speaking", shadowOf(TalkHost.tts()).getSpokenTextList().get(0));
            int failures = translateFailures();

            TalkHost.says("hola amigo");
            TalkHost.await(() -> translateFailures() == failures + 1);
            TalkHost.idle();
            assertEquals(1, shadowOf(TalkHost.tts()).getSpokenTextList().size());
            assertTrue(StartApp.texts(controller.get()).contains(TalkHost.GUEST + " : hola amigo"));

            DialogsRepository repository = DialogsRepository.instance();
            long roomId = valueOf(repository.loadConversations()).get(0).getRoomId();
            List<PhraseRecord> phrases = valueOf(repository.loadMessages(roomId));
            assertEquals("hola amigo", phrases.get(0).getText());
            assertNull(valueOf(repository.loadMessageRoom(phrases.get(0).getRowId())));
            TalkHost.close(controller);
        } finally {
            TalkHost.useBackend(setting);
        }
    }

    /** Failed Translate v2 requests, as the app's network helper logs them. */
    private static int translateFailures() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LogHelper")) {
            if (item.type == Log.ERROR && item.msg.contains("makeTranslateRequest")) {
                count++;
            }
        }
        return count;
    }
}
