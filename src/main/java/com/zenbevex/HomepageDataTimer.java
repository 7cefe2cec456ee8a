/*
 * Requests homepage data once after a short delay, but only if the RECEIVE_HOMEPAGE_DATA flag is
 * still unset.
 */
package com.zenbevex;

import android.os.CountDownTimer;

import com.welredor.MainActivity;

public class HomepageDataTimer extends CountDownTimer{

    private MainActivity mainActivity;

    public HomepageDataTimer(MainActivity mainActivity) {
        // The total length is 100 ms, so onFinish runs about that long after start().
        super(100, 1000);
        this.mainActivity = mainActivity;
    }

    @Override
    public void onTick(long l) {

    }

    @Override
    public void onFinish() {
        if(!mainActivity.RECEIVE_HOMEPAGE_DATA)
            mainActivity.getHomepageData();
    }
}
