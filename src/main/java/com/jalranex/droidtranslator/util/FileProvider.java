package com.jalranex.droidtranslator.util;

/**
 * Support library FileProvider declared under the app's own package.
 */
public class FileProvider extends android.support.v4.content.FileProvider {
}
