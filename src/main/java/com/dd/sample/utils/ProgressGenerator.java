/*
 * Moves a ProcessButton from 0 to 100 in two steps of 50, each posted to a Handler after a random
 * delay, then calls the listener once. The Handler is created in start, so it binds to the calling
 * thread's Looper and the button updates run on that thread.
 */
package com.dd.sample.utils;

import android.os.Handler;

import com.dd.processbutton.ProcessButton;

import java.util.Random;

public class ProgressGenerator {
    private OnCompleteListener mListener;
    private int mProgress;
    private Random random = new Random();

    public interface OnCompleteListener {
        void onComplete();
    }

    public ProgressGenerator(OnCompleteListener listener) {
        this.mListener = listener;
    }

    public void start(final ProcessButton button) {
        final Handler handler = new Handler();
        // Advances the progress in steps of 50 at random delays until it reaches 100
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ProgressGenerator progressGenerator = ProgressGenerator.this;
                progressGenerator.mProgress = progressGenerator.mProgress + 50;
                button.setProgress(ProgressGenerator.this.mProgress);
                // Trace from 0: the first run sets 50 and reposts, the second sets 100 and calls
                // onComplete instead.
                if (ProgressGenerator.this.mProgress < 100) {
                    handler.postDelayed(this, ProgressGenerator.this.generateDelay());
                } else {
                    ProgressGenerator.this.mListener.onComplete();
                }
            }
        }, generateDelay());
    }

    private int generateDelay() {
        // Gives a delay of 0 to 999 milliseconds.
        return this.random.nextInt(1000);
    }
}
