// Stand-in for WebRTC (org.webrtc, a private late-2016 libjingle build; not served): plain stand-in.
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A peer connection without a media engine. Offers and answers are SDP texts computed from the
 * constraints, the local streams and tracks and (for an answer) the remote offer; the local ICE
 * candidates are host candidates derived from the local description. The Observer and SdpObserver
 * callbacks fire in the order a connection fires them, one after another on the factory's
 * signalling thread: createOffer/createAnswer -> onCreateSuccess; setLocalDescription ->
 * onSignalingChange, onSetSuccess, then onIceGatheringChange(GATHERING), onIceCandidate for each
 * candidate, onIceGatheringChange(COMPLETE); setRemoteDescription -> onSignalingChange,
 * onAddStream for each new remote stream, onSetSuccess; once both descriptions are set, the local
 * candidates are gathered and a remote candidate that fits the remote description was added ->
 * onIceConnectionChange(CHECKING), then CONNECTED; close/dispose -> onIceConnectionChange(CLOSED),
 * onSignalingChange(CLOSED). State changes happen in the calling thread, so a getter called right
 * after a setter sees the new state.
 */
public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + "[" + username + ":" + password + "]";
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final String HOST_ADDRESS = "127.0.0.1";

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final int ordinal;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    /**
     * Kept and replaced by setConfiguration but never read again; the library uses these servers
     * to gather server-reflexive and relay candidates, while this stub gathers loopback host
     * candidates only.
     */
    private List<IceServer> iceServers;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private String seed;
    private long sessionId;
    private long sessionVersion = 1;
    private int iceGeneration = -1;
    private String ufrag;
    private String pwd;
    private String gatheredUfrag;
    private boolean closed;

    PeerConnection(PeerConnectionFactory factory, int ordinal, List<IceServer> iceServers, Observer observer) {
        this.factory = factory;
        this.ordinal = ordinal;
        this.iceServers = iceServers;
        this.observer = observer;
    }

    private void post(Runnable callback) {
        factory.post(callback);
    }

    public synchronized boolean setConfiguration(RTCConfiguration config) {
        if (closed) return false;
        iceServers = config.iceServers;
        return true;
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public synchronized boolean addStream(MediaStream stream) {
        if (closed || localStreams.contains(stream)) return false;
        localStreams.add(stream);
        post(observer::onRenegotiationNeeded);
        return true;
    }

    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed) {
            post(() -> sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed."));
            return;
        }
        // Only IceRestart, OfferToReceiveAudio and OfferToReceiveVideo are read here and every
        // other key is ignored, whereas the library also honours further offer constraints such as
        // VoiceActivityDetection.
        updateCredentials("true".equals(constraints.find("IceRestart")), null);
        List<Sdp.Section> sections = new ArrayList<>();
        addOfferSection(sections, "audio", Sdp.AUDIO_CODECS, "true".equals(constraints.find("OfferToReceiveAudio")));
        addOfferSection(sections, "video", Sdp.VIDEO_CODECS, "true".equals(constraints.find("OfferToReceiveVideo")));
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, write("actpass", sections));
        post(() -> sdpObserver.onCreateSuccess(offer));
    }

    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed || signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            post(() -> sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is in a wrong state."));
            return;
        }
        Sdp.Parsed offer = Sdp.parse(remoteDescription.description);
        updateCredentials("true".equals(constraints.find("IceRestart")), offer.ufrag());
        List<Sdp.Section> sections = new ArrayList<>();
        for (Sdp.Section offered : offer.sections) {
            Sdp.Section section = newSection(offered.kind, offered.mid);
            String[] ours = "audio".equals(offered.kind) ? Sdp.AUDIO_CODECS : Sdp.VIDEO_CODECS;
            for (Map.Entry<String, String> codec : offered.codecs.entrySet()) {
                for (String own : ours) {
                    if (own.substring(own.indexOf(' ') + 1).equalsIgnoreCase(codec.getValue())) {
                        section.codecs.put(codec.getKey(), codec.getValue());
                    }
                }
            }
            boolean send = offered.receives() && !section.codecs.isEmpty() && addMsids(section);
            boolean receive = offered.sends() && !section.codecs.isEmpty();
            if (!send) section.msids.clear();
            section.direction = direction(send, receive);
            if (section.codecs.isEmpty()) {
                section.port = 0;
                section.codecs.putAll(offered.codecs);
            }
            sections.add(section);
        }
        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, write("active", sections));
        post(() -> sdpObserver.onCreateSuccess(answer));
    }

    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SignalingState next = nextState(true, sdp.type);
        Sdp.Parsed parsed;
        try {
            parsed = Sdp.parse(sdp.description);
        } catch (RuntimeException e) {
            post(() -> sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm() + " sdp: " + e.getMessage()));
            return;
        }
        if (next == null) {
            post(() -> sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm()
                    + " sdp: Called in wrong state: " + signalingState));
            return;
        }
        localDescription = sdp;
        changeSignalingState(next);
        post(sdpObserver::onSetSuccess);
        String localUfrag = parsed.ufrag();
        if (!localUfrag.equals(gatheredUfrag)) {
            gatheredUfrag = localUfrag;
            iceGatheringState = IceGatheringState.GATHERING;
            post(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
            for (IceCandidate candidate : hostCandidates(parsed)) post(() -> observer.onIceCandidate(candidate));
            iceGatheringState = IceGatheringState.COMPLETE;
            post(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
        }
        checkConnectivity();
    }

    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SignalingState next = nextState(false, sdp.type);
        Sdp.Parsed parsed;
        try {
            parsed = Sdp.parse(sdp.description);
        } catch (RuntimeException e) {
            post(() -> sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " sdp: " + e.getMessage()));
            return;
        }
        if (next == null) {
            post(() -> sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm()
                    + " sdp: Called in wrong state: " + signalingState));
            return;
        }
        remoteDescription = sdp;
        changeSignalingState(next);
        updateRemoteStreams(parsed);
        post(sdpObserver::onSetSuccess);
        checkConnectivity();
    }

    /**
     * Accepts a candidate line for a section of the remote description (by mid, else by index)
     * whose ufrag, if it names one, is that section's.
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (closed || remoteDescription == null) return false;
        Sdp.Section section = Sdp.parse(remoteDescription.description).find(candidate.sdpMid, candidate.sdpMLineIndex);
        String[] tokens = Sdp.candidateTokens(candidate.sdp);
        if (section == null || tokens == null) return false;
        String candidateUfrag = Sdp.tokenAfter(tokens, "ufrag");
        if (candidateUfrag != null && !candidateUfrag.equals(section.ufrag)) return false;
        remoteCandidates.add(candidate);
        checkConnectivity();
        return true;
    }

    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            iceConnectionState = IceConnectionState.CLOSED;
            signalingState = SignalingState.CLOSED;
        }
        post(() -> observer.onIceConnectionChange(IceConnectionState.CLOSED));
        post(() -> observer.onSignalingChange(SignalingState.CLOSED));
    }

    public void dispose() {
        close();
        synchronized (this) {
            for (MediaStream stream : localStreams) stream.dispose();
            localStreams.clear();
            remoteStreams.clear();
            remoteCandidates.clear();
        }
    }

    // ---- internals ----

    /** Fixes the ICE credentials on first use and renews them on an ICE restart. */
    private void updateCredentials(boolean restart, String remoteUfrag) {
        // The seed, and with it the session id, ICE ufrag and pwd, DTLS fingerprint and cname,
        // comes from the connection ordinal and the local stream and track names, so the same
        // setup gives the same SDP on every run; the library draws these values at random.
        if (seed == null) {
            StringBuilder inputs = new StringBuilder("pc" + ordinal);
            for (MediaStream stream : localStreams) {
                inputs.append('|').append(stream.label());
                for (AudioTrack track : stream.audioTracks) inputs.append(",a:").append(track.id());
                for (VideoTrack track : stream.videoTracks) inputs.append(",v:").append(track.id());
            }
            if (remoteUfrag != null) inputs.append("|remote:").append(remoteUfrag);
            seed = inputs.toString();
            sessionId = Sdp.number("session|" + seed) * 1000003L + 1;
        }
        if (ufrag == null || restart) {
            iceGeneration++;
            ufrag = Sdp.iceChars("ufrag|" + seed + "|" + iceGeneration, 4);
            pwd = Sdp.iceChars("pwd|" + seed + "|" + iceGeneration, 24);
        }
    }

    private void addOfferSection(List<Sdp.Section> sections, String kind, String[] codecs, boolean receive) {
        Sdp.Section section = newSection(kind, kind);
        boolean send = addMsids(section);
        if (!send && !receive) return;
        for (String codec : codecs) {
            int space = codec.indexOf(' ');
            section.codecs.put(codec.substring(0, space), codec.substring(space + 1));
        }
        section.direction = direction(send, receive);
        sections.add(section);
    }

    private Sdp.Section newSection(String kind, String mid) {
        Sdp.Section section = new Sdp.Section();
        section.kind = kind;
        section.mid = mid;
        section.ufrag = ufrag;
        section.pwd = pwd;
        return section;
    }

    /** Adds the local tracks of the section's kind; true when there is one. */
    private boolean addMsids(Sdp.Section section) {
        for (MediaStream stream : localStreams) {
            List<? extends MediaStreamTrack> tracks = "audio".equals(section.kind) ? stream.audioTracks : stream.videoTracks;
            for (MediaStreamTrack track : tracks) section.msids.add(new String[] {stream.label(), track.id()});
        }
        return !section.msids.isEmpty();
    }

    private static String direction(boolean send, boolean receive) {
        if (send && receive) return "sendrecv";
        if (send) return "sendonly";
        if (receive) return "recvonly";
        return "inactive";
    }

    private String write(String setup, List<Sdp.Section> sections) {
        return Sdp.write(sessionId, sessionVersion++, Sdp.fingerprint("dtls|" + seed), setup,
                Sdp.iceChars("cname|" + seed, 16), sections);
    }

    private SignalingState nextState(boolean local, SessionDescription.Type type) {
        if (closed) return null;
        if (type == SessionDescription.Type.OFFER) {
            SignalingState have = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
            return signalingState == SignalingState.STABLE || signalingState == have ? have : null;
        }
        SignalingState offered = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        SignalingState pranswered = local ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER;
        if (signalingState != offered && signalingState != pranswered) return null;
        return type == SessionDescription.Type.ANSWER ? SignalingState.STABLE : pranswered;
    }

    private void changeSignalingState(SignalingState next) {
        if (next == signalingState) return;
        signalingState = next;
        post(() -> observer.onSignalingChange(next));
    }

    /** Remote streams follow the msid lines of the remote description. */
    private void updateRemoteStreams(Sdp.Parsed parsed) {
        Map<String, MediaStream> now = new LinkedHashMap<>();
        for (Sdp.Section section : parsed.sections) {
            if (!section.sends()) continue;
            for (String[] msid : section.msids) {
                MediaStream stream = now.get(msid[0]);
                if (stream == null) {
                    stream = remoteStreams.containsKey(msid[0]) ? remoteStreams.get(msid[0]) : new MediaStream(msid[0]);
                    now.put(msid[0], stream);
                }
                if (remoteStreams.containsKey(msid[0])) continue;
                if ("audio".equals(section.kind)) stream.addTrack(new AudioTrack(msid[1]));
                else if ("video".equals(section.kind)) stream.addTrack(new VideoTrack(msid[1]));
            }
        }
        for (Map.Entry<String, MediaStream> old : remoteStreams.entrySet()) {
            if (!now.containsKey(old.getKey())) {
                MediaStream gone = old.getValue();
                post(() -> observer.onRemoveStream(gone));
            }
        }
        for (Map.Entry<String, MediaStream> added : now.entrySet()) {
            if (!remoteStreams.containsKey(added.getKey())) {
                MediaStream stream = added.getValue();
                post(() -> observer.onAddStream(stream));
            }
        }
        remoteStreams.clear();
        remoteStreams.putAll(now);
    }

    /** One UDP and one active TCP host candidate on the loopback address for each local section. */
    private List<IceCandidate> hostCandidates(Sdp.Parsed local) {
        List<IceCandidate> candidates = new ArrayList<>();
        for (int index = 0; index < local.sections.size(); index++) {
            Sdp.Section section = local.sections.get(index);
            if (section.port == 0) continue;
            long udpPort = 49152 + Sdp.number("port|" + section.ufrag + "|" + section.mid) % 16384;
            String tail = " generation " + iceGeneration + " ufrag " + section.ufrag + " network-id 1";
            candidates.add(new IceCandidate(section.mid, index, "candidate:" + Sdp.number("udp|" + HOST_ADDRESS)
                    + " 1 udp " + priority(126) + " " + HOST_ADDRESS + " " + udpPort + " typ host" + tail));
            candidates.add(new IceCandidate(section.mid, index, "candidate:" + Sdp.number("tcp|" + HOST_ADDRESS)
                    + " 1 tcp " + priority(90) + " " + HOST_ADDRESS + " 9 typ host tcptype active" + tail));
        }
        return candidates;
    }

    /** RFC 5245 priority of a component-1 candidate with the given type preference. */
    private static long priority(int typePreference) {
        return ((long) typePreference << 24) + (65535L << 8) + 255;
    }

    /**
     * No STUN checks are sent: a single remote candidate that matches a section of the remote
     * description is enough to report CHECKING and then CONNECTED, whereas the library reports
     * CONNECTED only after a check over the network succeeds.
     */
    private void checkConnectivity() {
        if (closed || iceConnectionState == IceConnectionState.CONNECTED) return;
        if (localDescription == null || remoteDescription == null) return;
        if (iceGatheringState != IceGatheringState.COMPLETE) return;
        Sdp.Parsed remote = Sdp.parse(remoteDescription.description);
        boolean fits = false;
        for (IceCandidate candidate : remoteCandidates) {
            Sdp.Section section = remote.find(candidate.sdpMid, candidate.sdpMLineIndex);
            String candidateUfrag = Sdp.tokenAfter(Sdp.candidateTokens(candidate.sdp), "ufrag");
            fits |= section != null && (candidateUfrag == null || candidateUfrag.equals(section.ufrag));
        }
        if (!fits) return;
        // Once CONNECTED the state stays until close; COMPLETED, FAILED, DISCONNECTED and
        // onIceConnectionReceivingChange are never raised here, though the library raises them as
        // checks finish or fail or traffic stops.
        iceConnectionState = IceConnectionState.CONNECTED;
        post(() -> observer.onIceConnectionChange(IceConnectionState.CHECKING));
        post(() -> observer.onIceConnectionChange(IceConnectionState.CONNECTED));
    }
}
