/*
 * Turns edits of an EditText into an Observable: a TextWatcher added to the field pushes the full
 * current text into a PublishSubject on each change, and that subject is returned.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters.location;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class EditTextObservable {

    public static Observable<String> textChanges(EditText editText) {
        // A PublishSubject replays nothing, so text typed before anyone subscribes is lost; the
        // watcher is never removed and the stream never completes.
        PublishSubject<String> subject = PublishSubject.create();

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                subject.onNext(text.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return subject;
    }
}
