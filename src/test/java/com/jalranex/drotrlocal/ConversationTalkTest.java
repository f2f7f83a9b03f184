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

import stub.backend.SpeechService;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;


/** Talk. A phrase is recognised, translated by the Translate v2 stand-in, spoken to the other side and saved. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTalkTest {

    @Before
    public void setUp() throws Throwable {
        StartApp.startBackend();
        TalkHost.setUpDevice();
    }

    /**
     * Both sides speak twice; each transcript comes from Cloud Speech (the stand-in describes the audio in the language
     * asked for), is translated, shown, spoken to the other side and saved. GUEST_PRIORITY turns back to the guest.
     */
    @Test
    public void bothSidesSpeakTranslatedSpokenAndSaved() {
        ActivityController<ConversationActivity> controller = TalkHost.open(PriorityMode.GUEST_PRIORITY);
        assertEquals("[es] Start speaking", shadowOf(TalkHost.tts()).getSpokenTextList().get(0));

        List<String> said = new ArrayList<>();
        List<String> translated = new ArrayList<>();
        int[] loudness = {25, 50, 35, 60};
        for (int i = 0; i < loudness.length; i++) {
            boolean owner = i % 2 == 1;
            if (owner) {
                controller.get().findViewById(R.id.owner_name).performClick();
                TalkHost.idle();
            }
            String transcript = TalkHost.says(loudness[i]);
            String translation = (owner ? "[es] " : "[en] ") + transcript;
            assertTrue(transcript, transcript.startsWith((owner ? "en-US" : "es-ES") + " speech of ")
                    && transcript.contains("peak " + loudness[i] + "%"));
            TalkHost.await(() -> shadowOf(TalkHost.tts()).getSpokenTextList().contains(translation));
            String name = owner ? TalkHost.OWNER : TalkHost.GUEST;
            List<String> screen = StartApp.texts(controller.get());
            assertTrue(screen.toString(), screen.contains(name + " : " + transcript));
            assertTrue(screen.toString(), screen.contains(name + " : " + translation));
            said.add(transcript);
            translated.add(translation);
        }

        DialogsRepository repository = DialogsRepository.instance();
        List<ConversationWrapper> conversations = valueOf(repository.loadConversations());
        assertEquals(1, conversations.size());
        assertEquals(TalkHost.GUEST, conversations.get(0).getGuestName());
        List<PhraseRecord> phrases = valueOf(repository.loadMessages(conversations.get(0).getRoomId()));
        assertEquals(said.size(), phrases.size());
        for (int i = 0; i < phrases.size(); i++) {
            assertEquals(said.get(i), phrases.get(i).getText());
            long rowId = phrases.get(i).getRowId();
            TalkHost.await(() -> valueOf(repository.loadMessageRoom(rowId)) != null);
            assertEquals(translated.get(i), valueOf(repository.loadMessageRoom(rowId)).getText());
        }
        TalkHost.close(controller);
    }

    /** After the owner has spoken, GUEST_PRIORITY turns back to the guest; MANUAL keeps listening to the owner. */
    @Test
    public void afterTheOwnerSpeaksOnlyGuestPriorityTurnsBackToTheGuest() {
        for (PriorityMode mode : new PriorityMode[]{PriorityMode.GUEST_PRIORITY, PriorityMode.MANUAL}) {
            ActivityController<ConversationActivity> controller = TalkHost.open(mode);
            controller.get().findViewById(R.id.owner_name).performClick();
            TalkHost.idle();
            String transcript = TalkHost.says(40);
            assertTrue(transcript, transcript.startsWith("en-US "));
            TalkHost.await(() -> shadowOf(TalkHost.tts()).getSpokenTextList().contains("[es] " + transcript));
            TalkHost.idle();
            String next = TalkHost.says(40);
            assertTrue(mode + ": " + next, next.startsWith(mode == PriorityMode.MANUAL ? "en-US " : "es-ES "));
            TalkHost.close(controller);
        }
    }

    /**
     * Cloud Speech at its own host takes the service account's access token; the placeholder credentials give none:
     * the recorder is muted and TTS shut down (ConversationPresenter's credentials error), nothing is saved.
     */
    @Test
    public void credentialsFailureStopsTheConversation() {
        ActivityController<ConversationActivity> controller = TalkHost.open(PriorityMode.GUEST_PRIORITY);
        String setting = System.getProperty("drotr.backend");
        // The speech channel is made at the first utterance, now for speech.googleapis.com.
        System.clearProperty("drotr.backend");
        try {
            TalkHost.speak(25);
            TalkHost.await(() -> shadowOf(TalkHost.tts()).isShutdown());
        } finally {
            System.setProperty("drotr.backend", setting);
        }
        // A conversation without phrases is not listed.
        assertTrue(valueOf(DialogsRepository.instance().loadConversations()).isEmpty());
        TalkHost.close(controller);
    }

    /** Translate unreachable: the start phrase is spoken untranslated; a phrase is shown and saved, nothing spoken. */
    @Test
    public void unreachableTranslateLeavesPhrasesUntranslated() throws Exception {
        String setting = System.getProperty("drotr.backend");
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        // Cloud Speech, at the setting's port + 2, still answers.
        SpeechService speech = new SpeechService();
        speech.start(port + 2);
        TalkHost.useBackend("http://localhost:" + port + "/");
        try {
            ActivityController<ConversationActivity> controller = TalkHost.open(PriorityMode.GUEST_PRIORITY);
            assertEquals("Start speaking", shadowOf(TalkHost.tts()).getSpokenTextList().get(0));
            int failures = translateFailures();

            String transcript = TalkHost.says(25);
            TalkHost.await(() -> translateFailures() == failures + 1);
            TalkHost.idle();
            assertEquals(1, shadowOf(TalkHost.tts()).getSpokenTextList().size());
            assertTrue(StartApp.texts(controller.get()).contains(TalkHost.GUEST + " : " + transcript));

            DialogsRepository repository = DialogsRepository.instance();
            long roomId = valueOf(repository.loadConversations()).get(0).getRoomId();
            List<PhraseRecord> phrases = valueOf(repository.loadMessages(roomId));
            assertEquals(transcript, phrases.get(0).getText());
            assertNull(valueOf(repository.loadMessageRoom(phrases.get(0).getRowId())));
            TalkHost.close(controller);
        } finally {
            TalkHost.useBackend(setting);
            speech.stop();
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
