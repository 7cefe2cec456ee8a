package com.zenbevex;

import android.os.CountDownTimer;

import com.welredor.MainActivity;
import com.sysanix.HomepageFragment;

public class TimerFaktorZ extends CountDownTimer {

    private MainActivity mainActivity;
    // Anzahl der bereits erfolgten Wiederholungen der Abfrage
    private static int ANZ;

    public TimerFaktorZ(MainActivity mainActivity) {
        super(500, 1000);
        this.mainActivity = mainActivity;
    }

    @Override
    public void onTick(long l) {

    }

    @Override
    public void onFinish() {
        HomepageFragment homepageFragment = mainActivity.getHomepageFragment();
        if(!mainActivity.START_RESULTACTIVITY){
            // Only one repeat is allowed. The first pass without a value resends the query. The
            // next pass uses FACTOR_Z_INT as it stands.
            if(ANZ < 1){
                if(mainActivity.FACTOR_Z){
                    homepageFragment.setFaktorLdkZ(mainActivity.FACTOR_Z_INT);
                }
                else {
                    //          neuen Wert abfragen
                    ANZ++;
                    // Restarting before the request makes this check run again 500 ms later.
                    start();
                    mainActivity.getFaktorLdkZ(false);
                }
            }
            else{
                mainActivity.AUSWERTUNG=true;
                homepageFragment.setFaktorLdkZ(mainActivity.FACTOR_Z_INT);
                // ANZ is static, so resetting it also affects any other instance.
                ANZ = 0;
            }
        }
        else {
            // A repeat cut short by the result screen is not carried over to the next timer.
            ANZ = 0;
        }
    }
}
