/*
 * Once its countdown ends, checks whether mode data has arrived. If the activity's
 * RECEIVE_MODE_DATA flag is still false, it shows an error toast and rebuilds the mode layout.
 */
package com.zenbevex;

import android.os.CountDownTimer;
import android.widget.Toast;

import com.welredor.MainActivity;
import com.airleben.airlpt216.R;

public class ConnectionTestTimer extends CountDownTimer {

    private MainActivity mainActivity;
    
    ConnectionTestTimer(long millisInFuture, long countDownInterval, MainActivity mainActivity){
        super(millisInFuture, countDownInterval);
        this.mainActivity = mainActivity;
    }

    /**
     * There is no per-tick work; only the end of the countdown matters.
     */
    @Override
    public void onTick(long l) {
    }

    @Override
    public void onFinish() {
        //            wenn bis jetzt keine Modusdaten empfangen wurden
        if(!mainActivity.RECEIVE_MODE_DATA){
            Toast.makeText(mainActivity,
                    mainActivity.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
            mainActivity.initModeLayout();
        }
    }
}
