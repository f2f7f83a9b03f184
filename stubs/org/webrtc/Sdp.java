// Stand-in for WebRTC (org.webrtc, a private late-2016 libjingle build; not served): plain stand-in.
package org.webrtc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Writes and reads the SDP text of the stand-in (Plan B style, one audio and one video section
 * with mids "audio" and "video", BUNDLE, rtcp-mux, DTLS-SRTP), and derives its identifiers from
 * SHA-256 of their inputs, so equal inputs give equal text.
 */
final class Sdp {
    static final String[] AUDIO_CODECS = {"111 opus/48000/2", "103 ISAC/16000", "9 G722/8000", "0 PCMU/8000", "8 PCMA/8000"};
    static final String[] VIDEO_CODECS = {"100 VP8/90000", "101 VP9/90000", "107 H264/90000"};
    private static final String ICE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /** One m= section. */
    static final class Section {
        String kind;
        String mid;
        int port = 9;
        String direction;
        /** payload type -> codec, in preference order */
        final Map<String, String> codecs = new LinkedHashMap<>();
        String ufrag;
        String pwd;
        /** {stream label, track id} for each sent track */
        final List<String[]> msids = new ArrayList<>();

        boolean sends() {
            return "sendrecv".equals(direction) || "sendonly".equals(direction);
        }

        boolean receives() {
            return "sendrecv".equals(direction) || "recvonly".equals(direction);
        }
    }

    /** A parsed description: its sections in order. */
    static final class Parsed {
        final List<Section> sections = new ArrayList<>();

        Section find(String mid, int index) {
            if (mid != null) {
                for (Section section : sections) if (mid.equals(section.mid)) return section;
            }
            return index >= 0 && index < sections.size() ? sections.get(index) : null;
        }

        String ufrag() {
            return sections.isEmpty() ? null : sections.get(0).ufrag;
        }
    }

    private Sdp() {
    }

    static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** length ICE characters derived from text. */
    static String iceChars(String text, int length) {
        byte[] hash = sha256(text);
        StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) out.append(ICE_CHARS.charAt(hash[i % hash.length] & 63));
        return out.toString();
    }

    /** A non-negative number below 2^31 derived from text. */
    static long number(String text) {
        byte[] hash = sha256(text);
        return ((hash[0] & 0x7fL) << 24) | ((hash[1] & 0xffL) << 16) | ((hash[2] & 0xffL) << 8) | (hash[3] & 0xffL);
    }

    /** "AB:CD:..." over the 32 bytes of SHA-256(text). */
    static String fingerprint(String text) {
        StringBuilder out = new StringBuilder();
        for (byte b : sha256(text)) {
            if (out.length() > 0) out.append(':');
            out.append(String.format(Locale.US, "%02X", b & 0xff));
        }
        return out.toString();
    }

    static String write(long sessionId, long sessionVersion, String fingerprint, String setup, String cname,
                        List<Section> sections) {
        StringBuilder sdp = new StringBuilder();
        line(sdp, "v=0");
        line(sdp, "o=- " + sessionId + " " + sessionVersion + " IN IP4 127.0.0.1");
        line(sdp, "s=-");
        line(sdp, "t=0 0");
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        List<String> labels = new ArrayList<>();
        for (Section section : sections) {
            bundle.append(' ').append(section.mid);
            for (String[] msid : section.msids) if (!labels.contains(msid[0])) labels.add(msid[0]);
        }
        line(sdp, bundle.toString());
        line(sdp, "a=msid-semantic: WMS" + (labels.isEmpty() ? "" : " " + String.join(" ", labels)));
        for (Section section : sections) {
            StringBuilder m = new StringBuilder("m=" + section.kind + " " + section.port + " UDP/TLS/RTP/SAVPF");
            for (String pt : section.codecs.keySet()) m.append(' ').append(pt);
            line(sdp, m.toString());
            line(sdp, "c=IN IP4 0.0.0.0");
            line(sdp, "a=rtcp:9 IN IP4 0.0.0.0");
            line(sdp, "a=ice-ufrag:" + section.ufrag);
            line(sdp, "a=ice-pwd:" + section.pwd);
            line(sdp, "a=fingerprint:sha-256 " + fingerprint);
            line(sdp, "a=setup:" + setup);
            line(sdp, "a=mid:" + section.mid);
            line(sdp, "a=" + section.direction);
            line(sdp, "a=rtcp-mux");
            for (Map.Entry<String, String> codec : section.codecs.entrySet()) {
                line(sdp, "a=rtpmap:" + codec.getKey() + " " + codec.getValue());
            }
            for (String[] msid : section.msids) {
                long ssrc = number("ssrc|" + msid[0] + "|" + msid[1]) + 1;
                line(sdp, "a=ssrc:" + ssrc + " cname:" + cname);
                line(sdp, "a=ssrc:" + ssrc + " msid:" + msid[0] + " " + msid[1]);
                line(sdp, "a=ssrc:" + ssrc + " mslabel:" + msid[0]);
                line(sdp, "a=ssrc:" + ssrc + " label:" + msid[1]);
            }
        }
        return sdp.toString();
    }

    private static void line(StringBuilder sdp, String line) {
        sdp.append(line).append("\r\n");
    }

    /** Reads the sections of an SDP text; IllegalArgumentException when it is not one. */
    static Parsed parse(String text) {
        // Far more lenient than the library's parser: lines other than m=, ice-ufrag, ice-pwd,
        // mid, direction, rtpmap and ssrc msid are skipped unchecked, and a malformed rtpmap or
        // ssrc line is silently dropped, where the library rejects the whole description with an
        // error.
        if (text == null || !text.startsWith("v=0")) throw new IllegalArgumentException("Expect line: v=");
        Parsed parsed = new Parsed();
        String sessionUfrag = null;
        String sessionPwd = null;
        Section current = null;
        for (String raw : text.split("\n")) {
            String line = raw.endsWith("\r") ? raw.substring(0, raw.length() - 1) : raw;
            if (line.startsWith("m=")) {
                String[] parts = line.substring(2).split(" ");
                if (parts.length < 3) throw new IllegalArgumentException("Invalid m= line: " + line);
                current = new Section();
                current.kind = parts[0];
                current.port = Integer.parseInt(parts[1]);
                current.mid = Integer.toString(parsed.sections.size());
                current.direction = "sendrecv";
                current.ufrag = sessionUfrag;
                current.pwd = sessionPwd;
                for (int i = 3; i < parts.length; i++) current.codecs.put(parts[i], "");
                parsed.sections.add(current);
            } else if (line.startsWith("a=ice-ufrag:")) {
                if (current == null) sessionUfrag = line.substring(12); else current.ufrag = line.substring(12);
            } else if (line.startsWith("a=ice-pwd:")) {
                if (current == null) sessionPwd = line.substring(10); else current.pwd = line.substring(10);
            } else if (current == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                current.mid = line.substring(6);
            } else if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly")
                    || line.equals("a=inactive")) {
                current.direction = line.substring(2);
            } else if (line.startsWith("a=rtpmap:")) {
                int space = line.indexOf(' ');
                if (space > 9) current.codecs.put(line.substring(9, space), line.substring(space + 1));
            } else if (line.startsWith("a=ssrc:") && line.contains(" msid:")) {
                String[] msid = line.substring(line.indexOf(" msid:") + 6).split(" ");
                if (msid.length == 2) {
                    boolean known = false;
                    for (String[] seen : current.msids) known |= seen[0].equals(msid[0]) && seen[1].equals(msid[1]);
                    if (!known) current.msids.add(msid);
                }
            }
        }
        if (parsed.sections.isEmpty()) throw new IllegalArgumentException("No media section");
        for (Section section : parsed.sections) {
            if (section.ufrag == null || section.pwd == null) {
                throw new IllegalArgumentException("Missing ICE credentials in section " + section.mid);
            }
        }
        return parsed;
    }

    /** The candidate line without "a=", or null when it is not a candidate. */
    static String[] candidateTokens(String sdp) {
        // Checks only the candidate: prefix, at least eight tokens and typ as the seventh; the
        // library's candidate parser also validates the component, protocol, priority, address and
        // port.
        if (sdp == null) return null;
        String line = sdp.startsWith("a=") ? sdp.substring(2) : sdp;
        if (!line.startsWith("candidate:")) return null;
        String[] tokens = line.trim().split(" ");
        if (tokens.length < 8 || !"typ".equals(tokens[6])) return null;
        return tokens;
    }

    static String tokenAfter(String[] tokens, String key) {
        for (int i = 0; i + 1 < tokens.length; i++) if (tokens[i].equals(key)) return tokens[i + 1];
        return null;
    }
}
