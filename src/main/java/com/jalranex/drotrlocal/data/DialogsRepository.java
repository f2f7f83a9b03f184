/*
 * Keeps one process-wide instance around a Room database named dialogs_db. It holds speaker notes,
 * conversation rooms, the link rows joining notes to rooms, messages and their translations.
 * init(Context) must run before any other call, because every query goes through database. Note
 * reads and writes share one single-thread scheduler, and the rest run on the io scheduler.
 * Returned streams deliver on the Android main thread. The insert, delete and transcript methods
 * subscribe themselves and only print failures. Rooms are listed once per non-final participant,
 * deleted child rows first, and turned into owner and guest Participant pairs using TTS flags from
 * the default SharedPreferences.
 */
package com.jalranex.drotrlocal.data;

import android.arch.persistence.room.Room;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalranex.drotrlocal.db.DialogsDatabase;
import com.jalranex.drotrlocal.db.entity.ConversationEntity;
import com.jalranex.drotrlocal.db.entity.DialogLink;
import com.jalranex.drotrlocal.db.entity.Note;
import com.jalranex.drotrlocal.db.entity.PhraseRecord;
import com.jalranex.drotrlocal.db.entity.TranscriptSegment;
import com.jalranex.drotrlocal.logging.LanguageCatalog;
import com.jalranex.drotrlocal.model.ConversationWrapper;
import com.jalranex.drotrlocal.model.Participant;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class DialogsRepository {

    private static DialogsRepository instance;

    private Context context;
    private DialogsDatabase database;

    /**
     * 此类是单例。
     */
    public static DialogsRepository instance() {
        // Created on the first call, after which every call returns the same object.
        if (instance == null) {
            instance = new DialogsRepository();
        }
        return instance;
    }

    private DialogsRepository() {
        // Singleton
    }

    public void init(Context context) {
        // The application context is kept so loadParticipants can read the default
        // SharedPreferences later.
        this.context = context.getApplicationContext();
        // With destructive migration, a schema version change drops and recreates the tables, and
        // the stored data is lost.
        database = Room.databaseBuilder(context, DialogsDatabase.class, "dialogs_db").fallbackToDestructiveMigration().build();
    }

    public boolean isNotInitialized() {
        // True until init has built the database.
        return database == null;
    }

    //==============================================================================================
    // USER DIALOGS
    //==============================================================================================

    public void insertDialog(Note note) {
        // The caller gets no result or completion signal, and failures are only printed. The
        // insert runs on the same single thread as the note loads below, so a load started after
        // a save finds the note.
        Completable.fromAction(() -> database.userDao().insert(note))
                .subscribeOn(Schedulers.single())
                .subscribe(() -> {}, Throwable::printStackTrace);
    }

    public void saveDialog(String speakerName, String language, boolean isOwner) {
        // isOwner is stored on the note and later selects it through getByOwner(true) or
        // getByOwner(false).
        insertDialog(new Note(speakerName, language, isOwner));
    }

   public Observable<Note> loadOwnerDialog() {
        // Uses the same single-thread scheduler as insertDialog, so it sees inserts queued before
        // it. In RxJava 2 a null row becomes a NullPointerException error, not an emission.
        return Observable.fromCallable((Callable<Note>) () -> database.userDao().getByOwner(true))
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Note> loadGuestDialog() {
        return Observable.fromCallable((Callable<Note>) () -> database.userDao().getByOwner(false))
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<Note>> loadDialogPair() {
        // Emits one list with the owner at index 0 and the guest at index 1. An error from either
        // load fails the pair.
        return Observable.zip(loadOwnerDialog(), loadGuestDialog(),
                (owner, guest) -> Arrays.asList(owner, guest));
    }

    //==============================================================================================
    // CONVERSATION ROOMS AND MESSAGES
    //==============================================================================================

    public Observable<Long> insertConversation(ConversationEntity room) {
        // Emits the row id that the DAO insert returns.
        return Observable.fromCallable((Callable<Long>) () -> database.roomDao().insert(room))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<PhraseRecord>> loadMessages(long roomId) {
        Callable<List<PhraseRecord>> callable = () -> database.messageDao().getByRoom(roomId);
        return Observable.fromCallable(callable)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }


    //==============================================================================================
    // CONVERSATIONS
    //==============================================================================================

    // Rooms without messages are skipped; every non-owner participant of a room gives one entry.
    public Observable<List<ConversationWrapper>> loadConversations() {
        Callable<List<ConversationWrapper>> callable = () -> {
            List<ConversationWrapper> list = new ArrayList<>();
            List<ConversationEntity> roomList = database.roomDao().getAll();
            Iterator<ConversationEntity> iterator = roomList.iterator();
            while (iterator.hasNext()) {
                ConversationEntity room = iterator.next();
                List<PhraseRecord> messageList = database.messageDao().getByRoom(room.getId());
                if (messageList.isEmpty()) {
                    // This removal only drops the room from the local list, and the empty room row
                    // stays in the database.
                    iterator.remove();
                    continue;
                }
                long roomId = room.getId();
                // All notes linked to the room, not just owners, are checked below.
                List<Long> ownerIdList = database.userInRoomDao().getUserIds(roomId);
                for (long ownerId : ownerIdList) {
                    Note owner = database.userDao().getById(ownerId);
                    // Notes whose isFinal() is true are skipped. A room linking one such note and
                    // one other yields one entry, and a room with two non-final notes yields two.
                    if (owner.isFinal()) {
                        continue;
                    }
                    String speaker = owner.getSpeakerName();
                    Long timestamp = (long) room.getTimestamp();
                    ConversationWrapper wrapper = new ConversationWrapper(
                            roomId, speaker, timestamp, owner.getText());
                    list.add(wrapper);

                }
            }
            return list;
        };
        return Observable.fromCallable(callable)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }


    // Removes the translations of every message in the room, then the messages, the participants and the room.
    public void deleteConversation(ConversationWrapper wrapper) {
        long roomId = wrapper.getRoomId();
        // Each message is emitted on its own so its translation is deleted first. The completion
        // handler then removes messages, link rows and the room in that order. If loading the
        // messages fails, only the error is printed and none of those deletes run.
        Observable.fromCallable((Callable<List<PhraseRecord>>) () -> database.messageDao().getByRoom(wrapper.getRoomId()))
                .flatMap((Function<List<PhraseRecord>, Observable<PhraseRecord>>) Observable::fromIterable)
                .subscribeOn(Schedulers.io())
                .subscribe((PhraseRecord record) -> {
                    database.translationDao().deleteByMessage(record.getRowId());
                }, Throwable::printStackTrace, () -> {
                    database.messageDao().deleteByRoom(roomId);
                    database.userInRoomDao().deleteByRoom(roomId);
                    database.roomDao().deleteById(roomId);
                });
    }

    public void deleteRoomIfEmpty(long roomId) {
        // Only a room with no messages loses its link rows and its room row. A room with messages
        // is left untouched.
        Observable.fromCallable((Callable<List<PhraseRecord>>) () -> database.messageDao().getByRoom(roomId))
                .subscribeOn(Schedulers.io())
                .subscribe(list -> {
                    if (list.isEmpty()) {
                        database.userInRoomDao().deleteByRoom(roomId);
                        database.roomDao().deleteById(roomId);
                    }
                }, Throwable::printStackTrace);
    }

    //==============================================================================================
    // CONVERSATION PARTICIPANTS
    //==============================================================================================

    public Completable addDialogsToRoom(List<Note> dialogs, long roomId) {
        // Builds one DialogLink of note row id and room id per note and inserts them in one call.
        // The Completable does nothing until subscribed.
        return Observable.fromIterable(dialogs)
                .map((Note owner) -> new DialogLink(owner.getRowId(), roomId))
                .toList()
                .toObservable()
                .doOnNext((List<DialogLink> links) -> {
                    database.userInRoomDao().insertAll(links);
                })
                .ignoreElements()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<Note>> loadDialogsForRoom(long roomId) {
        // Reads the linked note ids first, then fetches those notes in one query.
        Callable<List<Long>> listCallable = () -> database.userInRoomDao().getUserIds(roomId);
       return Observable.fromCallable(listCallable)
                .map((List<Long> ids) -> database.userDao().getByIds(ids))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<Participant>> loadParticipants(long roomId) {
        return loadDialogsForRoom(roomId)
                .map((List<Note> list) -> {
                    List<Participant> participants = new ArrayList<>();
                    // Read inside map on the io thread, using the context saved by init.
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // Exactly two notes give two participants, and any other count gives an empty
                    // list.
                    if (list != null && !list.isEmpty() && (list.size() == 2)) {
                        // The note whose isFinal() is true becomes owner. For example, with [A
                        // false, B true], B is owner and A is guest. If neither is true, index 1
                        // becomes owner and index 0 guest.
                        Note owner = list.get(0).isFinal() ? list.get(0) : list.get(1);
                        Note guest = list.get(0).isFinal() ? list.get(1) : list.get(0);
                        // Each note's text is passed to LanguageCatalog.getLocaleCode to get that
                        // side's language.
                        String ownerLang = LanguageCatalog.getLocaleCode(owner.getText());
                        String guestLang = LanguageCatalog.getLocaleCode(guest.getText());
                        // These flags are written by ConversationSetupPresenter.saveTtsSettings and
                        // are false when unset.
                        boolean ownerTTSEnabled = preferences.getBoolean("SP_OWNER_TTS", false);
                        boolean guestTTSEnabled = preferences.getBoolean("SP_GUEST_TTS", false);
                        participants.add(new Participant(owner, ownerLang, ownerTTSEnabled));
                        participants.add(new Participant(guest, guestLang, guestTTSEnabled));
                    }
                    return participants;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    //==============================================================================================
    // MESSAGES AND TRANSLATIONS
    //==============================================================================================

    public Observable<Long> insertMessage(PhraseRecord record) {
        // Emits the row id of the inserted message.
        return Observable.fromCallable((Callable<Long>) () -> database.messageDao().insert(record))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public void insertTranscript(TranscriptSegment transcript) {
        // Runs in the background without notifying the caller, and failures are only printed.
        Completable.fromAction(() -> database.translationDao().insert(transcript))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> {}, Throwable::printStackTrace);
    }

    public Observable<TranscriptSegment> loadMessageRoom(long id) {
        // Loads the translation stored for the given message id. In RxJava 2 a null row becomes an
        // error, not an emission.
        return Observable.fromCallable((Callable<TranscriptSegment>) () -> database.translationDao().getByMessage(id))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
