package com.jalranex.droidtranslator.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the video id in YouTube links: youtube.com/watch?v=ID, youtu.be/ID, youtube.com/embed/ID,
 * youtube.com/v/ID and youtube.com/shorts/ID.
 */
public class YoutubeIdParser {

    private static final YoutubeIdParser instance = new YoutubeIdParser();

    private static final Pattern ID_PATTERN = Pattern.compile(
            "(?:youtu\\.be/|youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|v/|shorts/))([A-Za-z0-9_-]{11})",
            Pattern.CASE_INSENSITIVE);

    public static YoutubeIdParser getInstance() {
        return instance;
    }

    /** The 11-character video id, or null when the URL holds none. */
    public String extractId(String url) {
        if (url == null) {
            return null;
        }
        Matcher matcher = ID_PATTERN.matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }
}
