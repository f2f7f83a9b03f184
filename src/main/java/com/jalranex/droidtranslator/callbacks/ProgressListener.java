/*
 * Single callback reporting progress as both a double and an int percent.
 */
package com.jalranex.droidtranslator.callbacks;

public interface ProgressListener {
    void onProgress(double progress, int percent);
}
