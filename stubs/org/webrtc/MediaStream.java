// Stand-in for WebRTC (org.webrtc, a private late-2016 libjingle build; not served): plain stand-in.
package org.webrtc;

import java.util.LinkedList;

/** A labelled group of audio and video tracks. */
public class MediaStream {
    public final LinkedList<AudioTrack> audioTracks = new LinkedList<>();
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<>();
    private final String label;

    MediaStream(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public boolean addTrack(AudioTrack track) {
        if (audioTracks.contains(track)) return false;
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        if (videoTracks.contains(track)) return false;
        return videoTracks.add(track);
    }

    public void dispose() {
        for (AudioTrack track : audioTracks) track.dispose();
        for (VideoTrack track : videoTracks) track.dispose();
        audioTracks.clear();
        videoTracks.clear();
    }

    @Override
    public String toString() {
        return "[" + label + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
    }
}
