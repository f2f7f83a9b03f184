package com.jalranex.droidtranslator.util.audio;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.c;

import com.google.a.a.a.x;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.callbacks.ChatView;
import com.jalranex.droidtranslator.callbacks.TextCallback;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.model.dicts.LanguagesDictionary;
import com.jalranex.droidtranslator.services.SpeechSynthesizerService;
import com.jalranex.droidtranslator.util.SpeechStreamClient;

import io.grpc.ManagedChannel;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import org.webrtc.voiceengine.WebRtcAudioRecord;

public class SpeechRecognizer implements ChatView{
    private final Context context;
    private TextCallback listener;
    private User user;
    private boolean listening = false;
    private SpeechStreamClient client = null;

    private final WebRtcAudioRecord.AudioListener audioListener = new WebRtcAudioRecord.AudioListener() {
        @Override
        public void onData(short[] data) {
            if (listening){
                String code = languagesDictionary.getLanguagesExtendedTwoCharCode(user.getLanguage());
                if(code == null){
                    code = user.getLanguage();
                }
                ByteBuffer buff = ByteBuffer.allocate(data.length * 2);
                ShortBuffer sBuff = buff.asShortBuffer();
                sBuff.put(data);
                byte[] byteArray = buff.array();
                try {
                    if(client == null){
                        clearInput();
                    }
                    client.sendAudio(byteArray, byteArray.length, code);
                } catch (IOException | NullPointerException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    private LanguagesDictionary languagesDictionary;

    private StreamObserver<x> responseObserver = new StreamObserver<x>() {
        @Override
        public void onNext(x value) {
            handleResponse(value);
        }

        public void handleResponse(x response) {
            String best = null;
            if(response.b() > 0){
                best = response.a(0).a(0).a();
            }
            if(listener != null){
                if(best != null && !"".equals(best)){
                    listener.onText(best);
                }
            }

            if(response.d() ==  x.b_2.END_OF_SINGLE_UTTERANCE){
                client.finishStream();
            }
        }

        @Override
        public void onError(Throwable t) {
            client.finishStream();
            try {
                if(((StatusRuntimeException) t).getStatus().getCode().toString().contains("UNAUTHENTICATED") && t.getCause().toString().contains("IOException")){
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
            ManagedChannel channel = SpeechStreamClient.createChannel("speech.googleapis.com", 443, context.getAssets().open("credentials.json"));
            client = new SpeechStreamClient(channel, 16000, responseObserver);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showSuggestions(TextCallback listener) {
        this.listener = listener;
    }

    private void showWrongDeviceTimeDialog() {
        if (context == null) {
            return;
        }
        try {
            ((Activity) context).runOnUiThread(() -> {
                c.a_2 builder = new c.a_2(context);
                builder
                        .b(R.string.wrong_device_time)
                        .a(false)
                        .a(R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .b(R.string.go_to_settings, (dialog, which) -> {
                            dialog.dismiss();
                            context.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                        });
                c alertDialog = builder.b();
                alertDialog.show();
                alertDialog.a(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.primary_dark));
                alertDialog.a(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.primary_dark));
            });
        } catch (ClassCastException e) {
            // context is not an Activity, the dialog cannot be shown
        }
    }


    @Override
    public void clearInput() {
        String code = languagesDictionary.getLanguagesExtendedTwoCharCode(user.getLanguage());
        context.startService(SpeechSynthesizerService.createLanguageIntent(context, code));
    }

    @Override
    public void showProgress() {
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
        context.startService(SpeechSynthesizerService.createActivationIntent(context, true));
    }


    @Override
    public void notifyChanged() {
        context.startService(SpeechSynthesizerService.createActivationIntent(context, false));
    }
}
