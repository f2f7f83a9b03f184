package com.jalranex.droidtranslator.presentation.ui.activities;

import android.content.Intent;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.jalranex.droidtranslator.R;

/**
 * Handles player initialization failures. Subclasses supply the player to re-initialize through
 * getPlayer.
 */
public abstract class YouTubeFailureRecoveryActivity extends YouTubeBaseActivity
        implements YouTubePlayer.OnInitializedListener {

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        // Request code 1 ties this dialog to the check in onActivityResult. Changing one requires
        // changing the other.
        if (errorReason.isUserRecoverableError()) {
            // если ошибку возможно исправить, то нужно попытаться исправить
            errorReason.getErrorDialog(this, 1).show();
        } else {
            // в противном случае, сообщим пользователю, что с плеером что-то не так
            String errorMessage = String.format(
                    getString(R.string.error_player), errorReason.toString());
            // The error text includes the name of the initialization result.
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result for code 1 re-initializes the player, whatever the result code.
        if (requestCode == 1) {
            // повторно инициализируем плеер после попытки исправить ошибку
            getPlayer().initialize("YOUR_YOUTUBE_API_KEY", this);
        }
    }

    // и в разных классах наследниках метод getPlayer возвращает определенный плеер
    protected abstract YouTubePlayer.Provider getPlayer();
}
