/*
 * Runs the first-launch guide, where a swipeable pager with dot tabs drives one looping Lottie
 * animation so that each page plays up to the end of its own segment of the animation and stops
 * there. Page selection records the direction and distance moved, sets the animation speed from
 * them and resumes playback. The frame listener pauses once progress crosses the selected page's
 * threshold and records that page in segmentIndex. Touching the animation toggles pager swiping,
 * and the start button stores the guide flag and opens the main screen in a fresh task.
 */
package com.jalranex.droidtranslator.presentation.ui.activities

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import com.airbnb.lottie.LottieAnimationView
import com.jalranex.droidtranslator.R
import com.jalranex.droidtranslator.presentation.ui.adapters.StartGuidePagerAdapter
import com.jalranex.droidtranslator.presentation.ui.controls.StartGuideViewPager
import com.jalranex.droidtranslator.util.AnalyticsTracker
import com.jalranex.droidtranslator.util.AppPreferences

class StartGuideActivity : AppCompatActivity() {

    /**
     * True when the newly selected page is lower than the previous one; the frame listener then
     * waits for progress to fall below the threshold instead of rising above it.
     */
    private var reversed = false
    /**
     * Page whose segment end the animation last paused at; onPageSelected measures the jump from
     * here, not from prevPage, to size the speed.
     */
    private var segmentIndex = 0
    private var currentPage = 0
    private var prevPage = 0

    private var animationView: LottieAnimationView? = null
    private val animationFile = "onboard.json"

    // Animation progress at which each guide page's segment ends
    private val threshold0: Float = 0.14f
    private val threshold1: Float = 0.28f
    private val threshold2: Float = 0.43f
    private val threshold3: Float = 0.58f
    private val threshold4: Float = 0.72f
    private val threshold5: Float = 0.87f
    /**
     * Kept below 1 because progress never exceeds 1, so a threshold of 1 would never trigger the
     * forward pause on the last page.
     */
    private val threshold6: Float = 0.99888f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_guide_layout)

        val vpStartGuide = findViewById<StartGuideViewPager>(R.id.vp_start_guide)
        val tlDots = findViewById<TabLayout>(R.id.tl_dots)
        animationView = findViewById(R.id.iv_image)
        // Touches on the animation view go to PagerTouchListener, which turns pager swiping off
        // for the length of the press.
        animationView?.setOnTouchListener(PagerTouchListener(vpStartGuide))

        findViewById<LinearLayout>(R.id.btn_start_communicate).setOnClickListener {
            // The flag is saved before launching, so it is stored even though this task is cleared
            // next.
            AppPreferences.setStartGuide(this, true)
            launchMainActivity()
        }

        vpStartGuide.adapter = StartGuidePagerAdapter(this)
        attachPageListener(vpStartGuide)
        // Passing true makes the dot tabs refresh when the adapter's contents change.
        tlDots.setupWithViewPager(vpStartGuide, true)

        animationView?.setAnimation(animationFile)
        // Looping is on, so the animation never stops by itself; only the frame listener pauses
        // it.
        animationView?.loop(true)
        // The listener must be attached before playAnimation so the first frames on page 0 are
        // already checked against threshold0.
        attachAnimationListener(animationView!!)

        animationView?.playAnimation()

        AnalyticsTracker.getInstance().sendEvent("other", "Start communication", "QuickStartGuide")
    }

    private fun attachPageListener(pager: StartGuideViewPager) {
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // Example: paused at segment 1, the user taps dot 4, so reversed is false, the
            // distance is 3 and the speed is 3, and the animation runs three segments at triple
            // speed until progress passes threshold4.
            override fun onPageSelected(position: Int) {
                prevPage = currentPage
                currentPage = position

                // Equal pages count as forward.
                if (currentPage < prevPage) {
                    reversed = true
                } else {
                    reversed = false
                }

                when (reversed) {
                    false -> {
                        // play from current position to next segment page
                        if (position - segmentIndex > 1)
                            animationView?.setSpeed((position - segmentIndex).toFloat())
                        else
                            animationView?.setSpeed(1f)
                    }
                    true -> {
                        // play from current position to previous segment page
                        if (segmentIndex - position > 1) {
                            animationView?.setSpeed(-(segmentIndex - position).toFloat())
                        } else {
                            animationView?.setSpeed(-1f)
                        }
                    }
                }

                // Resumes only when paused, so a selection made mid-run just changes speed and
                // direction and keeps the current progress.
                if (animationView?.isAnimating == false) {
                    animationView?.resumeAnimation()
                }
            }
        })
    }

    private fun attachAnimationListener(lottieView: LottieAnimationView) {
        // Called on each animation frame with progress in animatedValue; every case repeats the
        // same check using the selected page's threshold.
        lottieView.addAnimatorUpdateListener { animation ->
            val value = animation.animatedValue as Float
            // Skips updates while the view is not animating, so only live playback can pause it
            // and move segmentIndex.
            if (animationView?.isAnimating == false) return@addAnimatorUpdateListener
            // Pages outside 0 to 6 match no case, so for them the animation keeps looping.
            when (currentPage) {
                0 -> when (reversed) {
                    false -> if (value > threshold0) {
                        lottieView.pauseAnimation()
                        segmentIndex = 0
                    }
                    // Going back to page 0 stops once progress drops under 0.14, the end of
                    // segment 0, not at the start of the animation.
                    true -> if (value < threshold0) {
                        lottieView.pauseAnimation()
                        segmentIndex = 0
                    }
                }

                1 -> when (reversed) {
                    false -> if (value > threshold1) {
                        lottieView.pauseAnimation()
                        segmentIndex = 1
                    }
                    true -> if (value < threshold1) {
                        lottieView.pauseAnimation()
                        segmentIndex = 1
                    }
                }

                2 -> when (reversed) {
                    false -> if (value > threshold2) {
                        lottieView.pauseAnimation()
                        segmentIndex = 2
                    }
                    true -> if (value < threshold2) {
                        lottieView.pauseAnimation()
                        segmentIndex = 2
                    }
                }

                3 -> when (reversed) {
                    false -> if (value > threshold3) {
                        lottieView.pauseAnimation()
                        segmentIndex = 3
                    }
                    true -> if (value < threshold3) {
                        lottieView.pauseAnimation()
                        segmentIndex = 3
                    }
                }

                4 -> when (reversed) {
                    false -> if (value > threshold4) {
                        lottieView.pauseAnimation()
                        segmentIndex = 4
                    }
                    true -> if (value < threshold4) {
                        lottieView.pauseAnimation()
                        segmentIndex = 4
                    }
                }

                5 -> when (reversed) {
                    false -> if (value > threshold5) {
                        lottieView.pauseAnimation()
                        segmentIndex = 5
                    }
                    true -> if (value < threshold5) {
                        lottieView.pauseAnimation()
                        segmentIndex = 5
                    }
                }

                6 -> when (reversed) {
                    false -> if (value > threshold6) {
                        lottieView.pauseAnimation()
                        segmentIndex = 6
                    }
                    true -> if (value < threshold6) {
                        lottieView.pauseAnimation()
                        segmentIndex = 6
                    }
                }
            }
        }
    }

    /**
     * NEW_TASK with CLEAR_TASK empties the current task first, so Back from the main screen does
     * not return to the guide.
     */
    private fun launchMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    /**
     * Returns true for every event, consuming it; swiping is disabled on press and enabled again
     * on release.
     */
    private class PagerTouchListener(private val pager: StartGuideViewPager) : View.OnTouchListener {
        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            if (event?.action == MotionEvent.ACTION_DOWN) {
                pager.setSwipeEnabled(false)
            } else if (event?.action == MotionEvent.ACTION_UP) {
                pager.setSwipeEnabled(true)
            }
            return true
        }
    }
}
