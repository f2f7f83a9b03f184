/*
 * Wraps one WebRTC peer connection for a call. It sets up the factory and audio settings, builds
 * local audio and video tracks, runs offer/answer negotiation and reports ICE, description and
 * media events to a PeerEvents listener. Most public methods only post a task to a single-thread
 * executor, and the WebRTC observer callbacks also hop onto that executor, so shared fields are
 * changed on one thread in submission order. Callers get the instance, set a listener, create the
 * peer connection, create the local stream, add tracks and then offer or answer. ICE candidates
 * that arrive before a remote description is set are buffered.
 */
package com.jalranex.droidtranslator.call;

import android.content.Context;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.voiceengine.WebRtcAudioManager;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class PeerConnectionManager {
  private static final String TAG = "PeerConnectionManager";
  /**
   * Shared instance. close() clears it, so the next getInstance builds a fresh manager with a new
   * executor.
   */
  private static volatile PeerConnectionManager instance;
  /**
   * A single worker thread with an unbounded queue, so tasks run one at a time in order. The queue
   * never fills, so the discard policy only applies after shutdown: tasks posted after close() are
   * dropped silently rather than throwing.
   */
  private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
      new LinkedBlockingQueue<>(), new ThreadPoolExecutor.DiscardPolicy());
  private Context appContext;

  /**
   * Assigned directly on the caller's thread, not through the executor. The tasks read it later on
   * the executor thread.
   */
  public void setListener(PeerEvents listener) {
    this.listener = listener;
  }

  /**
   * The manager calls every one of these from inside an executor task, never directly from a
   * WebRTC thread.
   */
  public interface PeerEvents {
    void onIceCandidate(IceCandidate candidate);
    /**
     * The manager passes either "closed" or "disconnected", matching the ICE state that triggered
     * the call.
     */
    void onIceConnectionClosed(String how);

    void onSessionDescription(SessionDescription sd);

    void onIceConnectionFailed();

    void onIceConnectionOpen();

    void onLocalVideo();

    void onRemoteVideo();

    void onRemoteAudioState(boolean enable);
  }

  /**
   * Even construction is queued. Any task submitted afterwards therefore runs after the factory
   * and constraints exist. Field trials and the Android globals are initialised before the factory
   * is created. Audio uses no OpenSL ES, the WebRTC software echo canceller, gain control and
   * noise suppressor are all off, and the default sample rate is 16000 Hz.
   */
  private PeerConnectionManager(Context context) {
    executor.execute(() -> {
      appContext = context;

      offering = false;
      pendingIceCandidates = new LinkedList<>();
      PeerConnectionFactory.initializeFieldTrials("");
      PeerConnectionFactory.initializeAndroidGlobals(
        context,  // Context
        true,  // Audio Enabled
        true,  // Video Enabled
        false); // Hardware Acceleration Enabled

      WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true);

      WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(false);
      WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(false);
      WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(false);
      WebRtcAudioUtils.setDefaultSampleRateHz(16000);

      factory = new PeerConnectionFactory();
      offerConstraints = new MediaConstraints();
      // Restart constraints match the offer constraints plus IceRestart. Only tryChangeNetwork2
      // selects them.
      restartConstraints = new MediaConstraints();
      offerConstraints.mandatory.add(
        new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
      offerConstraints.mandatory.add(
        new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));

      restartConstraints.mandatory.add(
        new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
      restartConstraints.mandatory.add(
        new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
      restartConstraints.mandatory.add(
        new MediaConstraints.KeyValuePair("IceRestart", "true"));
    });
  }
  /**
   * Replays buffered candidates once a remote description is in place. The list is not emptied
   * here.
   */
  private void addPendingIceCandidates() {
    for (IceCandidate ice : pendingIceCandidates) peerConnection.addIceCandidate(ice);
  }
  /**
   * Fetches the ICE server list again on each call, so both a new connection and a network change
   * use the fetcher's current servers.
   */
  private void initServers2() {
    Log.d("peer_test","initServers() called");
    iceServers = IceServerFetcher.getInstance().getServers();
  }


  /**
   * The context is used only when the instance is first created. Later calls ignore the argument.
   */
  public static synchronized PeerConnectionManager getInstance(Context context) {
    if (instance == null) instance = new PeerConnectionManager(context);
    return instance;
  }

  /**
   * Does nothing if a connection already exists. The renderer callbacks are stored so that
   * addLocalVideoTrack and onAddStream can attach them later. The same EGL context is passed for
   * both hardware encode and decode.
   */
  public void createPeerConnection(final EglBase.Context renderEGLContext,
                                   final VideoRenderer.Callbacks lVideoRenderer, final VideoRenderer.Callbacks rVideoRenderer) {
    executor.execute(() -> {
      if (peerConnection != null) return;
      initServers2();
      localCallbacks = lVideoRenderer;
      remoteCallbacks = rVideoRenderer;
      if (renderEGLContext != null) {
        factory.setVideoHwAccelerationOptions(renderEGLContext, renderEGLContext);
      }
      peerConnection = factory.createPeerConnection(iceServers, offerConstraints, peerConnectionObserver);
    });
  }

  /**
   * Applies the refreshed servers and then renegotiates with ICE restart as offerer or answerer.
   * peerConnection is dereferenced directly, so createPeerConnection must already have run. The
   * offer or answer is posted as a further task, so it runs after this one finishes.
   */
  public void tryChangeNetwork2(boolean is_offer) {
    executor.execute(() -> {
      Log.d("DROTR_CALL_PCM","tryChangeNetwork() called");
      initServers2();
      peerConnection.setConfiguration(new PeerConnection.RTCConfiguration(iceServers));
      if (is_offer)
        createOfferInternal2(true);
      else
        createAnswerInternal2(true);
    });
  }


  /**
   * Needs peerConnection from createPeerConnection. The track-adding methods need localStream from
   * this method.
   */
  public void createLocalStream() {
    executor.execute(() -> {
      String stream_id = UUID.randomUUID().toString();
      localStream = factory.createLocalMediaStream(stream_id);
      peerConnection.addStream(localStream);
    });
  }

  /**
   * A fresh UUID names each track. The track is enabled and added to the stream built by
   * createLocalStream.
   */
  public void addLocalAudioTrack() {
    executor.execute(() -> {
      String audio_id = UUID.randomUUID().toString();
      audioSource = factory.createAudioSource(new MediaConstraints());
      localAudioTrack = factory.createAudioTrack(audio_id, audioSource);
      localAudioTrack.setEnabled(true);
      localStream.addTrack(localAudioTrack);
    });
  }


  /**
   * Replaces any earlier capturer, source and track. The old capturer is stopped and disposed
   * first. The old track and source are disposed only after the new source exists. When isWebcam
   * is false, or no camera is found, the track is still created and added but left disabled, and
   * capture is not started. videoEnabled ends up true only when a webcam was requested and a
   * capturer was obtained, and switchCameraInternal checks it.
   */
  public void addLocalVideoTrack(boolean isWebcam) {
    executor.execute(() -> {
      String video_id = UUID.randomUUID().toString();
      final VideoSource previousSource = videoSource;
      if (videoCapturer != null) {
        try {
          videoCapturer.stopCapture();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        videoCapturer.dispose();
      }
      videoCapturer = createCameraCapturer(new Camera1Enumerator(true));
      videoSource = factory.createVideoSource(videoCapturer);
      videoEnabled = isWebcam && videoCapturer != null;
      if (isWebcam && videoCapturer != null) {
        videoCapturer.startCapture(1280, 720, 30);
      }
      if (localVideoTrack != null) localVideoTrack.dispose();
      if (previousSource != null) previousSource.dispose();
      localVideoTrack = factory.createVideoTrack(video_id, videoSource);
      localVideoTrack.setEnabled(isWebcam);
      if (localCallbacks != null) {
        localRenderer = new VideoRenderer(localCallbacks);
        localVideoTrack.addRenderer(localRenderer);
      }
      localStream.addTrack(localVideoTrack);
      if (listener != null) listener.onLocalVideo();
    });
  }
  /**
   * Ignored until a peer connection exists. The previous renderer is detached before the new one
   * is attached, so frames never go to two views.
   */
  public void setLocalRenderer(VideoRenderer.Callbacks localVideoRenderer, EglBase.Context renderEGLContext) {
    executor.execute(() -> {
    if (peerConnection != null) {
      if (localRenderer != null) localVideoTrack.removeRenderer(localRenderer); // remove previous local
      localCallbacks = localVideoRenderer;
      localRenderer = new VideoRenderer(localVideoRenderer);
      localVideoTrack.addRenderer(localRenderer); // set local
    }
    });
  }

  /**
   * Only acts once a remote video track has arrived. Before that the callbacks are not stored, and
   * the listener is not told.
   */
  public void setRemoteRenderer(VideoRenderer.Callbacks remoteVideoRenderer) {
    executor.execute(() -> {
      if (remoteVideoTrack != null) {
        remoteVideoTrack.removeRenderer(remoteRenderer); // remove previous remote
        remoteCallbacks = remoteVideoRenderer;
        remoteRenderer = new VideoRenderer(remoteVideoRenderer);
        remoteVideoTrack.addRenderer(remoteRenderer); // set remote
        listener.onRemoteVideo();
      }
    });
  }


  /**
   * The last front-facing device in the list wins, and the first device is the fallback.
   * cameraCount is recorded for switchCameraInternal. Returns null when there are no devices or
   * the capturer cannot be created.
   */
  private VideoCapturerAndroid createCameraCapturer(CameraEnumerator enumerator) {
    final String[] deviceNames = enumerator.getDeviceNames();
    cameraCount = deviceNames.length;
    if (cameraCount > 0) {
      String cameraDeviceName = deviceNames[0];
      for (String name: deviceNames) {
        if (enumerator.isFrontFacing(name)) cameraDeviceName = name;
      }
      final VideoCapturerAndroid videoCapturer =
          VideoCapturerAndroid.create(cameraDeviceName, null);
      if (videoCapturer != null) return videoCapturer;
    }
    return null;
  }

  /**
   * Switching needs active video, at least two cameras and a live capturer. Otherwise it only
   * logs.
   */
  private void switchCameraInternal() {
    if (!videoEnabled || cameraCount < 2 || videoCapturer == null) {
      Log.e(TAG, "Failed to switch camera. Video: " + videoEnabled + ". Number of cameras: " + cameraCount);
      return;  // No video is sent, only one camera is available or there is no capturer.
    }
    Log.d(TAG, "Switch camera");
    videoCapturer.switchCamera(null);
  }

  public void switchCamera() {
    executor.execute(this::switchCameraInternal);
  }

  public void setAudioEnabled(boolean enable) {
    // localAudioTrack is dereferenced without a check, so addLocalAudioTrack must have been queued
    // first.
    executor.execute(() -> localAudioTrack.setEnabled(enable));
  }

  /**
   * Without a capturer nothing changes, not even videoEnabled. Re-enabling restarts capture at the
   * same 1280x720, 30 fps.
   */
  public void setVideoEnabled(boolean enable) {
    executor.execute(() -> {
      if (videoCapturer != null) {
        videoEnabled = enable;
        if (enable) videoCapturer.startCapture(1280, 720, 30);
        else try {
          videoCapturer.stopCapture();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        if (localVideoTrack != null) localVideoTrack.setEnabled(enable);
      }
    });
  }

  public void createOffer() {
    createOfferInternal2(false);
  }

  /**
   * Clears both descriptions before creating the offer. When onSetSuccess fires for the local
   * offer it sees no remote description and sends the offer to the listener. Clearing
   * remoteDescription also lets setRemoteDescription accept the incoming answer.
   */
  private void createOfferInternal2(boolean restart) {
    executor.execute(() -> {
      Log.d(TAG, "createOfferInternal("+restart+") called");
      if (peerConnection != null) {
        offering = true;
        localDescription = null;
        remoteDescription = null;
        peerConnection.createOffer(sdpObserver, restart ? restartConstraints : offerConstraints);
      }
    });
  }

  /**
   * Keeps remoteDescription because an answer follows a remote offer that is already set.
   * localDescription is cleared so onSetSuccess waits for the new local answer before sending
   * anything.
   */
  private void createAnswerInternal2(boolean restart) {
    executor.execute(() -> {
      Log.d(TAG, "createAnswerInternal("+restart+") called");
      if (peerConnection != null) {
        Log.e("peer_test", "createAnswer");
        offering = false;
        localDescription = null;
        peerConnection.createAnswer(sdpObserver, restart ? restartConstraints : offerConstraints);
      }
    });
  }

  public void createAnswer() {
    // Posts a task that posts another task. The answer is still created after all work queued
    // before this call.
    executor.execute(()-> createAnswerInternal2(false));
  }

  /**
   * Accepts only the first remote description until it is cleared, either by a new offer or by an
   * ICE DISCONNECTED state. Later descriptions are ignored. The optional codec rewrite runs before
   * the description is applied.
   */
  public void setRemoteDescription(SessionDescription sdp) {
    executor.execute(() -> {
      Log.e("peer_test","setRemoteDescription (remoteDescr == null) = "+(remoteDescription == null));
      if (remoteDescription == null) {
        String sdpDescription = sdp.description;
        if (preferredAudioCodec != null) {
          sdpDescription = preferCodec(sdpDescription, preferredAudioCodec);
        }
        remoteDescription = new SessionDescription(sdp.type, sdpDescription);
        if (peerConnection != null) peerConnection.setRemoteDescription(sdpObserver, remoteDescription);
      }
    });
  }

  /**
   * Candidates that arrive before the remote description are held in pendingIceCandidates, and
   * onSetSuccess applies them later. Candidates received with no peer connection are dropped.
   */
  public void addIceCandidate(IceCandidate candidate) {
    executor.execute(() -> {
      Log.e("peer_test", "addIceCandidate");
      if (peerConnection != null) {
        if (peerConnection.getRemoteDescription() == null) pendingIceCandidates.add(candidate);
        else peerConnection.addIceCandidate(candidate);
      }
    });
  }

  /**
   * Like most methods, these run on the executor.
   */
  public void muteLocalTracks() {
    executor.execute(() -> {
   if (localAudioTrack != null) localAudioTrack.setEnabled(false);
    if (localVideoTrack != null) localVideoTrack.setEnabled(false);
    });
  }

  public void unmuteLocalTracks() {
    executor.execute(() -> {
    if (localAudioTrack != null) localAudioTrack.setEnabled(true);
    if (localVideoTrack != null) localVideoTrack.setEnabled(true);
    });
  }

  /**
   * Reads the field on the caller's thread, so it reflects only the tasks that have already run.
   */
  public boolean hasPeerConnection() {
    return peerConnection != null;
  }

  /**
   * The singleton is cleared at once, so getInstance can build a new manager while this one's
   * queued work drains. Disposal runs after all earlier tasks, with the connection first and the
   * factory last. An interrupt during stopCapture is wrapped so that it jumps to the catch,
   * skipping the remaining disposals. The finally block still nulls the connection and factory and
   * shuts the executor down, so later posts are discarded.
   */
  public void close() {
    synchronized (PeerConnectionManager.class) {
      if (instance == this) instance = null;
    }
    executor.execute(() -> {
      try {
        Log.e("peer_test","closePeerConnection()");
        if (peerConnection != null) {
          peerConnection.dispose();
          peerConnection = null;
        }
        if (audioSource != null) {
          audioSource.dispose();
          audioSource = null;
        }
        if (videoCapturer != null) {
          try {
            videoCapturer.stopCapture();
          } catch (InterruptedException interruptedException) {
            throw new Exception(interruptedException);
          }
          videoCapturer.dispose();
          videoCapturer = null;
        }
        if (videoSource != null) {
          videoSource.dispose();
          videoSource = null;
        }
        if (factory != null) {
          factory.dispose();
          factory = null;
        }
      } catch(Exception e) {
        e.printStackTrace();
      } finally {
        peerConnection = null;
        factory = null;
        synchronized (PeerConnectionManager.class) {
          if (instance == this) instance = null;
        }
        executor.shutdown();
      }
    });
  }


  /**
   * Always returns false.
   */
  public boolean isCodecPreferred() {
    return false;
  }
  /**
   * Moves the given codec's payload type to the front of the first m=audio line's format list. The
   * scan stops once both that line and a matching a=rtpmap have been seen. If either is missing,
   * the input is returned unchanged. Example with codec "opus/48000/2": "m=audio 9
   * UDP/TLS/RTP/SAVPF 103 111 0" plus "a=rtpmap:111 opus/48000/2" becomes "m=audio 9
   * UDP/TLS/RTP/SAVPF 111 103 0". The rebuilt text ends every line, including the last, with CRLF.
   */
  private static String preferCodec(String sdpDescription, String codec) {
    final String[] lines = sdpDescription.split("\r\n");
    int mLineIndex = -1;
    String codecRtpMap = null;
    // a=rtpmap:<payload type> <encoding name>/<clock rate>
    // [/<encoding parameters>]
    final String regex = "^a=rtpmap:(\\d+) " + codec + "[\r]?$";
    final Pattern codecPattern = Pattern.compile(regex);
    for (int i = 0; i < lines.length && (mLineIndex == -1 || codecRtpMap == null); i++) {
      if (lines[i].startsWith("m=audio ")) mLineIndex = i;
      else {
        final Matcher codecMatcher = codecPattern.matcher(lines[i]);
        if (codecMatcher.matches()) codecRtpMap = codecMatcher.group(1);
      }
    }
    if (mLineIndex == -1) return sdpDescription;
    if (codecRtpMap == null) return sdpDescription;
    final String[] origLineParts = lines[mLineIndex].split(" ");
    final StringBuilder newMLine = new StringBuilder();
    newMLine.append(origLineParts[0]).append(" ");
    newMLine.append(origLineParts[1]).append(" ");
    newMLine.append(origLineParts[2]).append(" ");
    newMLine.append(codecRtpMap);
    for (int i = 3; i < origLineParts.length; i++) {
      // if this is the RTP map for the desired codec, then skip it.
      if (!origLineParts[i].equals(codecRtpMap)) newMLine.append(" ").append(origLineParts[i]);
    }
    lines[mLineIndex] = newMLine.toString();
    StringBuilder prefCodecSDP = new StringBuilder();
    for (final String line : lines) prefCodecSDP.append(line).append("\r\n");
    return prefCodecSDP.toString();
  }

  /**
   * Both setters write the same eventHandler field.
   */
  public void setEventHandler(AudioDeviceManager eventHandler_) { eventHandler = eventHandler_; }
  public void setAudioManager(AudioDeviceManager audioManager) { eventHandler = audioManager; }
  public AudioDeviceManager getEventHandler() {return eventHandler; }

  private AudioDeviceManager eventHandler;
  private static final String preferredAudioCodec = null;
  private final PeerConnection.Observer peerConnectionObserver;
  private final SdpObserver sdpObserver;
  private PeerConnectionFactory factory;
  private PeerConnection peerConnection;
  private List<PeerConnection.IceServer> iceServers;
  private boolean offering;
  private MediaStream localStream;
  private MediaStream remoteStream;
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private MediaConstraints offerConstraints;
  private MediaConstraints restartConstraints;
  private int cameraCount;
  private AudioSource audioSource;
  private AudioTrack localAudioTrack;
  private AudioTrack remoteAudioTrack;
  private VideoSource videoSource;
  private VideoTrack localVideoTrack;
  private VideoTrack remoteVideoTrack;
  private VideoCapturerAndroid videoCapturer;
  private boolean videoEnabled;
  private PeerEvents listener;
  /**
   * Remote candidates held until the remote description is set. They are applied by
   * addPendingIceCandidates.
   */
  private List<IceCandidate> pendingIceCandidates;
  private VideoRenderer localRenderer;
  private VideoRenderer remoteRenderer;
  private VideoRenderer.Callbacks localCallbacks;
  private VideoRenderer.Callbacks remoteCallbacks;
  {
    // The instance initializer runs before the constructor body. Both observers therefore exist
    // before any executor task hands them to WebRTC.
    cameraCount = 0;
    videoEnabled = false;
    peerConnectionObserver = new PeerConnection.Observer() {
      @Override
      public void onSignalingChange(PeerConnection.SignalingState arg0) {
        Log.d(TAG, "PeerConnection.Observer onSignalingChange arg0 = " + arg0.toString());
      }
      @Override
      public void onRenegotiationNeeded() {
        Log.d(TAG, "PeerConnection.Observer onRenegotiationNeeded");
      }
      @Override
      public void onRemoveStream(MediaStream arg0) {
        Log.d(TAG, "PeerConnection.Observer onRemoveStream");
      }
      @Override
      public void onIceGatheringChange(PeerConnection.IceGatheringState arg0) {
        Log.d(TAG, "PeerConnection.Observer onIceGatheringChange state = " + arg0.toString());
      }

      @Override
      public void onIceConnectionChange(PeerConnection.IceConnectionState arg0) {
        Log.e("peer_test", "PeerConnection.Observer onIceConnectionChange arg0 = " + arg0.toString());
        // WebRTC calls this on its own thread, so the work hops onto the executor before touching
        // fields. DISCONNECTED also clears remoteDescription so a later remote description is
        // accepted. States other than the four handled ones are only logged.
        executor.execute(() -> {
          if (listener != null) {
            switch (arg0) {
              case CLOSED:
                listener.onIceConnectionClosed("closed");
                break;
              case DISCONNECTED:
                remoteDescription = null;
                listener.onIceConnectionClosed("disconnected");
                break;
              case CONNECTED:
                listener.onIceConnectionOpen();
                break;
              case FAILED:
                listener.onIceConnectionFailed();
                break;
            }
          }
        });
      }

      @Override
      public void onIceConnectionReceivingChange(boolean arg0) {
        Log.d(TAG, "PeerConnection.Observer onIceConnectionReceivingChange("+arg0+")");
      }

      @Override
      public void onIceCandidate(IceCandidate iceCandidate) {
        Log.d(TAG, "PeerConnection.Observer onIceCandidate");
        // Local candidates go to the listener from the executor thread for signalling to the peer.
        executor.execute(()-> { if (listener != null) listener.onIceCandidate(iceCandidate); } );
      }

      @Override
      public void onIceCandidatesRemoved(IceCandidate[] arg0) {
        Log.d(TAG, "PeerConnection.Observer onIceCandidatesRemoved");
      }

      @Override
      public void onDataChannel(DataChannel arg0) {
        Log.d(TAG, "PeerConnection.Observer onDataChannel");
      }

      @Override
      public void onAddStream(MediaStream stream) {
        Log.d(TAG, "PeerConnection.Observer onAddStream");
        // A track is taken only when the stream has exactly one of that kind. If remote callbacks
        // are stored, setRemoteRenderer queues a task that also calls onRemoteVideo. The listener
        // can therefore hear onRemoteVideo twice for one stream.
        executor.execute(() -> {
          remoteStream = stream;
          if (stream.audioTracks.size() == 1) {
            remoteAudioTrack = remoteStream.audioTracks.getFirst();
            remoteAudioTrack.setEnabled(true);
            if (listener != null) listener.onRemoteAudioState(true);
          }
          if (stream.videoTracks.size() == 1) {
            remoteVideoTrack = remoteStream.videoTracks.getFirst();
            if (remoteCallbacks != null) setRemoteRenderer(remoteCallbacks);
            remoteVideoTrack.setEnabled(true);
            if (listener != null) listener.onRemoteVideo();
          }
        });
      }
    };
    sdpObserver = new SdpObserver() {
      @Override
      public void onSetSuccess() {
        Log.d(TAG, "SdpObserver onSetSuccess");
        // The same callback covers both setLocalDescription and setRemoteDescription, and the
        // flags tell them apart. Offerer: local offer set with no remote description yet sends the
        // offer; after the remote answer is set, buffered candidates are applied. Answerer: remote
        // offer set with localDescription still null does nothing; after the local answer is set,
        // the answer is sent and candidates are applied.
        executor.execute(() -> {
          if (offering) {
            if (peerConnection == null) return;
            if (remoteDescription == null) { if (listener != null) listener.onSessionDescription(peerConnection.getLocalDescription()); } //offering, all fine
            else addPendingIceCandidates(); //answering, all fine
          } else {
            if (localDescription != null && hasPeerConnection()) {
              if (listener != null) listener.onSessionDescription(peerConnection.getLocalDescription());
              addPendingIceCandidates();
            }
          }
        });
      }
      @Override
      public void onSetFailure(String arg0) {
        Log.d(TAG, "SdpObserver onSetFailure arg0 = " + arg0);
      }
      @Override
      public void onCreateSuccess(SessionDescription localSdp) {
        Log.d(TAG, "SdpObserver onCreateSuccess");
        // Stores the created offer or answer, optionally rewritten for codec preference, and
        // applies it as the local description. Success comes back through onSetSuccess.
        executor.execute(() -> {
          String sdpDescription = localSdp.description;
          if (preferredAudioCodec != null) sdpDescription = preferCodec(sdpDescription, preferredAudioCodec);
          SessionDescription sessionDescription = new SessionDescription(localSdp.type, sdpDescription);
          localDescription = sessionDescription;
          if (peerConnection != null) peerConnection.setLocalDescription(sdpObserver, localDescription);
        });
      }
      @Override
      public void onCreateFailure(String arg0) {
        Log.d(TAG, "SdpObserver onCreateFailure arg0 = " + arg0);
      }
    };

  }
}
