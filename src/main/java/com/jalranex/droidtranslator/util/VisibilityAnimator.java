/*
 * Helpers for fading views in and out and for running endless rotation or pulse animations. A
 * static map links each view to the animator running on it, so a new fade can cancel the old one
 * and stopAnimation can find it. Putting a new animator for a view replaces the old entry. A
 * fade-out marks the view with visibility_anim_tag until it ends, and fadeVisibility counts a
 * tagged view as already hidden, so a show request during a fade-out reverses it.
 */
package com.jalranex.droidtranslator.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;

import com.jalranex.droidtranslator.R;

import java.util.HashMap;

public class VisibilityAnimator {

    /**
     * Fade entries leave the map when the fade ends. Rotation and pulse entries stay until
     * stopAnimation.
     */
    private static HashMap<View, ObjectAnimator> animators = new HashMap<View, ObjectAnimator>();

    public static void reset() {
    }

    private static class ShowListener extends AnimatorListenerAdapter {

        final View target;
        final int visibility;

        ShowListener(View target, int visibility) {
            this.target = target;
            this.visibility = visibility;
        }

        /**
         * Visibility is applied at the start, so the view shows while its alpha rises.
         */
        public void onAnimationStart(Animator animation) {
            target.setVisibility(visibility);
        }

        public void onAnimationEnd(Animator animation) {
            target.setVisibility(visibility);
            animators.remove(target);
        }

        /**
         * Android also calls onAnimationEnd after a cancel, and that call removes the map entry.
         */
        public void onAnimationCancel(Animator animation) {
            target.setVisibility(visibility);
        }
    }

    private static class HideListener extends AnimatorListenerAdapter {

        final View target;
        final int visibility;
        boolean cancelled;

        HideListener(View target, int visibility) {
            this.target = target;
            this.visibility = visibility;
            this.cancelled = false;
        }

        /**
         * Runs after both a normal end and a cancel, and clears the tag and the map entry either
         * way.
         */
        public void onAnimationEnd(Animator animation) {
            target.setTag(R.id.visibility_anim_tag, null);
            animators.remove(target);
            // A cancelled fade-out keeps its partial alpha, so a following fade-in starts from
            // there. A completed fade-out applies the final visibility and resets alpha to 1 for
            // the next show.
            if (!cancelled) {
                target.setVisibility(visibility);
                target.setAlpha(1.0f);
            }
        }

        public void onAnimationCancel(Animator animation) {
            cancelled = true;
        }
    }

    public static void fadeVisibility(View view, int visibility) {
        fadeVisibility(view, visibility, null);
    }

    public static void fadeVisibility(View view, int visibility, Animator.AnimatorListener listener) {
        if (view != null){
            boolean visible = visibility == View.VISIBLE;
            // A view that is fading out is still VISIBLE but tagged, so it counts as hidden.
            boolean currentlyVisible = view.getVisibility() == View.VISIBLE && view.getTag(R.id.visibility_anim_tag) == null;
            // Only a real change animates; hiding an already hidden view just notifies the
            // listener.
            if (visible != currentlyVisible) {
                ObjectAnimator toAnimate = null;
                if (animators.containsKey(view)) {
                    ObjectAnimator currentAnimation = animators.get(view);
                    currentAnimation.cancel();
                    animators.remove(view);
                }
                if (visible) {
                    float currentAlpha = view.getAlpha();
                    // A partial alpha, such as 0.4 left by a cancelled fade-out, is continued,
                    // while a full alpha of 1 restarts from 0.
                    float a = currentAlpha < 1f ? currentAlpha : 0f;
                    toAnimate = ObjectAnimator.ofFloat(view, "alpha", a, 1f);
                    toAnimate.addListener(new ShowListener(view, visibility));
                    toAnimate.setDuration(200);
                    animators.put(view, toAnimate);
                    toAnimate.start();
                } else {
                    // With a single target value, the animation runs from the view's current alpha
                    // down to 0.
                    toAnimate = ObjectAnimator.ofFloat(view, "alpha", 0f);
                    toAnimate.addListener(new HideListener(view, visibility));
                    // The caller's listener is attached only on the fade-out path.
                    if (listener != null)
                        toAnimate.addListener(listener);
                    view.setTag(R.id.visibility_anim_tag, true);
                    toAnimate.setDuration(200);
                    animators.put(view, toAnimate);
                    toAnimate.start();
                }
            } else {
                // No animation is needed, so the listener's end callback runs at once with a null
                // animator.
                if (listener != null) listener.onAnimationEnd(null);
            }
        }
    }

    public static void startRotation(boolean cw, View view, float duration) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "rotation", 0, (cw ? 360 : -360));
        // duration is in seconds, so 1.5 gives 1500 ms per turn, and cw chooses between 360 and
        // -360 degrees.
        objectAnimator.setDuration((long) (duration * 1000));
        objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        objectAnimator.setRepeatMode(ValueAnimator.RESTART);
        // Linear timing keeps the speed constant across repeats, with no easing at each restart.
        objectAnimator.setInterpolator(new LinearInterpolator());
        objectAnimator.start();
        animators.put(view, objectAnimator);
    }

    public static void startPulse(View view) {
        // Scales the view to 0.85 over 400 ms and back again in reverse, repeating forever.
        ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("scaleX", 0.85f),
                PropertyValuesHolder.ofFloat("scaleY", 0.85f));
        scaleDown.setDuration(400);
        scaleDown.setRepeatCount(ObjectAnimator.INFINITE);
        scaleDown.setRepeatMode(ObjectAnimator.REVERSE);
        scaleDown.start();
        animators.put(view, scaleDown);
    }

    public static void stopAnimation(View view) {
        Animator animator = animators.get(view);
        // Does nothing for a view that has no tracked animator.
        if (animator != null) {
            animator.cancel();
            animators.remove(view);
        }
    }

    public static Animation createScaleInAnimation() {
        // Grows the view from 0 to full size around its centre in 100 ms, and fillAfter keeps the
        // final size once it ends.
        ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(100);
        animation.setFillAfter(true);
        return animation;
    }

    public static Animation createBlinkAnimation() {
        // Fades alpha from 1 to 0 in 300 ms, reversing on each repeat, so one full blink takes 600
        // ms and the animation never stops on its own.
        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(300);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        return animation;
    }
}
