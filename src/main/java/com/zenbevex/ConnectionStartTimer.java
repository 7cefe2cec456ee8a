/*
 * Delays the start-test command. While the countdown runs, each tick shows a long toast with the
 * sendDataStartTest text. When it finishes, the startTest bytes looked up in the connection's dict
 * are sent, and a follow-up check timer is started.
 */
package com.zenbevex;

import android.os.CountDownTimer;
import android.widget.Toast;

import com.welredor.MainActivity;
import com.airleben.airlpt216.R;
import com.connection.BtConnection;

public class ConnectionStartTimer extends CountDownTimer {

    private MainActivity mainActivity;
    private BtConnection btConnection;

    public ConnectionStartTimer(long millisInFuture, long countDownInterval,
                                MainActivity mainActivity, BtConnection btConnection) {
        super(millisInFuture, countDownInterval);
        this.mainActivity = mainActivity;
        this.btConnection = btConnection;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        Toast.makeText(mainActivity, mainActivity.getResources().getString(R.string.sendDataStartTest), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFinish() {
        mainActivity.sendBytes(btConnection.dict.get(BtConnection.mKommandos.startTest));
        // Started after the bytes are sent, so its 5000 ms window counts from when the command
        // went out.
        new ConnectionTestTimer(5000, 1000, mainActivity).start();
    }
}
