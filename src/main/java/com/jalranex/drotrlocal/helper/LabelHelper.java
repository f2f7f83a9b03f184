/*
 * Builds user-facing strings from Android string resources and loads flag images from bundled
 * assets with Picasso. A userRole of 1 selects the owner wording or adds the participant's
 * language name in brackets; any other value gets the guest wording.
 */
package com.jalranex.drotrlocal.helper;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.jalranex.drotrlocal.R;
import com.jalranex.drotrlocal.logging.LanguageCatalog;
import com.jalranex.drotrlocal.model.Participant;

import java.util.Locale;

/**
 * Provides ways to get texts as labels and headers for different components.
 */

public class LabelHelper {


    /**
     * The device name picks the message: null uses audio_output_disconnected, "EXTRA_BT" uses
     * bt_disconnected, and any other name uses headset_disconnected, each filled with the owner or
     * guest label.
     */
    public static String getDisconnectedMessage(Context context, String defaultDeviceName, int userRole) {
        String resultMessage;

        if (defaultDeviceName == null) {
            resultMessage = context.getString(R.string.audio_output_disconnected,
                    userRole == 1 ? context.getString(R.string.user_owner) : context.getString(R.string.user_guest));
        } else if (defaultDeviceName.equals("EXTRA_BT")) {
            resultMessage = context.getString(R.string.bt_disconnected,
                    userRole == 1 ? context.getString(R.string.user_owner) : context.getString(R.string.user_guest));
        } else {
            resultMessage = context.getString(R.string.headset_disconnected,
                    userRole == 1 ? context.getString(R.string.user_owner) : context.getString(R.string.user_guest));

        }

        return resultMessage;
    }

    public static String getParticipantLabel(Participant participant, int userRole, Context context) {

        if (participant == null) {
            return "";
        }

        return (userRole == 1)
                ? participant.getName() + " " + context.getString(R.string.userNameWithBrackets, LanguageCatalog.getLanguageName(participant.getLanguage()))
                : participant.getName();
    }

    /**
     * Produces the same text as getParticipantLabel.
     */
    public static String getParticipantName(Participant participant, int userRole, Context context) {

        if (participant == null) {
            return "";
        }

        return (userRole == 1)
                ? participant.getName() + " " + context.getString(R.string.userNameWithBrackets, LanguageCatalog.getLanguageName(participant.getLanguage()))
                : participant.getName();
    }


    /**
     * Passes the locale's language code, so a German locale loads the flag named de.
     */
    public static void setFlag(Context ctx, Locale locale, ImageView imageView) {
        loadFlag(ctx, locale.getLanguage(), imageView);
    }


    /**
     * The code is lowercased to form the asset path, so "EN" loads flags/en.png; Picasso loads it
     * into the view asynchronously.
     */
    public static void loadFlag(Context context, String countryCode, ImageView imageView) {
        String url = String.format("file:///android_asset/flags/%s.png", countryCode.toLowerCase());

        Picasso.get()
                .load(url)
                .into(imageView);
    }
}
