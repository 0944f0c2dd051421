/*
 * Counts a progress bar down through three equal phases, good, natural and bad, each with its own
 * bar drawable and info text. A background thread sleeps about 10 ms per tick and posts each
 * one-step decrement to the given handler, which must run on the thread that owns the views. When
 * the bar empties while counting is still allowed, the next phase is posted, which refills the bar
 * and starts a fresh thread. The volatile progressAllowed flag is the only stop signal:
 * interruptThread clears it until the thread ends, and initThread sets it again.
 */
package com.zalberix.directme.objects;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalberix.directme.R;
import com.zalberix.directme.managers.UnitsManager;

public class SnmTimer {
    /**
     * These give the phase order; cycleUp advances by adding one, so the values must stay
     * consecutive.
     */
    private static final int MODE_GOOD = 0;
    private static final int MODE_NATURAL = 1;
    private static final int MODE_BAD = 2;
    private Context context;
    private RelativeLayout layout;
    private Handler handler;
    private ProgressBar progressBar;
    private TextView progressText, infoText;
    private Thread progress;
    private int time, mode;
    private volatile boolean progressAllowed;
    public SnmTimer(LayoutInflater inflater, ViewGroup container, Handler mainHandler) {
        this.context = inflater.getContext();
        this.layout = (RelativeLayout) inflater.inflate(R.layout.view_timer, container, false);
        this.handler = mainHandler;
        this.progressBar = (ProgressBar) this.layout.findViewById(R.id.view_timer_progress_bar);
        this.progressText = (TextView) this.layout.findViewById(R.id.view_timer_text);
        this.infoText = (TextView) this.layout.findViewById(R.id.view_timer_info_text);
        this.time = 0;
        this.progressAllowed = false;
        this.initTimer(true);
    }
    public RelativeLayout getLayout() {return this.layout;}
    private void initTimer(boolean isGroundZero) {
        if (isGroundZero) {
            this.mode = MODE_GOOD;
            changeTimerLook(R.drawable.view_timer_progress_bar_good, R.string.view_timer_info_text_good);
        }
        this.progressText.setText(UnitsManager.formatTime(time));
        // The bar holds 100 ticks per unit of time, so a time of 30 gives a max of 3000.
        this.progressBar.setMax(time * 100);
        this.progressBar.setProgress(time * 100);
        initThread();
    }
    private void initThread() {
        this.progress = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        while (progressBar.getProgress() > 0 && progressAllowed) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            handler.postAtFrontOfQueue(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setProgress(progressBar.getProgress() - 1);
                                    // The remainder after dividing by 100f is zero only on exact
                                    // multiples of 100: progress 2900 shows 29, while 2950 leaves
                                    // the text alone.
                                    if (progressBar.getProgress() / 100f % 1 == 0)
                                        progressText.setText(UnitsManager.formatTime(progressBar.getProgress() / 100));
                                }
                            });
                        }
                        // Moves on to the next phase only when the loop reached zero; a stopped or
                        // paused timer stays where it was put.
                        if (progressAllowed)
                            handler.postAtFrontOfQueue(new Runnable() {
                                @Override
                                public void run() {
                                    continueDifferCycle();
                                }
                            });
                    }
                }
        );
        // The flag is set after the thread is built but before it starts, so its loop condition
        // holds on the first check.
        this.progressAllowed = true;
    }
    private void interruptThread() {
        if (progress != null)
            while (this.progress.isAlive())
                this.progressAllowed = false;
    }
    private void continueDifferCycle() {
        // The bad phase matches neither branch, so reaching zero there ends the cycle with an
        // empty bar.
        if (this.mode == MODE_GOOD) {
            changeTimerLook(R.drawable.view_timer_progress_bar_natural, R.string.view_timer_info_text_natural);
            // initTimer(false) refills the bar without resetting the mode; cycleUp then moves the
            // mode to the phase just drawn and starts counting.
            initTimer(false);
            cycleUp();
        } else if (this.mode == MODE_NATURAL) {
            changeTimerLook(R.drawable.view_timer_progress_bar_bad, R.string.view_timer_info_text_bad);
            initTimer(false);
            cycleUp();
        }
    }
    private void cycleUp() {
        this.mode++;
        this.startTimer();
    }
    private void changeTimerLook(int id, int strId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.progressBar.setProgressDrawable(this.context.getDrawable(id));
            this.infoText.setText(strId);
        } else {
            this.progressBar.setProgressDrawable(this.context.getResources().getDrawable(id));
            this.infoText.setText(strId);
        }
    }
    /**
     * Ends a thread still running and counts on from the bar's current progress in a fresh one.
     */
    public void startTimer() {
        this.interruptThread();
        this.initThread();
        this.progress.start();
    }
    public void stopTimer() {
        this.interruptThread();
        this.initTimer(true);
    }
    public void restartTimer() {
        this.interruptThread();
        this.initTimer(true);
        this.progress.start();
    }
    /**
     * The bar stays where it stopped; the next startTimer discards the thread prepared here and
     * resumes from that progress.
     */
    public void pauseTimer() {
        this.interruptThread();
        this.initThread();
    }
    public void setTime(int time) {
        // Integer division splits the total across the three phases, so 90 gives 30 per phase and
        // 100 gives 33, dropping the remainder.
        this.time = time / 3;
        this.interruptThread();
        this.initTimer(true);
    }
}
