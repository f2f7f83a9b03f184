/*
 * Streams audio captured by WebRtcAudioRecord to the Cloud Speech streaming API and hands the best
 * transcript to a TextCallback. The ChatView callbacks serve as its controls. showUser sets the
 * user whose language is used, scrollToBottom opens the gRPC channel and stream client, and
 * hideProgress registers the audio listener. setTyping switches forwarding on and off,
 * showSuggestions sets the text receiver, and showProgress shuts the client down. Each audio block
 * is turned into little-endian 16-bit bytes and sent with the user's language code, and responses
 * return through responseObserver.
 */
package com.jalranex.droidtranslator.util.audio;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.google.cloud.speech.v1.StreamingRecognizeResponse;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.callbacks.ChatView;
import com.jalranex.droidtranslator.callbacks.TextCallback;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.model.dicts.LanguagesDictionary;
import com.jalranex.droidtranslator.services.SpeechSynthesizerService;
import com.jalranex.droidtranslator.util.SpeechStreamClient;
import com.jalranex.droidtranslator.xmpp.ConfigurationHelper;

import io.grpc.ManagedChannel;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import org.webrtc.voiceengine.WebRtcAudioRecord;

public class SpeechRecognizer implements ChatView{
    private final Context context;
    private TextCallback listener;
    private User user;
    private boolean listening = false;
    private SpeechStreamClient client = null;

    /**
     * Receives each block of recorded 16-bit samples; when listening is off, the block is dropped.
     */
    private final WebRtcAudioRecord.AudioListener audioListener = new WebRtcAudioRecord.AudioListener() {
        @Override
        public void onData(short[] data) {
            if (listening){
                // Prefers the dictionary's extended two-character code and falls back to the
                // user's raw language string when the dictionary has no entry.
                String code = languagesDictionary.getLanguagesExtendedTwoCharCode(user.getLanguage());
                if(code == null){
                    code = user.getLanguage();
                }
                // Each sample becomes two bytes, low byte first; for example, 160 samples give a
                // 320-byte array.
                ByteBuffer buff = ByteBuffer.allocate(data.length * 2).order(ByteOrder.LITTLE_ENDIAN);
                ShortBuffer sBuff = buff.asShortBuffer();
                sBuff.put(data);
                byte[] byteArray = buff.array();
                try {
                    if(client == null){
                        clearInput();
                    }
                    // Send failures are printed and that block of audio is lost; the next block is
                    // tried anew.
                    client.sendAudio(byteArray, byteArray.length, code);
                } catch (IOException | NullPointerException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    private LanguagesDictionary languagesDictionary;

    private StreamObserver<StreamingRecognizeResponse> responseObserver = new StreamObserver<StreamingRecognizeResponse>() {
        @Override
        public void onNext(StreamingRecognizeResponse value) {
            handleResponse(value);
        }

        // Only the first alternative of the first result is read; a missing or empty transcript is
        // not forwarded.
        public void handleResponse(StreamingRecognizeResponse response) {
            String best = null;
            if(response.getResultsCount() > 0){
                best = response.getResults(0).getAlternatives(0).getTranscript();
            }
            if(listener != null){
                if(best != null && !"".equals(best)){
                    listener.onText(best);
                }
            }

            // At the end of a single utterance the stream is finished; audio that arrives
            // afterwards goes to whatever the client does next.
            if(response.getSpeechEventType() ==  StreamingRecognizeResponse.SpeechEventType.END_OF_SINGLE_UTTERANCE){
                client.finishStream();
            }
        }

        @Override
        public void onError(Throwable t) {
            // The stream is finished before the cause is examined. A throwable that is not a
            // StatusRuntimeException fails the cast and is ignored.
            client.finishStream();
            try {
                // The wrong-device-time dialog is shown only for an UNAUTHENTICATED status whose
                // cause text mentions IOException.
                if(((StatusRuntimeException) t).getStatus().getCode().toString().contains("UNAUTHENTICATED") && t.getCause() != null && t.getCause().toString().contains("IOException")){
                    showWrongDeviceTimeDialog();
                }
            } catch (ClassCastException e){

            }
        }

        @Override
        public void onCompleted() {

        }
    };

    public SpeechRecognizer(Context context) {
        this.context = context;
        languagesDictionary = LanguagesDictionary.getInstance(context);
    }

    @Override
    public void showUser(User user) {
        this.user = user;
    }

    @Override
    public void setTyping(boolean isTyping) {
        listening = isTyping;
    }

    @Override
    public void scrollToBottom() {
        try {
            // Host and port default to speech.googleapis.com:443, or to the configured backend
            // host with its HTTP port plus 2. Credentials are read from the credentials.json
            // asset, and audio is declared at 16000 Hz. If opening fails, client keeps its
            // previous value.
            ManagedChannel channel = SpeechStreamClient.createChannel(ConfigurationHelper.backendHost("speech.googleapis.com"), ConfigurationHelper.backendPort(443, 2), context.getAssets().open("credentials.json"));
            client = new SpeechStreamClient(channel, 16000, responseObserver);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showSuggestions(TextCallback listener) {
        this.listener = listener;
    }

    /**
     * The dialog is built on the UI thread; context must be an Activity for it to appear.
     */
    private void showWrongDeviceTimeDialog() {
        if (context == null) {
            return;
        }
        try {
            ((Activity) context).runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder
                        .setMessage(R.string.wrong_device_time)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .setNegativeButton(R.string.go_to_settings, (dialog, which) -> {
                            dialog.dismiss();
                            // Opens the system date and time settings screen.
                            context.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // The buttons are recoloured after show() because AlertDialog creates them only
                // then.
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.primary_dark));
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.primary_dark));
            });
        } catch (ClassCastException e) {
            // context is not an Activity, the dialog cannot be shown
        }
    }


    @Override
    public void clearInput() {
        // Unlike onData, there is no fallback here when the dictionary has no extended code.
        String code = languagesDictionary.getLanguagesExtendedTwoCharCode(user.getLanguage());
        context.startService(SpeechSynthesizerService.createLanguageIntent(context, code));
    }

    @Override
    public void showProgress() {
        // Only the client's shutdown is attempted; the field keeps its reference.
        if(client != null){
            try {
                client.shutdown();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void hideProgress() {
        WebRtcAudioRecord.addListener(audioListener);
    }

    @Override
    public void showError() {
        // Both this method and notifyChanged send an activation intent to the synthesizer service;
        // this one passes true and notifyChanged passes false.
        context.startService(SpeechSynthesizerService.createActivationIntent(context, true));
    }


    @Override
    public void notifyChanged() {
        context.startService(SpeechSynthesizerService.createActivationIntent(context, false));
    }
}
