package com.jalranex.droidtranslator.presentation.ui.adapters;

import android.content.ContentResolver;

/**
 * The scheme of local file URIs. Joined to an absolute path with ':' it gives "file:/path".
 */
public final class FileUriHelper {

    public static final String uriPrefix = ContentResolver.SCHEME_FILE;

    private FileUriHelper() {
    }
}
