/*
 * Runs a leak test on the connected device from one page. The user enters a test pressure in
 * pascals and a duration in minutes. setValues parses and range-checks both values. After a
 * confirmation dialog, the start handler packs each value into a framed byte command and sends it,
 * together with the leak mode command, through the activity. While the test runs, updatePressure
 * and updateTime fill a readings view. The stop button sends the finish command and restores the
 * input view through setStopButton. The activity, views, wake lock, preferences and dialog flag
 * are static, so each new view replaces them for every caller, and a stored test state of 3 marks
 * the running test across recreations.
 */
package com.sysanix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welredor.MainActivity;
import com.airleben.airlpt216.R;
import com.connection.BtConnection;
import com.helper.RingBuffer;
import com.helper.SetLowHighByteCalc;
import com.helper.SettingsPreferences;
import com.zenbevex.ConnectionStartTimer;

import java.text.DecimalFormat;

/**
 * Stores 3 through setTestActive and setTestMode when a test starts, and checks for 3 when its
 * view is rebuilt. A start requires the value 0, and stop writes 0 back.
 */
public class LeakModeFragment extends Fragment {

    /**
     * Host activity that sends the bytes and holds the pressure offset calcPressure and the
     * connectivity and swipe switches. onCreateView reassigns it every time.
     */
    private static MainActivity activity;

    private EditText etTestPressure;
    private EditText etDuration;

    /**
     * Last parsed duration in whole minutes. setValues writes it, and the start handler reads it
     * to build the seconds frame.
     */
    private int dur;

    /**
     * True from the moment a range check fails until its dialog is closed by OK, back or an
     * outside tap.
     */
    private static boolean showAlert;

    /**
     * Unit suffixes written after the numbers in the fields and dialog titles. The leading space
     * stays in the parsed substring, where Float.valueOf and Double.valueOf trim it.
     */
    private String minute = " Min.";
    private String pa = " Pa";

    /**
     * Static, so the update methods write into the most recently inflated view.
     */
    private static TextView tvActualPressure;
    private static TextView tvRemainingTime;

    /**
     * oben is the view shown when no leak test runs, and unten is the one shown while it runs.
     * Every place that changes them shows one and hides the other.
     */
    private static LinearLayout llLeakMode_unten;
    private static LinearLayout llLeakMode_oben;

    /**
     * Static, so a lock acquired by a running test survives recreation of the fragment and can
     * still be released on stop.
     */
    private static PowerManager.WakeLock wakeLock;

    /**
     * Turns an integer into the payload bytes placed between the command byte and the end byte.
     */
    private SetLowHighByteCalc calc;

    /**
     * Supplies the command tables. dict maps a command to a whole byte array that is sent as is,
     * and dictE maps one to a single byte used to build frames.
     */
    private BtConnection btConnection = new BtConnection();

    private static SettingsPreferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflates without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.leak_mode, container, false);

        activity = (MainActivity) getActivity();
        prefs = new SettingsPreferences(getActivity());

        //WakeLock
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // The screen is kept bright while the test runs, so the display does not switch off during
        // it.
        // A lock held by a running test is kept, so stop releases that one when the view is recreated.
        if (wakeLock == null || !wakeLock.isHeld()) {
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "airleben:MyWakeLock");
        }

        calc = new SetLowHighByteCalc();

        Button start_btn = view.findViewById(R.id.btn_start);
        start_btn.setOnClickListener(buttonOnClickLisener);


        Button stop_btn = view.findViewById(R.id.btn_stop);
        stop_btn.setOnClickListener(buttonOnClickLisener);


        etTestPressure = view.findViewById(R.id.etTestPressure);
        // Each field starts with its hint text as a real value, so pressing start without typing
        // parses that text.
        etTestPressure.setText(etTestPressure.getHint());


        etDuration = view.findViewById(R.id.etDuration);
        etDuration.setText(etDuration.getHint());



        tvActualPressure = view.findViewById(R.id.tvActualPressure);
        tvRemainingTime = view.findViewById(R.id.tvRemainingTime);


        llLeakMode_unten = view.findViewById(R.id.llLeakMode_unten);
        // The input view is the default. It is switched below if a test is still marked running.
        llLeakMode_unten.setVisibility(View.GONE);

        llLeakMode_oben = view.findViewById(R.id.llLeakMode_oben);
        llLeakMode_oben.setVisibility(View.VISIBLE);


        // A test started before this view was recreated is still marked active, so the readings
        // view is shown instead of the inputs.
        if(prefs.isTestActive() == 3){

            llLeakMode_unten.setVisibility(View.VISIBLE);
            llLeakMode_oben.setVisibility(View.GONE);

            tvActualPressure = view.findViewById(R.id.tvActualPressure);
            tvRemainingTime = view.findViewById(R.id.tvRemainingTime);

        }

        return view;
    }

    //When the page with an existing view is hidden, the edit texts are reset to their hints.
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if (this.getView() != null && !isVisibleToUser)
        {
            // The user has changed page, reset the hints in the edit texts
            etTestPressure.setText(activity.getResources().getString(R.string.leakModeHintPressure));
            etDuration.setText(activity.getResources().getString(R.string.leakModeHintDuration));

        }
    }


    /**
     * Restores the input view without touching preferences, the wake lock or the connection,
     * unlike setStopButton.
     */
    public void initLayout(){

        llLeakMode_oben.setVisibility(View.VISIBLE);
        llLeakMode_unten.setVisibility(View.GONE);


    }


    //Duration in Minuten
    private boolean checkTimeValue(int dur){

        boolean check = true;

        if (dur > 0.9 && dur < 30){

            check = true;

        } else if(!(dur > 0.9)){

            makeTimeDialog(dur);
            showAlert = true;

            return false;

        }else if (dur > 0.9 && !(dur < 30.1)){

            makeTimeDialog(dur);
            showAlert = true;

            return false;
        }

        return check;
    }


    /**
     * Shows the range message with the rejected value in the title, for example "45 Min.".
     */
    private void makeTimeDialog(int dur){

        new AlertDialog.Builder(getContext())
                .setTitle(getResources().getString(R.string.value) + ": " + dur + minute)
                .setMessage(getResources().getString(R.string.valueTime))
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        showAlert = false;

                    }
                })
                // Closing the dialog with back or a tap outside it clears the flag as OK does.
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showAlert = false;
                    }
                })

                .show();
    }


    /**
     * Pressures from 50 to 500 Pa pass silently. Values below 50 or above 500, such as 600, open
     * the dialog and set showAlert, yet check stays true. The caller learns of the rejection only
     * through showAlert.
     */
    private boolean checkPressureValue(int druck){

        boolean check = true;

        if(druck >= 50 && druck < 500.01) {

            check = true;

        }else if ((druck < 50)){

            makeTestDialog(druck);
            showAlert = true;


        }else if(!(druck < 500.01)){

            makeTestDialog(druck);
            showAlert = true;


        }

        return check;
    }

    /**
     * Same dialog as for the duration, with the pressure and " Pa" in the title and showAlert
     * cleared on OK or cancel.
     */
    private void makeTestDialog(int druck){

        new AlertDialog.Builder(getContext())
                .setTitle(getResources().getString(R.string.value) + ": " + druck + pa)
                .setMessage(getResources().getString(R.string.valuePressureLeak))
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        showAlert = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showAlert = false;
                    }
                })

                .show();
    }



    /**
     * Handles both buttons of the page: start validates and sends, stop ends a test and resets the
     * page.
     */
    public View.OnClickListener buttonOnClickLisener = new View.OnClickListener() {

        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.btn_start: {


                    //Tastatur ausblenden

                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is closed through the window token of the fragment's root view.
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    //Alte Anzeige leeren
                    tvActualPressure.setText("");
                    tvRemainingTime.setText("");


                    // setValues returns false only when a field holds no number. Out-of-range
                    // values return true and are caught by the showAlert test below.
                    if(setValues()) {

                        //activity.calcPressure zum Testdruck addieren

                        String leakTest = String.valueOf(etTestPressure.getText());
                        // setValues has rewritten the field as a number plus " Pa", so cutting two
                        // characters leaves the number and a space. For example, "120 Pa" becomes
                        // "120 ", which Double.valueOf trims to 120.0.
                        leakTest = leakTest.substring(0, leakTest.length() - 2);

                        double double_pressure = (Double.valueOf(leakTest));
                        // The device gets the entered pressure plus the activity offset
                        // calcPressure, and updatePressure subtracts it again. With an offset of
                        // 15, an entry of 120 is sent as 135, and a reading of 135 is shown as
                        // 120.
                        int test_pressure = (int) (double_pressure + activity.calcPressure);
                        byte[] new_test_data = calc.setLowHighByte(test_pressure);


                        // The frame is a start byte, a command byte, the payload and an end byte,
                        // hence three bytes more than the payload. A two-byte payload gives five
                        // bytes.
                        byte[] data = new byte[new_test_data.length + 3];

                        data[0] = btConnection.dictE.get(BtConnection.mKommandos.kommandoStart);
                        data[1] = btConnection.dictE.get(BtConnection.mKommandos.testPressureLeak);

                        // The payload starts after the two header bytes. After the loop, n points
                        // at the last slot, which takes the end byte.
                        int n = 2;

                        for (int i = 0; i < new_test_data.length; i++) {

                            data[n] = new_test_data[i];
                            n++;
                        }


                        data[n] = btConnection.dictE.get(BtConnection.mKommandos.kommandoEnde);


                        //Convert Minutes in seconds:
                        int durInSec = dur * 60;

                        // The device is given seconds, so 10 minutes becomes 600.
                        byte[] new_dur_data = calc.setLowHighByte(durInSec);

                        // Same frame layout as the pressure command, with the duration command
                        // byte.
                        byte[] duration = new byte[new_dur_data.length + 3];

                        duration[0] = btConnection.dictE.get(BtConnection.mKommandos.kommandoStart);
                        duration[1] = btConnection.dictE.get(BtConnection.mKommandos.testDurationLeak);

                        n = 2;

                        for (int i = 0; i < new_dur_data.length; i++) {

                            duration[n] = new_dur_data[i];

                            n++;
                        }

                        duration[n] = btConnection.dictE.get(BtConnection.mKommandos.kommandoEnde);


                        // showAlert is set by either range dialog and cleared only when that
                        // dialog is closed. While the dialog is open, no data is sent.
                        if (!showAlert) {


                            if (activity.isConnected()) {


                                // Starts only when no test is marked active; otherwise a toast
                                // reports the running test.
                                if (prefs.isTestActive() == 0) {

                                    new AlertDialog.Builder(getContext())
                                            .setTitle(getResources().getString(R.string.communicationOff))
                                            .setMessage(getResources().getString(R.string.communicationOffText))
                                            .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    // Once confirmed, connectivity and page swiping are
                                                    // switched off. setStopButton turns both back on.
                                                    activity.setConnectivityDisabled();

                                                    activity.setSwipeEnabled(false);

                                                    //Leak-Modus waehlen
                                                    sendByteArray(btConnection.dict.get(BtConnection.mKommandos.leakMode));

                                                    sendByteArray(data);

                                                    sendByteArray(duration);

                                                    new ConnectionStartTimer(2000, 1000, activity, btConnection).start();

                                                    // Marks the test as running, so onCreateView
                                                    // restores the readings view and a second start is
                                                    // refused.
                                                    prefs.setTestActive(3);
                                                    //Displayabschaltung verhindern
                                                    wakeLock.acquire();

                                                    llLeakMode_unten.setVisibility(View.VISIBLE);
                                                    llLeakMode_oben.setVisibility(View.GONE);

                                                }
                                            })
                                            .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    // Declining leaves the test inactive, and nothing is
                                                    // sent.
                                                    activity.setSwipeEnabled(true);
                                                    dialog.dismiss();
                                                }
                                            })

                                            .show();


                                } else {

                                    Toast.makeText(activity, getResources().getString(R.string.activeTest), Toast.LENGTH_SHORT).show();

                                }


                            } else {

                                // Without a connection nothing is sent, and the input view stays.
                                new AlertDialog.Builder(getContext())
                                        .setTitle(getResources().getString(R.string.noConnection))
                                        .setMessage(getResources().getString(R.string.noConnectionText))
                                        .setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                activity.setSwipeEnabled(true);
                                                dialog.dismiss();
                                            }
                                        })

                                        .show();

                            }


                            prefs.setTestMode(3);
                        }
                    }


                    // The test mode is stored as 3 whenever start is pressed, even when validation
                    // failed and nothing was sent.
                    prefs.setTestMode(3);

                    break;
                }

                // Stop works in any state. It sends the finish command even if no test was
                // started, then resets the page.
                case R.id.btn_stop:

                    activity.setSwipeEnabled(true);
                    RingBuffer rb = new RingBuffer();
                    rb.clearRingBuffer();
                    sendByteArray(btConnection.dict.get(BtConnection.mKommandos.finishTest));

                    setStopButton();

                    break;


                default:
                    break;
            }
        }
    };


    /**
     * Undoes what start set. It marks no test active, re-enables swipe and connectivity, shows the
     * input view and releases the wake lock. The isHeld test matters because releasing a lock that
     * is not held makes PowerManager throw.
     */
    public void setStopButton(){


        prefs.setTestActive(0);

        activity.setSwipeEnabled(true);

        llLeakMode_oben.setVisibility(View.VISIBLE);
        llLeakMode_unten.setVisibility(View.GONE);

        activity.setConnectivityEnable();

        if(wakeLock.isHeld()){

            wakeLock.release();
        }

    }


    /**
     * Parses both fields, runs the range checks and writes the normalized text back with its unit.
     * Returns false with a toast only when a field is empty or holds just a unit. Out-of-range
     * numbers still return true and are reported through showAlert.
     */
    private boolean setValues(){



        int index;
        String s;


        //Testdruck

        String pressureInput = String.valueOf(etTestPressure.getText());

        // A single character is either a lone digit or a leftover letter of the unit after the
        // rest was deleted.
        if (pressureInput.length() == 1) {


            if(pressureInput.equals("P") || pressureInput.equals("a")) {

                Toast.makeText(getActivity(), getResources().getString(R.string.giveValue), Toast.LENGTH_SHORT).show();
                return false;

            }



            int druck = (int) Float.valueOf(pressureInput).floatValue();

            boolean check = checkPressureValue(druck);

            if(check) {

                // The value from calc.roundUp is written back with the unit. The start handler
                // later parses this text, not druck.
                String pressureText = String.valueOf(calc.roundUp(druck)) + pa;

                etTestPressure.setText(pressureText);

            }

        } else {

            //Abfrage ob alles geloescht wurde
            index = pressureInput.indexOf("P");
            if (index != -1) {

                // Takes everything before the first P, such as "120 " from "120 Pa".
                s = pressureInput.substring(0, index);
            } else {

                s = pressureInput;
            }

            // An empty field, or nothing or only a space before the unit, means the number was
            // deleted.
            if (s.equals("") || s.equals(" ")) {

                Toast.makeText(getActivity(), getResources().getString(R.string.giveValue), Toast.LENGTH_SHORT).show();
                return false;

            } else {


                // A decimal entry is accepted and truncated by the cast, so "120.7 Pa" gives s as
                // "120.7 " and druck as 120.
                int druck = (int) Float.valueOf(s).floatValue();

                boolean check = checkPressureValue(druck);

                if(check) {

                    String pressureText = String.valueOf(calc.roundUp(druck)) + pa;

                    etTestPressure.setText(pressureText);
                }
            }
        }



        //Testzeit
        String durationInput = etDuration.getText().toString();

        // One character is a lone digit, such as 5, taken as 5 minutes.
        if (durationInput.length() == 1) {


            if(durationInput.equals("Min.")) {

                Toast.makeText(getActivity(), getResources().getString(R.string.giveValue), Toast.LENGTH_SHORT).show();
                return false;

            }



            dur = (int) Float.valueOf(durationInput).floatValue();

            boolean check = checkTimeValue(dur);

            if(check) {

                String durationText = String.valueOf(dur) + minute;

                etDuration.setText(durationText);

            }

        } else {


            // A field left with only the unit counts as empty, in any letter case.
            if(durationInput.equalsIgnoreCase("Min.")) {

                Toast.makeText(getActivity(), getResources().getString(R.string.giveValue), Toast.LENGTH_SHORT).show();
                return false;

            }


            //Einheit entfernen
            index = durationInput.indexOf("Min.");

            if (index != -1) {

                // "10 Min." leaves "10 ", which parses to 10.
                s = durationInput.substring(0, index);
            } else {

                s = durationInput;
            }

            // An empty field, or nothing or only a space before the unit, means the number was
            // deleted.
            if (s.equals("") || s.equals(" ")) {

                Toast.makeText(getActivity(), getResources().getString(R.string.giveValue), Toast.LENGTH_SHORT).show();
                return false;

            }

            dur = (int) Float.valueOf(s).floatValue();

            boolean check = checkTimeValue(dur);

            if(check) {

                String durationText = String.valueOf(dur) + minute;

                etDuration.setText(durationText);

            }
        }

        // Also reached when a range check failed, so the caller relies on showAlert to stop
        // sending.
        return true;
    }


    private void sendByteArray(byte[] byteArray) {

        activity.sendBytes(byteArray);
    }


    /**
     * Receives the raw pressure and shows it with the offset removed that the start handler added.
     */
    public void updatePressure(int druck){

        //Offset activity.calcPressure vom empfangenen Druck abziehen
        int press = druck - activity.calcPressure;
        tvActualPressure.setText(String.valueOf(press));
        // Sets the activity's RECEIVE_MODE_DATA flag after each handled value, as
        // setGesamtTestnummer and updateTime also do.
        activity.RECEIVE_MODE_DATA = true;

    }


    public void setGesamtTestnummer(int anz) {


        // Stores the count anz in the preferences through setAnzTestGesamt.
        prefs.setAnzTestGesamt(anz);

        activity.RECEIVE_MODE_DATA = true;

    }


    public void updateTime(int seconds){

        DecimalFormat df = new DecimalFormat("00");
        // Shows the seconds as minutes and zero-padded seconds, so 125 becomes 2:05 and 60 becomes
        // 1:00.
        String time = seconds / 60 + ":" + df.format(seconds % 60);

        tvRemainingTime.setText(time);

        activity.RECEIVE_MODE_DATA = true;
    }

    public static LeakModeFragment newInstance(String ContentTV) {

        LeakModeFragment fragmentDemo = new LeakModeFragment();
        Bundle args = new Bundle();
        // ContentTV is stored under "name" in the arguments bundle, which Android keeps across
        // recreation of the fragment.
        args.putString("name", ContentTV);

        fragmentDemo.setArguments(args);
        return fragmentDemo;
    }
}
