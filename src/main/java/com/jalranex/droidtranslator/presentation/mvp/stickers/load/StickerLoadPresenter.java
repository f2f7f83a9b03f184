/*
 * Loads the sticker models of one sticker box for a StickerView. The remote flag, fixed at
 * construction, decides which loader loadStickers runs. The remote loader builds the models on the
 * computation scheduler and delivers them on the Android main thread through StickerListConsumer.
 * It registers the subscription with addDisposable.
 */
package com.jalranex.droidtranslator.presentation.mvp.stickers.load;

import com.jalranex.droidtranslator.model.StickerModel;
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter2;
import com.jalranex.droidtranslator.presentation.mvp.stickers.view.StickerView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class StickerLoadPresenter extends BasePresenter2 implements StickerLoader {

    private final StickerView view;

    private final String boxName;
    private final boolean remote;

    public StickerLoadPresenter(StickerView view,
                                String boxName, boolean remote) {
        this.view = view;
        this.boxName = boxName;
        this.remote = remote;
    }

    @Override
    public void loadStickers() {

        if (remote)
            loadRemoteStickers();
        else
            loadLocalStickers();
    }

    private void loadRemoteStickers() {

        // builds the sticker models of the box off the main thread
        Observable<List<StickerModel>> observable = Observable.
                fromCallable((Callable<List<StickerModel>>) () -> {
                    List<StickerModel> list = new ArrayList<>();
                    // The box "drotr_man" gets 32 stickers and every other box gets 50. boxName
                    // must be non-null, since equals is called on it.
                    final int count = boxName.equals("drotr_man") ? 32 : 50;
                    // Ids run from 1 to count inclusive, so "drotr_man" yields ids 1 through 32,
                    // all with the same author and box name.
                    for (int i = 1; i <= count; i++) {
                        StickerModel model = new StickerModel();
                        model.setId(i);
                        model.setAuthor("drotr");
                        model.setBoxName(boxName);
                        list.add(model);
                    }
                    return list;
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());

        // Errors are only printed, and the view is not told of them.
        addDisposable(observable.subscribe(StickerListConsumer.create(view),
                (Consumer<Throwable>) Throwable::printStackTrace));
    }

    private void loadLocalStickers() {}

    @Override
    public void run2() {
        super.run2();
    }
}
