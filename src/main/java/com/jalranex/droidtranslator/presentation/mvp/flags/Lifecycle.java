package com.jalranex.droidtranslator.presentation.mvp.flags;

/**
 * The call subtitles' hooks: start loading the transcript, and load it again.
 */
public interface Lifecycle {

    void loadSubtitles();

    void reloadSubtitles();

}
