// Stand-in for the AWS Android SDK (com.amazonaws:aws-android-sdk-*, not served): working replacement.
package com.amazonaws.mobile.config;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's AWS settings, read from the raw resource "awsconfiguration"
 * (src/main/res/raw/awsconfiguration.json). A section may hold its keys directly or under a
 * "Default" entry; optJsonObject returns the keys either way.
 */
public class AWSConfiguration {
    private final JSONObject json;

    public AWSConfiguration(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("awsconfiguration", "raw", context.getPackageName());
        if (id == 0) {
            throw new IllegalStateException("res/raw/awsconfiguration.json is missing");
        }
        try (InputStream in = resources.openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            json = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read res/raw/awsconfiguration.json", e);
        }
    }

    /** The named section, or null when the file has none. */
    public JSONObject optJsonObject(String key) {
        JSONObject section = json.optJSONObject(key);
        if (section != null && section.optJSONObject("Default") != null) {
            return section.optJSONObject("Default");
        }
        return section;
    }
}
