/*
 * Guards the loading of seven log header text fields. The constructor disables their input on the
 * UI thread, and run waits two seconds, then checks that each field has text. If a field is empty,
 * run asks the setup fragment to retry with the same command and returns without re-enabling
 * input; otherwise input is switched back on through the UI thread.
 */
package com.jalrimex;

import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.airleben.airlpt216.R;
import com.sysanix.SetupFragment;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class LogHeaderSafetyThread extends Thread {

    private static final String TAG = "LogHeaderSafetyThread";

    View rootView;
    SetupFragment setupFragment;
    /**
     * Request bytes, kept only to be passed back to retryLogHeader when a field is still empty.
     */
    private byte command[];

    /**
     * Filled in the constructor; run checks the seven fields in this order and stops at the first
     * empty one.
     */
    private ArrayList<EditText> logHeaderLines = new ArrayList<>();

    /**
     * obtains references to log header EditTexts
     * @param rootView rootView of SetupFragment view
     */
    public LogHeaderSafetyThread(View rootView, byte command[], SetupFragment setupFragment)
    {
        logHeaderLines.add((EditText)rootView.findViewById(R.id.etCompany));
        logHeaderLines.add((EditText)rootView.findViewById(R.id.etStreet));
        logHeaderLines.add((EditText)rootView.findViewById(R.id.etPlace));
        logHeaderLines.add((EditText)rootView.findViewById(R.id.etMail));
        logHeaderLines.add((EditText)rootView.findViewById(R.id.etInternetaddress));
        logHeaderLines.add((EditText)rootView.findViewById(R.id.etAdditionalText));
        logHeaderLines.add((EditText)rootView.findViewById(R.id.etAdditionalText1));

        this.command = command;
        this.rootView = rootView;
        this.setupFragment = setupFragment;

        // Input is disabled on the UI thread through runOnUiThread and stays off until run
        // re-enables it after a successful check.
        setupFragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogHeaderSafetyThread.this.setupFragment.toggleLogHeaderInput(false, logHeaderLines);
            }
        });
    }


    @Override
    public void run() {
        Log.d(TAG, "started; waiting...");
        /*wait 2sec for requested values to get in*/
        try
        {
            // An interruption only logs a warning; the check below then runs before the full two
            // seconds have passed.
            TimeUnit.MILLISECONDS.sleep(2000);
        }
        catch (InterruptedException e)
        {
            Log.w(TAG, "suspension of LogHeaderSafetyThread failed");
        }

        /*if data still missing(EditText still empty) commit new request*/
        Log.d(TAG, "checking log header integrity");
        for(EditText logHeaderLine: logHeaderLines)
        {
            Log.d(TAG, logHeaderLine.toString());
            Log.d(TAG, logHeaderLine.getText().toString());
            // The first empty field triggers the retry and a return, so this thread does not
            // re-enable input; the toggle below runs only when all seven fields have text.
            if(logHeaderLine.getText().toString().isEmpty())
            {
                Log.i(TAG, "detected empty line in log header!");
                setupFragment.retryLogHeader(command, rootView, logHeaderLines);
                interrupt();
                return;
            }
        }

        setupFragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupFragment.toggleLogHeaderInput(true, logHeaderLines);
            }
        });

        Log.d(TAG, "done");
    }

}
