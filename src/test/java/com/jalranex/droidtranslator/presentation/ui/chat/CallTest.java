/*
 * Runs two voice calls between the app's user and a second user whose XMPP session and WebRTC side
 * run inside the test as the Peer class. The @Before grants the microphone, gives the media player
 * the outgoing tone's length, logs the peer in and waits for the app's own login. Each test builds
 * the chat or call screen from the intent the app started, then waits on the peer's queues and
 * flags, which Smack's listener threads fill. Subtitles come from sample buffers pushed straight
 * to WebRtcAudioRecord's listeners, and the peer reads them from its inbox.
 */
package com.jalranex.droidtranslator.presentation.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Base64;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.presentation.ui.activities.CallActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.ChatActivity;
import com.jalranex.droidtranslator.xmpp.CallsManager;
import com.jalranex.droidtranslator.xmpp.ConnectionManager;
import com.jalranex.droidtranslator.xmpp.ConnectionManager_;
import com.jalranex.droidtranslator.xmpp.iq.IceCandidateIQ;
import com.jalranex.droidtranslator.xmpp.iq.MessagingExtensions;
import com.jalranex.droidtranslator.xmpp.iq.SdIQ;

import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.voiceengine.WebRtcAudioRecord;

import java.io.BufferedInputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import stub.backend.State;

/**
 * From the chat screen: a voice call between the app's user (English) and a second user (German) who runs
 * his own XMPP login and WebRTC stand-in, as his app would; the call connects both ways and carries subtitles.
 */
public class CallTest extends ChatStand {
    private Application app;
    private State.User b;
    private Peer peer;

    @Before
    public void peerAndDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the device's part: the media player knows the length of the outgoing tone
        AudioInputStream tone = AudioSystem.getAudioInputStream(
                new BufferedInputStream(app.getResources().openRawResource(R.raw.outgoing_call)));
        // Length in milliseconds is frames × 1000 / frame rate; for example 48000 frames at 16000
        // frames per second give 3000 ms.
        int toneMillis = (int) (tone.getFrameLength() * 1000 / tone.getFormat().getFrameRate());
        // The provider ignores the data source, so every source the player is given reports this
        // length, with a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(toneMillis, 0));

        b = peer("Dieter", "de");
        peer = new Peer(b);
        // The peer's session is up before the app's service starts its own login; the await below
        // keeps polling until the app's connection manager reports a login.
        service.startCommand(0, 1);
        await(() -> ConnectionManager_.getInstance_(app).isLoggedIn() ? Boolean.TRUE : null);
    }

    @After
    public void peerLogsOut() {
        // The null check covers a @Before that failed before the Peer was built; logging out
        // closes the peer's XMPP session.
        if (peer != null) peer.xmpp.logout();
    }

    @Test
    public void outgoingCallConnectsCarriesASubtitleAndHangsUpOnBothSides() throws Exception {
        Activity chat = Robolectric.buildActivity(ChatActivity.class, ChatActivity.createIntent(app, me, b.id)).setup().get();
        chat.findViewById(R.id.chat_call_image_view).performClick();
        // startedCall drains the started intents until it finds CallActivity and is retried by
        // await; the screen is then built from that intent as Android would.
        CallActivity call = Robolectric.buildActivity(CallActivity.class, await(1, this::startedCall)).setup().get();

        // the peer is invited to the call's room as soon as it is made and configured, and joins it; offer, answer and
        // candidates go both ways
        assertEquals("voice-webrtc", await(5, peer.invitations::poll));
        // Both sides must be up: the peer's ICE state is CONNECTED and the app's CallsManager has
        // set its ready flag.
        await(20, () -> peer.connected && CallsManager.isReadyToSpeak ? Boolean.TRUE : null);
        assertEquals(View.GONE, call.findViewById(R.id.connection_in_progress).getVisibility());

        // translation is on: a phrase and a pause go to the speech service, its one transcript to the peer
        speak(1.0, 0.3);
        speak(1.0, 0);
        Message subtitle = peer.inbox.poll(10, TimeUnit.SECONDS);
        // The transcript the speech service gives for the audio above; it is compared after Base64
        // decoding.
        String heard = "en-GB speech of 1.50 s, loudness 17%, peak 30%, around 147 Hz";
        assertEquals(heard, decode(subtitle.getBody()));
        // The translation rides in an extension with element "x" and the namespace given here,
        // next to the body, and is also Base64.
        MessagingExtensions translated = subtitle.getExtension("x", "drotr:messaging:extension");
        assertEquals("[de] " + heard, decode(translated.getTranslatedMessage()));
        // Waits one more second and requires an empty inbox, so the utterance was not sent twice.
        assertNull("one message per utterance", peer.inbox.poll(1, TimeUnit.SECONDS));

        // the peer's subtitle comes back; both show in the call's Subtitles list
        peer.say("Hallo");
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this is
        // page 0; its root view is the subtitles list.
        RecyclerView subtitles = (RecyclerView) call.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.call_view_pager + ":0").getView();
        // Two rows: the app user's own subtitle and the peer's "Hallo" sent over REST.
        await(() -> subtitles.getAdapter().getItemCount() == 2 ? Boolean.TRUE : null);

        // after hold and resume the microphone's phrase reaches the speech service once
        View onHold = call.findViewById(R.id.connection_in_progress);
        // The first click puts the call on hold and shows the connection overlay; the second click
        // resumes and hides it again.
        call.findViewById(R.id.btn_hold).performClick();
        await(() -> onHold.getVisibility() == View.VISIBLE ? Boolean.TRUE : null);
        call.findViewById(R.id.btn_hold).performClick();
        await(() -> onHold.getVisibility() == View.GONE ? Boolean.TRUE : null);
        speak(1.0, 0.3);
        speak(1.0, 0);
        // The same phrase after resume gives the same transcript; one poll proves the audio path
        // survived hold.
        assertEquals(heard, decode(peer.inbox.poll(10, TimeUnit.SECONDS).getBody()));

        call.findViewById(R.id.btn_call_end).performClick();
        assertTrue(call.isFinishing());
        // The first reason was already taken from the queue, so the next one is the hang-up, which
        // also makes the peer close its connection.
        assertEquals("callreject", await(peer.invitations::poll));
        assertFalse(CallsManager.isCallActive);
    }

    @Test
    public void incomingCallIsAcceptedAndConnectsThenAnotherIsDeclined() throws Exception {
        // The peer makes the room, invites the app's user and will offer once he joins; the app
        // answers by starting the call screen.
        MultiUserChat room = peer.call(me);
        CallActivity call = Robolectric.buildActivity(CallActivity.class, await(20, this::startedCall)).setup().get();
        call.findViewById(R.id.btn_accept_audio).performClick();
        await(20, () -> peer.connected && CallsManager.isReadyToSpeak ? Boolean.TRUE : null);
        assertEquals(View.GONE, call.findViewById(R.id.connection_in_progress).getVisibility());
        // a voice call keeps the camera off once the call's state is applied
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(call.findViewById(R.id.btn_video_icon).isSelected());

        // the peer hangs up as his app does
        room.invite(JidCreate.entityBareFrom(me + "@localhost"), "callreject");
        await(() -> call.isFinishing() ? Boolean.TRUE : null);

        // The new room's address is kept so the decline below can be matched to this call and not
        // the earlier one.
        String declined = peer.call(me).getRoom().toString();
        CallActivity second = Robolectric.buildActivity(CallActivity.class, await(20, this::startedCall)).setup().get();
        second.findViewById(R.id.btn_call_reject).performClick();
        assertTrue(second.isFinishing());
        // The peer's rejection listener adds the room address to declines when the app declines
        // the invitation.
        await(() -> peer.declines.contains(declined) ? Boolean.TRUE : null);
        assertFalse(CallsManager.isCallActive);
    }

    /** The call screen the app started, or null. */
    private Intent startedCall() {
        // Each getNextStartedActivity call takes one intent off the shadow's list, so intents for
        // other screens are dropped; null means none yet and await retries.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && CallActivity.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    /** The microphone's part: 10 ms buffers of 16 kHz PCM, a 220 Hz tone of the given amplitude, to the recorder's listeners. */
    @SuppressWarnings("unchecked")
    private static void speak(double seconds, double amplitude) throws ReflectiveOperationException {
        // The private static field "listeners" is read with a null receiver; it holds whatever
        // objects the app registered for recorded audio.
        Field listeners = WebRtcAudioRecord.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        // Each chunk is 160 samples, which is 10 ms at 16 kHz, so 1.0 s gives 100 chunks.
        for (int chunk = 0; chunk < seconds * 100; chunk++) {
            short[] buffer = new short[160];
            for (int i = 0; i < buffer.length; i++) {
                // The phase index chunk × 160 + i keeps the sine continuous across chunks; an
                // amplitude of 0.3 peaks near 9830 and 0 gives silence.
                buffer[i] = (short) (amplitude * 32767 * Math.sin(2 * Math.PI * 220 * (chunk * 160 + i) / 16000));
            }
            for (WebRtcAudioRecord.AudioListener listener : (List<WebRtcAudioRecord.AudioListener>) listeners.get(null)) {
                listener.onData(buffer);
            }
        }
    }

    private static String decode(String base64) {
        // Chat bodies and translations travel as Base64 of UTF-8 text.
        return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /**
     * The second user's app: its own XMPP login; it joins the room it is invited to, or makes one and invites; its
     * side of the call's signalling through the WebRTC stand-in.
     */
    private class Peer implements PeerConnection.Observer {
        /**
         * A separate ConnectionManager instance, not the app's generated singleton, so the peer
         * has its own XMPP session.
         */
        final ConnectionManager xmpp = new ConnectionManager();
        final String id;
        final String token;
        /**
         * The reasons of the invitations the peer received, in order of arrival.
         */
        final BlockingQueue<String> invitations = new LinkedBlockingQueue<>();
        /** The rooms in which an invitation was declined. */
        final BlockingQueue<String> declines = new LinkedBlockingQueue<>();
        /**
         * Chat-type messages with a body, added from Smack's listener thread and polled by the
         * test.
         */
        final BlockingQueue<Message> inbox = new LinkedBlockingQueue<>();
        final PeerConnectionFactory factory = new PeerConnectionFactory();
        /**
         * Remote ICE candidates that arrived before the remote description; addPending feeds them
         * in order once it is set.
         */
        final List<IceCandidate> pending = new ArrayList<>();
        /**
         * Volatile because newConnection replaces it on listener threads while other threads read
         * it.
         */
        volatile PeerConnection connection;
        volatile boolean connected;

        Peer(State.User user) throws Exception {
            id = user.id;
            xmpp.connect();
            // The backend issues the peer an access token, which serves as his XMPP password
            // below.
            token = backend.state.issueTokens(user).get("access_token").getAsString();
            xmpp.login(id, token);
            // The filter passes only message stanzas, so the cast cannot fail.
            xmpp.getConnection().addAsyncStanzaListener(s -> inbox.add((Message) s),
                    new AndFilter(MessageTypeFilter.CHAT, MessageWithBodiesFilter.INSTANCE));
            xmpp.getConnection().addSyncStanzaListener(s -> onSd((SdIQ) s),
                    s -> s instanceof SdIQ && ((IQ) s).getType() != IQ.Type.error);
            // candidates that come before the description they belong to wait for it, as in the app
            xmpp.getConnection().addSyncStanzaListener(s -> {
                IceCandidateIQ ice = (IceCandidateIQ) s;
                // The line index travels as a string in the IQ and is parsed back to an int here.
                pending.add(new IceCandidate(ice.getSdpMid(), Integer.parseInt(ice.getSdpMLineIndex()), ice.getSdp()));
                addPending();
            }, s -> s instanceof IceCandidateIQ && ((IQ) s).getType() != IQ.Type.error);
            MultiUserChatManager.getInstanceFor(xmpp.getConnection()).addInvitationListener(
                    (conn, muc, inviter, reason, password, message, invite) -> {
                        invitations.add(reason);
                        try {
                            if ("callreject".equals(reason)) {
                                // On a hang-up the current connection is closed and no new one is
                                // made.
                                connection.close();
                            } else {
                                // A fresh connection must exist before joining, because the app's
                                // offer can arrive right after the join and onSd answers on it.
                                newConnection();
                                muc.join(Resourcepart.from(id));
                            }
                        } catch (Exception e) {
                            throw new AssertionError(e);
                        }
                    });
        }

        /** A subtitle to the app's user, sent over REST as the peer's app sends its chat messages. */
        void say(String text) throws Exception {
            // The "to" field carries the bare user id, without a domain.
            JsonObject message = new JsonObject();
            message.addProperty("id", UUID.randomUUID().toString());
            message.addProperty("to", me);
            message.addProperty("message", text);
            HttpURLConnection post = (HttpURLConnection) new URL(backend.baseUrl() + "api/v1/drotr/messages").openConnection();
            post.setRequestMethod("POST");
            post.setDoOutput(true);
            post.setRequestProperty("Content-Type", "application/json");
            post.setRequestProperty("Authorization", "Bearer " + token);
            post.getOutputStream().write(message.toString().getBytes(StandardCharsets.UTF_8));
            // Anything other than HTTP 200 fails the test.
            assertEquals(200, post.getResponseCode());
        }

        /** Makes a call room, invites the user and offers once he joins it. */
        MultiUserChat call(String userId) throws Exception {
            // A new room with a random name on the conference domain, so each call gets its own
            // room.
            MultiUserChat room = MultiUserChatManager.getInstanceFor(xmpp.getConnection())
                    .getMultiUserChat(JidCreate.entityBareFrom(UUID.randomUUID() + "@conference.localhost"));
            room.createOrJoin(Resourcepart.from(id));
            room.addInvitationRejectionListener((invitee, reason, message, decline) -> declines.add(room.getRoom().toString()));
            room.addParticipantListener(presence -> {
                // The app's user is recognised by his room nickname, the resource of the presence
                // address, which must equal his user id.
                if (presence.isAvailable() && userId.equals(presence.getFrom().getResourceOrEmpty().toString())) {
                    MediaConstraints constraints = new MediaConstraints();
                    // The offer asks to receive audio, as a voice call needs.
                    constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                    connection.createOffer(new Sdp() {
                        @Override
                        public void onCreateSuccess(SessionDescription offer) {
                            // The offer becomes the local description before it is sent, so the
                            // app's answer can be applied when it comes back.
                            connection.setLocalDescription(new Sdp(), offer);
                            send(new SdIQ(offer.type.canonicalForm(), offer.description, true, false));
                        }
                    }, constraints);
                }
            });
            // Must precede the invite: the participant listener uses connection as soon as the
            // invitee joins.
            newConnection();
            room.invite(JidCreate.entityBareFrom(userId + "@localhost"), "voice-webrtc");
            return room;
        }

        private void addPending() {
            // Candidates can only be added after the remote description; the loop stops on an
            // empty list or a missing description, leaving the rest for the next call.
            while (connection.getRemoteDescription() != null && !pending.isEmpty()) {
                connection.addIceCandidate(pending.remove(0));
            }
        }

        private void newConnection() {
            // Clears the connected flag and any candidates of an earlier call before replacing the
            // connection.
            connected = false;
            pending.clear();
            // An empty ICE server list: candidates are only host ones, exchanged through
            // IceCandidateIQ.
            connection = factory.createPeerConnection(new ArrayList<>(), new MediaConstraints(), this);
            MediaStream stream = factory.createLocalMediaStream("peer-" + UUID.randomUUID());
            stream.addTrack(factory.createAudioTrack("peer-audio", factory.createAudioSource(new MediaConstraints())));
            connection.addStream(stream);
        }

        private void onSd(SdIQ sd) {
            SessionDescription description = new SessionDescription(
                    SessionDescription.Type.fromCanonicalForm(sd.getSType()), sd.getSDescription());
            // The remote description is set before the pending candidates are flushed, since
            // addPending needs it.
            connection.setRemoteDescription(new Sdp(), description);
            addPending();
            // Only an offer is answered; an answer to the peer's own offer needs nothing more.
            if (description.type == SessionDescription.Type.OFFER) {
                connection.createAnswer(new Sdp() {
                    @Override
                    public void onCreateSuccess(SessionDescription answer) {
                        connection.setLocalDescription(new Sdp(), answer);
                        send(new SdIQ(answer.type.canonicalForm(), answer.description, true, false));
                    }
                }, new MediaConstraints());
            }
        }

        /** To the app's fixed resource, as the app addresses its peer. */
        private void send(IQ iq) {
            try {
                // Every IQ goes to the full address with resource "DROTR", the app's fixed
                // resource.
                iq.setTo(JidCreate.from(me + "@localhost/DROTR"));
                xmpp.getConnection().sendStanza(iq);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // The peer's own candidates are sent as they are gathered, with the line index as a
            // string.
            send(new IceCandidateIQ(candidate.sdp, candidate.sdpMid, Integer.toString(candidate.sdpMLineIndex)));
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            // True only while the state is CONNECTED; any later state, such as after a close, sets
            // it back to false.
            connected = state == PeerConnection.IceConnectionState.CONNECTED;
        }

        public void onSignalingChange(PeerConnection.SignalingState state) {
        }

        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
        }

        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        public void onAddStream(MediaStream stream) {
        }

        public void onRemoveStream(MediaStream stream) {
        }

        public void onDataChannel(DataChannel channel) {
        }

        public void onRenegotiationNeeded() {
        }
    }

    /** Fails the test on a signalling error; onCreateSuccess is overridden where a description is made. */
    private static class Sdp implements SdpObserver {
        /**
         * Success callbacks do nothing; the offer and answer code overrides onCreateSuccess to
         * send the description.
         */
        public void onCreateSuccess(SessionDescription sdp) {
        }

        public void onSetSuccess() {
        }

        public void onCreateFailure(String error) {
            // Creation and set failures throw AssertionError to fail the test.
            throw new AssertionError(error);
        }

        public void onSetFailure(String error) {
            throw new AssertionError(error);
        }
    }
}
