/*
 * Keeps one application-wide Handler whose handleMessage forwards each message to realCallback
 * when it is set and drops it otherwise; setHandler swaps the handler that getHandler returns.
 */
package com.application;

import android.app.Application;
import android.os.Handler;
import android.os.Message;

public class MyApplication extends Application {

    Handler.Callback realCallback = null;
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            if (realCallback != null)
            {
                realCallback.handleMessage(msg);
            }
        }

    };

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
