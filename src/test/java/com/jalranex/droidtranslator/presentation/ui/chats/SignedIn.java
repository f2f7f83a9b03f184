package com.jalranex.droidtranslator.presentation.ui.chats;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalranex.droidtranslator.data.account.ChatRoomRepository;
import com.jalranex.droidtranslator.data.account.MessageRepository;
import com.jalranex.droidtranslator.data.account.UserRepository;
import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.model.ChatRoom;
import com.jalranex.droidtranslator.model.TextMessage;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.presentation.ui.activities.MainActivity;
import com.jalranex.droidtranslator.retrofit_helper.models.auth.AuthorizationRequest;
import com.jalranex.droidtranslator.start.StartApp;
import com.jalranex.droidtranslator.util.AppPreferences;
import com.jalranex.droidtranslator.util.LoginHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stub.backend.Backend;
import stub.backend.State;

/**
 * Test set-up for the chat jobs: the stand-in backend on loopback, the start gates passed the way their screens pass
 * them, a user signed in over REST through the app's LoginHelper with a profile (vcard on the backend, current user in
 * the local DB, as SyncAccountUseCase stores it), and chats stored through the app's repositories.
 */
public final class SignedIn {
    public final Backend backend;
    public final String userId;

    private SignedIn(Backend backend, String userId) {
        this.backend = backend;
        this.userId = userId;
    }

    public static SignedIn start(String phone, String name) throws Exception {
        Backend backend = StartApp.startBackend();
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences.setStartGuide(context, true);
        AppPreferences.setAgreementRead(context, true);
        // PhoneEntrancePresenter: the code is requested (CountryLookup.fetchCountry) and the phone stored
        LoginHelper.check(LoginHelper.getApi().sendPhoneAuthorizationRequest(new AuthorizationRequest(phone, null)).blockingFirst());
        AppPreferences.storeUserPhone(context, phone);
        // ConfirmationCodePresenter: the code from the (stand-in) SMS
        String userId = LoginHelper.getInstance().loginByPhone(code(backend, phone), phone).blockingFirst().getId();
        // RegistrationActivity -> DrotrService: the profile goes to the server and the current user to the local DB
        User me = new User(userId);
        me.setName(name);
        me.setLanguage("en");
        UserRepository.INSTANCE.uploadUserProfile(me);
        UserRepository.INSTANCE.saveCurrentUser(me);
        return new SignedIn(backend, userId);
    }

    /** A roster contact (state 1), as UsersManager stores one the server added. */
    void storeContact(String peerId, String peerName) {
        User peer = new User(peerId);
        peer.setName(peerName);
        peer.setAccount(userId);
        peer.setState(1);
        UserRepository.INSTANCE.saveUser(peer);
    }

    /** A one-to-one chat with a stored peer and one incoming text, as MessagesManager stores them. */
    void storeChat(String peerId, String peerName, String text) {
        User peer = new User(peerId);
        peer.setName(peerName);
        peer.setAccount(userId);
        UserRepository.INSTANCE.saveUser(peer);
        ChatRoomRepository.INSTANCE.addRoom(new ChatRoom("ONE_TO_ONE"), peerId);
        TextMessage message = new TextMessage();
        message.setSender(peerId);
        message.setReceiver(userId);
        message.setOriginalText(text);
        message.setTranslatedText(text);
        message.setDirection(AbstractMessage.Direction.Incoming);
        message.setDate(new java.util.Date());
        message.setPacketId(peerId + "-" + System.nanoTime());
        message.setPeerId(peerId);
        message.setType(4);
        MessageRepository.INSTANCE.saveMessage(message, true);
    }

    /**
     * The launcher activity with the gates passed: MainActivity shows the chats tab. (It also asks for CALL_PHONE,
     * an implicit intent to the permission controller, which is left unanswered.)
     */
    static MainActivity mainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The confirmation code the backend "sent" (it prints it; its state keeps it). */
    @SuppressWarnings("unchecked")
    static String code(Backend backend, String target) throws ReflectiveOperationException {
        Field codes = State.class.getDeclaredField("codes");
        codes.setAccessible(true);
        Object code = ((Map<String, Object>) codes.get(backend.state)).get(target);
        Field value = code.getClass().getDeclaredField("code");
        value.setAccessible(true);
        return (String) value.get(code);
    }

    /** The list row that shows the text, or null. */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        return condition.getAsBoolean();
    }
}
