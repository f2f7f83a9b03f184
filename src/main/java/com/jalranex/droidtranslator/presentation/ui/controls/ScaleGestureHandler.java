/*
 * Turns pinch gestures into discrete zoom levels. A ScaleGestureDetector feeds the inner
 * ScaleListener, which multiplies a running zoom factor by each scale step and clamps it to
 * 1.5–5.9. Its whole-number part goes to notifyZoomLevel, which maps it to level 16, 18, 20, 22 or
 * 24 for the ZoomListener. The constructor seeds the factor from the current level through
 * zoomForLevel, the inverse mapping. handleTouch must be given each touch event and reports
 * whether a pinch is in progress.
 */
package com.jalranex.droidtranslator.presentation.ui.controls;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class ScaleGestureHandler {

    private ScaleGestureDetector detector;
    private ScaleGestureDetector.OnScaleGestureListener scaleListener;
    private ZoomListener zoomListener;

    /**
     * Overwritten in the constructor. It is shared with ScaleListener and kept across gestures, so
     * each pinch continues from where the last one ended.
     */
    private float zoomFactor = 1.5f;
    private boolean scaleActive;

    public ScaleGestureHandler(Context context, ZoomListener zoomListener, int currentZoomLevel) {
        this.zoomListener = zoomListener;

        this.zoomFactor = zoomForLevel(currentZoomLevel);

        scaleListener = new ScaleListener();
        detector = new ScaleGestureDetector(context, scaleListener);
    }

    public boolean handleTouch(MotionEvent event) {
        detector.onTouchEvent(event);
        Log.d("MAIN", "onTouchEvent: " + this.scaleActive);
        // True from the first onScale until onScaleEnd, so callers can skip their own handling of
        // touches that belong to a pinch.
        return this.scaleActive;
    }

    private void notifyZoomLevel(int zoomFactor) {
        int level;
        // The clamped factor truncates to 1 through 5; 1 falls to the default, giving level 16.
        switch (zoomFactor) {
            case 2: {
                level = 18;
                break;
            }
            case 3: {
                level = 20;
                break;
            }
            case 4: {
                level = 22;
                break;
            }
            case 5: {
                level = 24;
                break;
            }
            default: {
                level = 16;
                break;
            }
        }
        if (zoomListener != null) {
            zoomListener.onZoomLevelChanged(level);
        }
    }

    public boolean isScaling() {
        return this.scaleActive;
    }

    /**
     * Unknown levels fall back to 1.5, the same factor as level 16.
     */
    private float zoomForLevel(int zoomLevel) {
        switch (zoomLevel) {
            case 16: {
                return 1.5f;
            }
            case 18: {
                return 2f;
            }
            case 20: {
                return 3f;
            }
            case 22: {
                return 4f;
            }
            case 24: {
                return 5f;
            }
            default: {
                return 1.5f;
            }
        }
    }

    public interface ZoomListener {
        void onZoomLevelChanged(int zoomLevel);
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Starts at 0, which no truncated factor can equal, so the first onScale always notifies.
         */
        int currentLevel = 0;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            zoomFactor *= detector.getScaleFactor();
            Log.d("MAIN", "onScale: " + zoomFactor);
            // A factor of 2.0 with a scale step of 1.6 gives 3.2, which truncates to 3 and
            // notifies level 20. A step that pushes past 5.9 is held at 5.9, which is level 24.
            zoomFactor = Math.max(1.5f, Math.min(zoomFactor, 5.9f));
            int newLevel = (int)zoomFactor;

            if (currentLevel != newLevel) {
                currentLevel = newLevel;
                notifyZoomLevel(currentLevel);
            }

            scaleActive = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            scaleActive = false;
        }
    }
}
