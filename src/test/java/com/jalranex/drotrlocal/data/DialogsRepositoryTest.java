/*
 * Exercises DialogsRepository through MeetupWait: outcome takes the first value or error of one
 * subscription, and await subscribes again until a predicate passes, which covers writes that land
 * later on io threads. saveSpeaker and newRoom build the fixtures: a speaker is saved and then
 * reloaded as a Note, and a room is inserted with a time and then linked to the given speakers.
 * The tests cover the owner lookup, how room links become Participants, which rooms are listed,
 * and what deleting removes.
 */
package com.jalranex.drotrlocal.data;

import static com.jalranex.drotrlocal.MeetupWait.await;
import static com.jalranex.drotrlocal.MeetupWait.outcome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.jalranex.drotrlocal.db.entity.ConversationEntity;
import com.jalranex.drotrlocal.db.entity.Note;
import com.jalranex.drotrlocal.db.entity.PhraseRecord;
import com.jalranex.drotrlocal.db.entity.TranscriptSegment;
import com.jalranex.drotrlocal.model.ConversationWrapper;
import com.jalranex.drotrlocal.model.Participant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.reactivex.Observable;

/** What the translator's repository saves and loads: speakers, rooms, their participants, messages. */
@RunWith(RobolectricTestRunner.class)
public class DialogsRepositoryTest {

    private DialogsRepository repository;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        repository = DialogsRepository.instance();
        repository.init(app);
    }

    @Test
    public void theLatestOwnerProfileIsLoadedAndNoneIsAnError() {
        // With no owner saved yet, loading the owner gives an error rather than an empty value.
        assertTrue(outcome(repository.loadOwnerDialog()) instanceof Throwable);
        saveSpeaker("Me", "en-US", true);
        // saveSpeaker waits until the loaded owner is named "Myself", so this passes only when the
        // later of two owners is the one returned.
        Note owner = saveSpeaker("Myself", "fr-FR", true);
        // A Note keeps the language code in getText and the owner flag in isFinal.
        assertEquals(Arrays.asList("Myself", "fr-FR", true), Arrays.asList(owner.getSpeakerName(), owner.getText(), owner.isFinal()));
    }

    @Test
    public void aRoomHasItsOwnerAndGuestAsParticipants() {
        // The TTS switches come from preferences: on for the owner and off for the guest. They
        // reappear below as isTTSEnable.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("SP_OWNER_TTS", true).putBoolean("SP_GUEST_TTS", false).apply();
        Note guest = saveSpeaker("Li", "zh-TW", false);   // the guest's row comes first
        Note owner = saveSpeaker("Me", "en-US", true);
        long room = newRoom(1_600_000_000_000L, owner, guest);

        List<Participant> participants = await(() -> repository.loadParticipants(room), l -> true);
        assertEquals(2, participants.size());
        Participant first = participants.get(0);
        Participant second = participants.get(1);
        // The owner comes first, even though the guest was saved first. Its translation code is
        // cut to "en", and its user id is the owner Note's row id.
        assertEquals(Arrays.asList("Me", true, "en-US", "en", true, owner.getRowId()), Arrays.asList(first.getName(),
                first.isOwner(), first.getLanguage(), first.getLanguageTranslate(), first.isTTSEnable(), first.getUserId()));
        // For zh-TW the translation code keeps its region.
        assertEquals(Arrays.asList("Li", false, "zh-TW", "zh-TW", false), Arrays.asList(second.getName(),
                second.isOwner(), second.getLanguage(), second.getLanguageTranslate(), second.isTTSEnable()));

        // A room linked only to the owner yields no participants at all, not a list of one.
        long lonely = newRoom(1_600_000_000_000L, owner);
        assertEquals(Collections.emptyList(), await(() -> repository.loadParticipants(lonely), l -> true));
    }

    @Test
    public void onlyRoomsWithMessagesAreListedAndDeletingRemovesTheRoom() {
        Note owner = saveSpeaker("Me", "en-US", true);
        Note guest = saveSpeaker("Anna", "de-DE", false);
        long talked = newRoom(1_600_000_000_000L, owner, guest);
        // The owner's phrase in the room, with timestamp 1; the repository returns the new message
        // id.
        long message = await(() -> repository.insertMessage(new PhraseRecord(owner.getRowId(), talked, "Hello", 1L)), id -> true);
        // Ties the message to the guest with its translation, which loadMessageRoom then returns.
        repository.insertTranscript(new TranscriptSegment(message, guest.getRowId(), "Hallo"));
        assertEquals("Hallo", await(() -> repository.loadMessageRoom(message), t -> true).getText());
        // A second room, 600 000 ms later, that never gets a message.
        long silent = newRoom(1_600_000_600_000L, owner, guest);

        List<ConversationWrapper> listed = await(repository::loadConversations, l -> true);
        assertEquals(1, listed.size());
        ConversationWrapper anna = listed.get(0);
        // The listed entry shows the room's time and the guest's name, language and country code
        // "de".
        assertEquals(Arrays.asList(talked, "Anna", 1_600_000_000_000L, "de-DE", "de"), Arrays.asList(anna.getRoomId(),
                anna.getGuestName(), anna.getDate(), anna.getLanguage(), anna.getCountryCode()));

        // The silent room loses its speaker links; the talked room keeps both of its links because
        // it has a message.
        repository.deleteRoomIfEmpty(silent);
        repository.deleteRoomIfEmpty(talked);
        await(() -> repository.loadDialogsForRoom(silent), List::isEmpty);
        assertEquals(2, await(() -> repository.loadDialogsForRoom(talked), l -> true).size());

        // Deleting the conversation removes its listing, messages, speaker links and translations.
        repository.deleteConversation(anna);
        await(repository::loadConversations, List::isEmpty);
        await(() -> repository.loadMessages(talked), List::isEmpty);
        await(() -> repository.loadDialogsForRoom(talked), List::isEmpty);
        assertTrue(outcome(repository.loadMessageRoom(message)) instanceof Throwable);   // its translation went too
    }

    /**
     * Waits for the new name because a load right after the save may still return an older row.
     */
    private Note saveSpeaker(String name, String language, boolean owner) {
        repository.saveDialog(name, language, owner);
        return await(owner ? repository::loadOwnerDialog : repository::loadGuestDialog,
                note -> name.equals(note.getSpeakerName()));
    }

    private long newRoom(long time, Note... speakers) {
        long room = await(() -> repository.insertConversation(new ConversationEntity(time)), id -> true);
        // addDialogsToRoom is chained with andThen to Observable.just(room) so that await has a
        // value to wait for once the links are written.
        await(() -> repository.addDialogsToRoom(Arrays.asList(speakers), room).andThen(Observable.just(room)), id -> true);
        return room;
    }
}
