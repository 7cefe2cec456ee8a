/*
 * Runs a manual test from a fragment: the user enters a test pressure, a surface (typed or
 * computed from three dimensions) and a class from a spinner, and the start button turns these
 * into framed byte commands sent through the activity's sendBytes. Pressure text is normalized to
 * a signed "+250 Pa" form by setPlus and setMinus, which the over/under radio buttons and
 * setValues call; setValues then parses pressure and surface into the fields the start handler
 * encodes. After the user confirms, the fragment marks the test active in SettingsPreferences,
 * holds a screen wake lock and swaps to the running layout, where buttons step the motor speed and
 * the public update methods write pressure, flow, time and speed. setAuswertung ends a run and
 * brings back the setup layout; many fields are static, so views, speed and wake lock are shared
 * across instances and view recreations.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welredor.MainActivity;
import com.airleben.airlpt216.R;
import com.connection.BtConnection;
import com.helper.CheckValues;
import com.helper.CustomOnItemSelectedListener;
import com.helper.CustomOnItemSelectedListenerNewLDK;
import com.helper.RingBuffer;
import com.helper.SetLowHighByteCalc;
import com.helper.SettingsPreferences;
import com.zenbevex.ConnectionStartTimer;

import java.text.DecimalFormat;

public class ManuModeFragment extends Fragment{

    /**
     * Static, as are most view fields here: each onCreateView overwrites them, so every instance
     * works on the most recently created view and activity.
     */
    private static MainActivity activity;
    /**
     * Static so that a lock acquired for a running test survives the fragment's view being made
     * anew and can still be released by stop or setAuswertung.
     */
    private static PowerManager.WakeLock wakeLock;
    private static SetLowHighByteCalc calc;
    /**
     * Last motor speed shown; the step buttons add to or subtract from it, and their guards keep
     * it within 0 to 4095. Static, so onCreateView can redisplay it in a recreated running layout.
     */
    private static int speed;
    private static RadioButton radioBtnUeber;
    private static RadioButton radioBtnUnter;
    private static EditText etTestPressure;
    private static EditText etAirPipeSurface;
    private EditText etHeight;
    private EditText etWidth;
    private EditText etLength;
    private static TextView tvMotorSpeed;
    private static TextView tvActualPressure;
    private static TextView tvVolumeFlow;
    private static TextView tvRemainingTime;
    private static LinearLayout llTestManu_unten;
    private static LinearLayout llTestManu_oben;
    /**
     * Source of the command bytes: dict yields whole byte arrays (testManu, finishTest,
     * startPrint) and dictE single marker or command bytes used to build frames. The same instance
     * is handed to ConnectionStartTimer.
     */
    private BtConnection btConnection = new BtConnection();
    /**
     * Last result array passed to setAuswertung, also written to the preferences.
     */
    private int[] data;
    /**
     * Cleared when a test starts and when it is stopped.
     */
    private static RingBuffer ringBuffer;
    /**
     * Pressure text as read or rewritten by setValues, e.g. "+250 Pa"; the start handler strips
     * its last two characters to get the number.
     */
    private String testPressureKomplett;
    /**
     * Surface text as rewritten by setValues, e.g. "12.5 m²". A local variable in the start
     * handler has the same name, so that handler reaches this field through ManuModeFragment.this.
     */
    private String surface;
    /**
     * The leading space stays on the number when the last two characters are cut off, e.g. "+250
     * Pa" becomes "+250 "; Float.valueOf and Double.valueOf trim that whitespace before parsing.
     */
    private String pa = " Pa";
    private String quadMeter = " m" + "\u00B2";
    /**
     * Only the listener matching activity.oldProtocol is created, by showLDK; the start handler
     * reads class and position from that same one, so showLDK must have run for the current
     * protocol.
     */
    private CustomOnItemSelectedListener customOnItemSelectedListener;
    private CustomOnItemSelectedListenerNewLDK customOnItemSelectedListenerNewLDK;
    private static SettingsPreferences prefs;
    /**
     * True when setUserVisibleHint arrived while a view existed; onCreateView attaches the radio
     * listeners itself only when it is false.
     */
    private boolean isViewShown = false;
    private CheckValues checkValues;
    /**
     * Set to true by setValues before it calls setPlus or setMinus, and never reset in this class;
     * from then on both methods call setValues again after rewriting the text.
     */
    private boolean SET_PLUS_MINUS = false;
    private Spinner mSpinner;
    /**
     * Follows the sign of the pressure as written: setPlus/setMinus take the direction of the
     * pressed button, setValues the sign of a signed entry. Saved at start and used to restore the
     * radio buttons.
     */
    private boolean overpressure;

    /**
     * Inflates the layout, binds views and listeners into the static fields, fills the class
     * spinner, and either restores the inputs of the last manual test (when returning from a
     * result) or clears the radio buttons. If a manual test is still running, it shows the running
     * layout with the remembered motor speed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.test_manu, container, false);

        activity = (MainActivity) getActivity();
        // A fresh SettingsPreferences per view; the test state itself lives in the preferences, so
        // it carries over between instances.
        prefs = new SettingsPreferences(getActivity());
        ringBuffer = new RingBuffer();
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // Acquired when a test starts; released on stop and when the result arrives. A held lock is
        // kept when the view is made anew.
        if (wakeLock == null || !wakeLock.isHeld())
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "leaktester:MyWakeLock");
        calc = new SetLowHighByteCalc();
        checkValues = new CheckValues(getContext(), activity);

        mSpinner = (Spinner) contentView.findViewById(R.id.spDensityClass_manu);

        llTestManu_unten = (LinearLayout) contentView.findViewById(R.id.llTestManu_unten);
        llTestManu_oben = (LinearLayout) contentView.findViewById(R.id.llTestManu_oben);
        etTestPressure = (EditText) contentView.findViewById(R.id.etTestPressure);
        etAirPipeSurface = (EditText) contentView.findViewById(R.id.etAirPipeSurface);
        etHeight = (EditText) contentView.findViewById(R.id.etHeight);
        etWidth = (EditText) contentView.findViewById(R.id.etWidth);
        etLength = (EditText) contentView.findViewById(R.id.etLength);
        tvMotorSpeed = (TextView) contentView.findViewById(R.id.tvMotorSpeed);
        tvActualPressure = (TextView) contentView.findViewById(R.id.tvActualPressure);
        tvVolumeFlow = (TextView) contentView.findViewById(R.id.tvVolumeFlow);
        tvRemainingTime = (TextView) contentView.findViewById(R.id.tvRemainingTime);
        final Button btn_calculate = (Button) contentView.findViewById(R.id.btn_calculate);
        final Button btn_start = (Button) contentView.findViewById(R.id.btn_start);
        final Button btn_stop = (Button) contentView.findViewById(R.id.btn_stop);
        final Button btn_plus1 = (Button) contentView.findViewById(R.id.btn_plus1);
        final Button btn_plus10 = (Button) contentView.findViewById(R.id.btn_plus10);
        final Button btn_plus100 = (Button) contentView.findViewById(R.id.btn_plus100);
        final Button btn_minus1 = (Button) contentView.findViewById(R.id.btn_minus1);
        final Button btn_minus10 = (Button) contentView.findViewById(R.id.btn_minus10);
        final Button btn_minus100 = (Button) contentView.findViewById(R.id.btn_minus100);
        final Button btnPrintProtocol = (Button) contentView.findViewById(R.id.btnPrintProtocol);

        radioBtnUeber = (RadioButton) contentView.findViewById(R.id.radioBtnUeber);
        radioBtnUnter = (RadioButton) contentView.findViewById(R.id.radioBtnUnter);

        // Setup layout by default; switched below only when the preferences say a manual test is
        // running.
        llTestManu_oben.setVisibility(View.VISIBLE);
        llTestManu_unten.setVisibility(View.GONE);

        btn_calculate.setOnClickListener(buttonOnClickListener);
        btn_start.setOnClickListener(buttonOnClickListener);
        btn_stop.setOnClickListener(buttonOnClickListener);
        btn_plus1.setOnClickListener(buttonOnClickListener);
        btn_plus10.setOnClickListener(buttonOnClickListener);
        btn_plus100.setOnClickListener(buttonOnClickListener);
        btn_minus1.setOnClickListener(buttonOnClickListener);
        btn_minus10.setOnClickListener(buttonOnClickListener);
        btn_minus100.setOnClickListener(buttonOnClickListener);
        btnPrintProtocol.setOnClickListener(buttonOnClickListener);

        if (!isViewShown){
            setRadioButtonListener();
        }

        // Runs before the restore block so that a saved spinner position overrides the default
        // position that showLDK selects for the new protocol.
        showLDK();

        // Restore path after the result screen: refills pressure, sign, surface and class saved
        // when the last test started, then clears the flag so this happens once.
        if (MainActivity.FROM_RESULT){
            if (!prefs.getPressureManuTest().isEmpty()){
                // Listeners are attached and the text is set before checking a radio button,
                // because checking fires onCheckedChanged, which reads etTestPressure and runs
                // setPlus or setMinus on it, including their confirmation dialog.
                radioBtnUeber.setOnCheckedChangeListener(onCheckedChangeListener);
                radioBtnUnter.setOnCheckedChangeListener(onCheckedChangeListener);
                // The saved pressure has no unit, e.g. "+250 ", so the unit string is appended
                // before display.
                String pressure = prefs.getPressureManuTest() + activity.getResources().getString(R.string.unitPa);
                etTestPressure.setText(pressure);

                if (prefs.getOverpressureManuTest()){
                    radioBtnUeber.setChecked(true);
                    radioBtnUnter.setChecked(false);
                }else {
                    radioBtnUeber.setChecked(false);
                    radioBtnUnter.setChecked(true);
                }
            }

            if (!prefs.getSurfaceManuTest().isEmpty()){
                String surface = prefs.getSurfaceManuTest() + activity.getResources().getString(R.string.unitQuadM);
                etAirPipeSurface.setText(surface);
            }

            // -1 means no class position was saved; any other value is a spinner index.
            if (prefs.getDensityClassManuTest() > -1){
                mSpinner.setSelection(prefs.getDensityClassManuTest());
            }

            MainActivity.FROM_RESULT = false;
        }else {
            // Unchecking does not trigger any normalization: onCheckedChanged acts only when a
            // button becomes checked.
            radioBtnUeber.setChecked(false);
            radioBtnUnter.setChecked(false);
        }

        // a manual test is running: show the running layout
        if (prefs.isTestActive() == 2){
            llTestManu_unten.setVisibility(View.VISIBLE);
            llTestManu_oben.setVisibility(View.GONE);
            tvMotorSpeed = (TextView) contentView.findViewById(R.id.tvMotorSpeed);
            tvActualPressure = (TextView) contentView.findViewById(R.id.tvActualPressure);
            tvVolumeFlow = (TextView) contentView.findViewById(R.id.tvVolumeFlow);
            tvRemainingTime = (TextView) contentView.findViewById(R.id.tvRemainingTime);

            // speed is static, so the value from before the view was rebuilt is shown again.
            updateMotorspeed(speed);
        }

        return contentView;
    }

    /**
     * Reacts to visibility changes only once a view exists. Becoming hidden clears every input and
     * both radio buttons; becoming visible reloads the class spinner, which in the new protocol
     * also resets its selection to position 2.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // only when the view has already been created
        if (this.getView() != null)
        {
            isViewShown = true;
            // Reattached on every visibility change, to whichever radio buttons the static fields
            // currently point to.
            setRadioButtonListener();
            if (!isVisibleToUser){
                // Clearing checks does not cause setPlus or setMinus to run, since the listener
                // ignores unchecked states.
                radioBtnUeber.setChecked(false);
                radioBtnUnter.setChecked(false);
                etAirPipeSurface.setText(null);
                etTestPressure.setText(null);
                etHeight.setText(null);
                etLength.setText(null);
                etWidth.setText(null);
            }else {
                showLDK();
            }
        }
        else
        {
            isViewShown = false;
        }
    }

    /**
     * Fills the class spinner for the protocol in use and installs the matching selection
     * listener, which receives prefs. The old protocol uses density_array; the new one uses
     * density_array_newATC and preselects position 2. Calling it again replaces the adapter and
     * listener.
     */
    private void showLDK(){
        if (activity.oldProtocol){
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.density_array, android.R.layout.simple_spinner_item);
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            mSpinner.setAdapter(adapter);
            customOnItemSelectedListener = new CustomOnItemSelectedListener(prefs);
            mSpinner.setOnItemSelectedListener(customOnItemSelectedListener);
        }else {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.density_array_newATC, android.R.layout.simple_spinner_item);
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            mSpinner.setAdapter(adapter);
            customOnItemSelectedListenerNewLDK = new CustomOnItemSelectedListenerNewLDK(prefs);
            mSpinner.setOnItemSelectedListener(customOnItemSelectedListenerNewLDK);
            mSpinner.setSelection(2);
        }
    }

    /**
     * Both radio buttons share one listener, which tells them apart by view id.
     */
    private void setRadioButtonListener(){
        radioBtnUeber.setOnCheckedChangeListener(onCheckedChangeListener);
        radioBtnUnter.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    //**************************Listeners************************************************

    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Checking "over" rewrites the pressure text as positive through setPlus, and checking
            // "under" rewrites it as negative through setMinus. If the field is empty or holds
            // only the unit, a toast asks for a value and the text is left as is.
            switch (compoundButton.getId()){
                case R.id.radioBtnUeber:
                    if (compoundButton.isChecked()) {
                        String testEinga = String.valueOf(etTestPressure.getText());
                        if (testEinga.equals("") || testEinga.equalsIgnoreCase("Pa") || testEinga.equals(" Pa")){
                            Toast.makeText(getContext(), getResources().getString(R.string.giveValue), Toast.LENGTH_SHORT).show();
                        }else {
                            if (!testEinga.equals("")) {
                                setPlus();
                            }
                        }
                    }
                    break;

                case R.id.radioBtnUnter:
                    if (compoundButton.isChecked()) {
                        String testEinga = String.valueOf(etTestPressure.getText());
                        if (testEinga.equals("") || testEinga.equalsIgnoreCase("Pa") || testEinga.equals(" Pa")){
                            Toast.makeText(getContext(), getResources().getString(R.string.giveValue), Toast.LENGTH_SHORT).show();
                        }else {
                            if (!testEinga.equals("")) {
                                setMinus();
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * One handler for every button, dispatched by view id. byteArray and j build frames of the
     * form start marker, command byte, value bytes, end marker; j is the write position and is
     * reset before each new frame.
     */
    public  View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            byte[] byteArray;
            byte j = 0;

            switch (v.getId()){
                case R.id.btnPrintProtocol:
                    // The new protocol sends the startPrint command; the old protocol only shows a
                    // warning toast.
                    if (!activity.oldProtocol){
                        byteArray = btConnection.dict.get(BtConnection.mKommandos.startPrint);
                        sendByteArray(byteArray);
                    }else {
                        Toast.makeText(activity, getResources().getString(R.string.warningPrintProtocol), Toast.LENGTH_LONG).show();
                    }
                    break;


                case R.id.btn_calculate:
                    calculateSurface();
                    break;

                case R.id.btn_start:
                    // Hides the soft keyboard so the confirmation dialog and running layout are
                    // not covered.
                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    ringBuffer.clearRingBuffer();
                    String testPressure = String.valueOf(etTestPressure.getText());
                    String surface = String.valueOf(etAirPipeSurface.getText());
                    // Both fields must be non-empty before setValues parses them; otherwise a
                    // single toast asks for all values.
                    if (!testPressure.equals("") && !surface.equals("")){
                        // setValues validates and rewrites pressure and surface and fills
                        // testPressureKomplett and the surface field. Nothing is sent when it
                        // returns false.
                        if (setValues()) {

                            // Drops the two unit characters, e.g. "+250 Pa" gives "+250 ", which
                            // is also what is saved as the set pressure.
                            String testPressure1 = testPressureKomplett.substring(0, testPressureKomplett.length() - 2);
                            prefs.setSollPruefdruck(testPressure1);
                            // Adds the activity's pressure offset before encoding; updatePressure
                            // subtracts the same offset from readings. With an offset of 5, an
                            // entry of +250 is sent as 255 (after calc.roundUp), and a device
                            // reading of 255 is shown as 250.
                            double calcPressure = Double.valueOf(testPressure1) + activity.calcPressure;
                            int testPressureInt = calc.roundUp((int) calcPressure);
                            byte[] bytes = calc.setLowHighByte(testPressureInt);

                            // The frame is sized exactly to the value bytes plus start marker,
                            // command byte and end marker.
                            byteArray = new byte[bytes.length + 3];
                            byteArray[j++] = btConnection.dictE.get(BtConnection.mKommandos.kommandoStart);
                            byteArray[j++] = btConnection.dictE.get(BtConnection.mKommandos.testPressure);
                            for (int i = 0; i < bytes.length; i++) {
                                byteArray[j++] = bytes[i];
                            }
                            byteArray[j] = btConnection.dictE.get(BtConnection.mKommandos.kommandoEnde);
                            // Copied to a local that is never reassigned, because the anonymous
                            // dialog listener below can only capture effectively final locals, and
                            // byteArray is reused for the next frames.
                            byte[] writeByteP = byteArray;

                            String surface1 = ManuModeFragment.this.surface.substring(0, ManuModeFragment.this.surface.length() - 2);
                            // The preferences copy uses a comma decimal, e.g. "12.5 " becomes
                            // "12,5 "; the number sent is parsed from the dotted form.
                            String surfaceAusgabe = surface1.replace(".", ",");
                            prefs.setPrueflingsOberflaeche(surfaceAusgabe);
                            j = 0;

                            // The surface is sent in tenths and truncated by the cast: 12.5 gives
                            // 125, and 12.57 gives 125.7, sent as 125.
                            double surfaceDouble = Double.valueOf(surface1) * 10;
                            int surfaceInt = (int) surfaceDouble;

                            bytes = calc.setLowHighByte(surfaceInt);
                            byteArray = new byte[bytes.length + 3];
                            byteArray[j++] = btConnection.dictE.get(BtConnection.mKommandos.kommandoStart);
                            byteArray[j++] = btConnection.dictE.get(BtConnection.mKommandos.surface);
                            for (int i = 0; i < bytes.length; i++) {
                                byteArray[j++] = bytes[i];
                            }
                            byteArray[j] = btConnection.dictE.get(BtConnection.mKommandos.kommandoEnde);
                            byte[] writeByteS = byteArray;

                            // density is the class value sent to the device; densityClassIndex is the
                            // spinner position saved for restoring it.
                            int density;
                            int densityClassIndex;
                            if (activity.oldProtocol) {
                                density = customOnItemSelectedListener.getSelectedDenClass();
                                densityClassIndex = customOnItemSelectedListener.getPosition();
                            }else {
                                density = customOnItemSelectedListenerNewLDK.getSelectedDenClass();
                                densityClassIndex = customOnItemSelectedListenerNewLDK.getPosition();
                            }
                            j = 0;
                            // The class uses calc.setByte rather than setLowHighByte; the frame is
                            // still sized from whatever it returns.
                            bytes = calc.setByte(density);

                            byteArray = new byte[bytes.length + 3];
                            byteArray[j++] = btConnection.dictE.get(BtConnection.mKommandos.kommandoStart);
                            byteArray[j++] = btConnection.dictE.get(BtConnection.mKommandos.density);
                            for (int i = 0; i < bytes.length; i++) {
                                byteArray[j++] = bytes[i];
                            }
                            byteArray[j] = btConnection.dictE.get(BtConnection.mKommandos.kommandoEnde);
                            byte[] writeByteClass = byteArray;


                            // When CheckValues reports that an alert is showing, nothing is sent
                            // and the test mode is not changed.
                            if (!CheckValues.isShowAlert()) {
                                if (activity.isConnected()) {
                                    // A new test is offered only when no test is active; otherwise
                                    // a toast says one is running.
                                    if (prefs.isTestActive() == 0) {

                                        new AlertDialog.Builder(getContext())
                                                .setTitle(getResources().getString(R.string.communicationOff))
                                                .setMessage(getResources().getString(R.string.communicationOffText))
                                                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        activity.setConnectivityDisabled();
                                                        activity.setSwipeEnabled(false);
                                                        // Sent in this order once the user confirms: the
                                                        // manual test command, then pressure, surface and
                                                        // class frames. Connectivity changes and page
                                                        // swiping are switched off first; setAuswertung
                                                        // switches connectivity back on.
                                                        sendByteArray(btConnection.dict.get(BtConnection.mKommandos.testManu));
                                                        sendByteArray(writeByteP);
                                                        sendByteArray(writeByteS);
                                                        sendByteArray(writeByteClass);
                                                        // Marks a manual test as running; onCreateView uses
                                                        // this state to show the running layout after the
                                                        // view is recreated.
                                                        prefs.setTestActive(2);

                                                        // Started with a 2000 ms total and a 1000 ms
                                                        // interval, together with the activity and this
                                                        // fragment's BtConnection.
                                                        new ConnectionStartTimer(2000, 1000, activity, btConnection).start();

                                                        // Held until stop or setAuswertung releases it.
                                                        wakeLock.acquire();
                                                        llTestManu_unten.setVisibility(View.VISIBLE);
                                                        llTestManu_oben.setVisibility(View.GONE);

                                                        // Saved so the restore path in onCreateView can
                                                        // refill the form after the result screen;
                                                        // overpressure is the sign last written by setPlus,
                                                        // setMinus or setValues.
                                                        prefs.setPressureManuTest(testPressure1);
                                                        prefs.setOverpressureManuTest(overpressure);
                                                        prefs.setSurfaceManuTest(surface1);
                                                        prefs.setDensityClassManuTest(densityClassIndex);
                                                    }
                                                })
                                                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        // Declining leaves nothing sent and turns page
                                                        // swiping back on.
                                                        activity.setSwipeEnabled(true);
                                                        dialog.dismiss();

                                                    }
                                                })
                                                .show();
                                    } else {
                                        Toast.makeText(activity, getResources().getString(R.string.activeTest), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    new AlertDialog.Builder(getContext())
                                            .setTitle(getResources().getString(R.string.noConnection))
                                            .setMessage(getResources().getString(R.string.noConnectionText))
                                            .setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    activity.setSwipeEnabled(true);
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                }
                                // Runs as soon as the checks pass, before the user answers either
                                // dialog and whether or not a device is connected.
                                prefs.setTestMode(2);
                            }
                        }
                    }else {
                        Toast.makeText(getContext(), getResources().getString(R.string.allValues), Toast.LENGTH_SHORT).show();
                    }
                    break;

                // Ends a manual test from this side: resets the activity's result flags and the
                // active state, releases the wake lock if it is held, and sends finishTest.
                case R.id.btn_stop:
                    activity.setSwipeEnabled(true);
                    MainActivity.AUSWERTUNG = true;
                    MainActivity.START_RESULTACTIVITY = false;
                    prefs.setTestActive(0);
                    ringBuffer.clearRingBuffer();
                    if(wakeLock.isHeld()){
                        wakeLock.release();
                    }

                    sendByteArray(btConnection.dict.get(BtConnection.mKommandos.finishTest));
                    break;

                // Bounds keep the speed within 0 to 4095: +1 needs speed below 4095, so 4094
                // becomes 4095 and 4095 stays.
                case R.id.btn_plus1:
                    if (speed < 4095) {
                        int motorSpeed = speed + 1;
                        // updateMotorspeed stores the new value in speed before encoding, so the
                        // frame carries the new speed, not the old one.
                        updateMotorspeed(motorSpeed);
                        byte[] bytes = calc.setLowHighByte(speed);

                        // Fixed seven-byte buffer: start marker and command at the front, the
                        // speed bytes, then the end marker after them.
                        byteArray = new byte[7];
                        byteArray[j++] = btConnection.dictE.get(BtConnection.mKommandos.kommandoStart);
                        byteArray[j++] = btConnection.dictE.get(BtConnection.mKommandos.motorSpeed);
                        for (int i = 0; i < bytes.length; i++) {
                            byteArray[j++] = bytes[i];
                        }
                        byteArray[j] = btConnection.dictE.get(BtConnection.mKommandos.kommandoEnde);
                        sendByteArray(byteArray);
                    }
                    break;

                case R.id.btn_plus10:
                    // +10 needs speed below 4085, so 4084 becomes 4094 and 4085 is refused.
                    if (speed < 4085) {
                        int motorSpeed = speed + 10;
                        updateMotorspeed(motorSpeed);
                        byte[] bytes = calc.setLowHighByte(speed);

                        byteArray = new byte[7];
                        byteArray[j++] = btConnection.dictE.get(BtConnection.mKommandos.kommandoStart);
                        byteArray[j++] = btConnection.dictE.get(BtConnection.mKommandos.motorSpeed);
                        for (int i = 0; i < bytes.length; i++) {
                            byteArray[j++] = bytes[i];
                        }
                        byteArray[j] = btConnection.dictE.get(BtConnection.mKommandos.kommandoEnde);
                        sendByteArray(byteArray);
                    }
                    break;

                case R.id.btn_plus100:
                    // +100 needs speed below 3995, so 3994 becomes 4094.
                    if (speed < 3995) {
                        int motorSpeed = speed + 100;
                        updateMotorspeed(motorSpeed);
                        byte[] bytes = calc.setLowHighByte(speed);

                        byteArray = new byte[7];
                        byteArray[j++] = btConnection.dictE.get(BtConnection.mKommandos.kommandoStart);
                        byteArray[j++] = btConnection.dictE.get(BtConnection.mKommandos.motorSpeed);
                        for (int i = 0; i < bytes.length; i++) {
                            byteArray[j++] = bytes[i];
                        }
                        byteArray[j] = btConnection.dictE.get(BtConnection.mKommandos.kommandoEnde);
                        sendByteArray(byteArray);
                    }
                    break;

                case R.id.btn_minus1:
                    // Not below 0: 1 becomes 0, and at 0 nothing is sent.
                    if (speed > 0){
                        int motorSpeed = speed - 1;
                        updateMotorspeed(motorSpeed);
                        byte[] bytes = calc.setLowHighByte(speed);

                        byteArray = new byte[7];
                        byteArray[j++] = btConnection.dictE.get(BtConnection.mKommandos.kommandoStart);
                        byteArray[j++] = btConnection.dictE.get(BtConnection.mKommandos.motorSpeed);
                        for (int i = 0; i < bytes.length; i++) {
                            byteArray[j++] = bytes[i];
                        }
                        byteArray[j] = btConnection.dictE.get(BtConnection.mKommandos.kommandoEnde);
                        sendByteArray(byteArray);
                    }
                    break;

                case R.id.btn_minus10:
                    // -10 needs at least 10, so 10 becomes 0 and 9 is refused.
                    if (speed > 9){
                        int motorSpeed = speed - 10;
                        updateMotorspeed(motorSpeed);
                        byte[] bytes = calc.setLowHighByte(speed);

                        byteArray = new byte[7];
                        byteArray[j++] = btConnection.dictE.get(BtConnection.mKommandos.kommandoStart);
                        byteArray[j++] = btConnection.dictE.get(BtConnection.mKommandos.motorSpeed);
                        for (int i = 0; i < bytes.length; i++) {
                            byteArray[j++] = bytes[i];
                        }
                        byteArray[j] = btConnection.dictE.get(BtConnection.mKommandos.kommandoEnde);
                        sendByteArray(byteArray);
                    }
                    break;

                case R.id.btn_minus100:
                    // -100 needs at least 100, so 100 becomes 0.
                    if (speed > 99){
                        int motorSpeed = speed - 100;
                        updateMotorspeed(motorSpeed);
                        byte[] bytes = calc.setLowHighByte(speed);

                        byteArray = new byte[7];
                        byteArray[j++] = btConnection.dictE.get(BtConnection.mKommandos.kommandoStart);
                        byteArray[j++] = btConnection.dictE.get(BtConnection.mKommandos.motorSpeed);
                        for (int i = 0; i < bytes.length; i++) {
                            byteArray[j++] = bytes[i];
                        }
                        byteArray[j] = btConnection.dictE.get(BtConnection.mKommandos.kommandoEnde);
                        sendByteArray(byteArray);
                    }
                    break;
            }
        }
    };

    /**
     * Shows the setup layout and hides the running one.
     */
    public void initLayout(){
        llTestManu_oben.setVisibility(View.VISIBLE);
        llTestManu_unten.setVisibility(View.GONE);
    }


    /**
     * Closes a run with its result data: resets the active state, keeps test mode 2, calls
     * activity.getFaktorLdkZ(true), releases the wake lock, stores data in the field and the
     * preferences, clears the live readouts and the inputs, and returns to the setup layout.
     */
    public void setAuswertung(int[] data){
        prefs.setTestActive(0);
        prefs.setTestMode(2);
        activity.getFaktorLdkZ(true);
        if(wakeLock.isHeld()){
            wakeLock.release();
        }

        this.data = data;
        prefs.setDataArray(data);
        tvVolumeFlow.setText("");
        tvActualPressure.setText("");
        tvRemainingTime.setText("");
        etAirPipeSurface.setText("");
        etTestPressure.setText("");

        llTestManu_oben.setVisibility(View.VISIBLE);
        llTestManu_unten.setVisibility(View.GONE);
        // Counterpart of setConnectivityDisabled, called when the test was started.
        activity.setConnectivityEnable();
    }

    /**
     * Computes the surface from height, width and length with calc.calculate. All three empty asks
     * for all values, all three filled computes, and any mix asks for the missing ones. A text
     * that Float.valueOf cannot parse throws NumberFormatException here.
     */
    private void calculateSurface(){

        if (etHeight.getText().toString().matches("") && etWidth.getText().toString().matches("") && etLength.getText().toString().matches(""))
        {
            Toast.makeText(getContext(), getResources().getString(R.string.allValues), Toast.LENGTH_SHORT).show();
        }
        else if (!etHeight.getText().toString().matches("") && !etWidth.getText().toString().matches("") && !etLength.getText().toString().matches(""))
        {
            Float height = Float.valueOf(etHeight.getText().toString());
            Float width = Float.valueOf(etWidth.getText().toString());
            Float length = Float.valueOf(etLength.getText().toString());

            float value = calc.calculate(height, width, length);

            // The field is written only if checkValues accepts the value, e.g. 12.5 is shown as
            // "12.5 m²".
            if (checkValues.checkValue(value)) {
                String pruefOberflaeche = value + quadMeter;
                etAirPipeSurface.setText(pruefOberflaeche);
            }
        }
        else {
            Toast.makeText(getContext(), getResources().getString(R.string.giveMissingValues), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Rewrites the pressure text as a negative value in "-N Pa" form and sets overpressure to
     * false, then shows the low-pressure notice. The text must be non-empty, which the radio
     * listener and setValues check. Numbers go through Math.round and calc.roundUp, e.g. "249.6
     * Pa" becomes "-" followed by calc.roundUp(250) and " Pa".
     */
    private void setMinus() {

        String testBerechnen = String.valueOf(etTestPressure.getText());
        // A single character is either a sign or unit letter, which is refused, or one digit, e.g.
        // "7", which the unsigned branch writes as "-" followed by calc.roundUp(7) and " Pa".
        if (testBerechnen.length() == 1) {
            if (testBerechnen.equals("+") || testBerechnen.equals("-") || testBerechnen.equalsIgnoreCase("P") || testBerechnen.equalsIgnoreCase("a")) {
                Toast.makeText(getActivity(), getResources().getString(R.string.giveValue), Toast.LENGTH_SHORT).show();
            } else {
                String z = testBerechnen.substring(0, 1);
                if (z.equals("-")) {
                    testBerechnen = calc.roundUp(Integer.valueOf(testBerechnen)) + pa;
                    etTestPressure.setText(testBerechnen);
                    overpressure = false;
                }

                if (z.equals("+")) {
                    testBerechnen = testBerechnen.substring(1, testBerechnen.length());
                    testBerechnen = "-" + calc.roundUp(Integer.valueOf(testBerechnen)) + pa;
                    etTestPressure.setText(testBerechnen);
                    overpressure = false;
                }

                if (!z.equals("+") && !z.equals("-")) {
                    testBerechnen = calc.roundUp(Integer.valueOf(testBerechnen)) + pa;
                    testBerechnen = "-" + testBerechnen;
                    etTestPressure.setText(testBerechnen);
                    overpressure = false;
                }
            }
        } else {

            //get first symbol
            String z = testBerechnen.substring(0, 1);

            //get last two symbols
            String last = testBerechnen.substring(testBerechnen.length() - 2, testBerechnen.length());

            // Already negative: only the number is normalized, e.g. "-250 Pa" parses "250 " and
            // writes "-" followed by calc.roundUp(250) and " Pa".
            if (z.equals("-")) {
                if (last.equals("Pa")) {
                    float f = Float.valueOf(testBerechnen.substring(1, testBerechnen.length() - 2));
                    testBerechnen = calc.roundUp(Math.round(f)) + pa;
                    testBerechnen = "-" + testBerechnen;
                    etTestPressure.setText(testBerechnen);

                } else if (last.endsWith("P") || last.endsWith("a")) {
                    float f = Float.valueOf(testBerechnen.substring(1, testBerechnen.length() - 1));
                    testBerechnen = calc.roundUp(Math.round(f)) + pa;
                    testBerechnen = "-" + testBerechnen;
                    etTestPressure.setText(testBerechnen);

                } else {
                    testBerechnen = testBerechnen.substring(1, testBerechnen.length());
                    testBerechnen = calc.roundUp(Math.round(Float.valueOf(testBerechnen))) + pa;
                    testBerechnen = "-" + testBerechnen;
                    etTestPressure.setText(testBerechnen);
                }
                // The written pressure is negative, so overpressure is false for either typed sign.
                overpressure = false;
            }

            // A positive entry is flipped, e.g. "+250 Pa" gives rest "250 Pa", cut to "250 ", and
            // is written as negative.
            if (z.equals("+")) {
                String rest = testBerechnen.substring(1, testBerechnen.length());

                if (last.equals("Pa")) {
                    float f = Float.valueOf(rest.substring(0, rest.length() - 2));
                    testBerechnen = calc.roundUp(Math.round(f)) + pa;
                    testBerechnen = "-" + testBerechnen;
                    etTestPressure.setText(testBerechnen);

                } else if (last.endsWith("P") || last.endsWith("a")) {
                    float f = Float.valueOf(testBerechnen.substring(1, testBerechnen.length() - 1));
                    testBerechnen = calc.roundUp(Math.round(f)) + pa;
                    testBerechnen = "-" + testBerechnen;
                    etTestPressure.setText(testBerechnen);

                } else {
                    testBerechnen = "-" + calc.roundUp(Math.round(Float.valueOf(rest))) + pa;
                    etTestPressure.setText(testBerechnen);
                }
                overpressure = false;
            }

            // An unsigned entry, e.g. "250" or "250 Pa", gets a leading minus.
            if (!z.equals("+") && !z.equals("-")) {
                if (last.equals("Pa")) {
                    float f = Float.valueOf(testBerechnen.substring(0, testBerechnen.length() - 2));
                    testBerechnen = calc.roundUp(Math.round(f)) + pa;
                    testBerechnen = "-" + testBerechnen;
                    etTestPressure.setText(testBerechnen);

                } else if (last.endsWith("P") || last.endsWith("a")) {
                    float f = Float.valueOf(testBerechnen.substring(0, testBerechnen.length() - 1));
                    testBerechnen = calc.roundUp(Math.round(f)) + pa;
                    testBerechnen = "-" + testBerechnen;
                    etTestPressure.setText(testBerechnen);

                } else {
                    testBerechnen = "-" + calc.roundUp(Math.round(Float.valueOf(testBerechnen))) + pa;
                    etTestPressure.setText(testBerechnen);
                }
                overpressure = false;
            }
        }

        // Non-cancelable notice; its OK button only closes it, so the rewritten text stays.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.lowPressure)
                .setMessage(getResources().getString(R.string.correctLowPressure))
                .setCancelable(false)
                .setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .show();

        // Only after setValues has raised the flag. The repeated call finds a signed text and
        // takes its signed branch, so it does not call back into setMinus.
        if (SET_PLUS_MINUS) {
            setValues();
        }
    }

    /**
     * Mirror of setMinus: rewrites the pressure text as "+N Pa" and sets overpressure to true,
     * then shows the excess-pressure notice. Signed, unsigned and unit-suffixed entries follow the
     * same cases, e.g. "-250" becomes "+" followed by calc.roundUp(250) and " Pa".
     */
    private void setPlus(){

        String testBerechnen = String.valueOf(etTestPressure.getText());
        // One digit, e.g. "7", reaches the unsigned branch and becomes "+" followed by
        // calc.roundUp(7) and " Pa"; a lone sign or unit letter only triggers the toast.
        if (testBerechnen.length() == 1) {
            if (testBerechnen.equals("+") || testBerechnen.equals("-") || testBerechnen.equalsIgnoreCase("P") || testBerechnen.equalsIgnoreCase("a")){
                Toast.makeText(getActivity(), getResources().getString(R.string.giveValue), Toast.LENGTH_SHORT).show();
            } else {
                String z = testBerechnen.substring(0,1);

                if (z.equals("+")) {
                    String last = testBerechnen.substring(testBerechnen.length()-2, testBerechnen.length());
                    if (last.equals("Pa")){
                        String value = testBerechnen.substring(1, testBerechnen.length() - 2);
                        testBerechnen = "+" + calc.roundUp(Integer.valueOf(value)) + pa;
                        etTestPressure.setText(testBerechnen);

                    }else if (last.endsWith("P") || last.endsWith("a")){
                        float f = Float.valueOf(testBerechnen.substring(1, testBerechnen.length() - 1));
                        testBerechnen = "+" + calc.roundUp(Math.round(f)) + pa;
                        etTestPressure.setText(testBerechnen);

                    }else {
                        testBerechnen = testBerechnen.substring(1, testBerechnen.length());
                        testBerechnen = z + calc.roundUp(Integer.valueOf(testBerechnen)) + pa;
                        etTestPressure.setText(testBerechnen);
                    }
                    overpressure = true;
                }
                if (z.equals("-")) {
                    testBerechnen = testBerechnen.substring(1, testBerechnen.length());
                    testBerechnen = "+" + calc.roundUp(Integer.valueOf(testBerechnen)) + pa;
                    etTestPressure.setText(testBerechnen);
                    overpressure = true;
                }
                if (!z.equals("+") && !z.equals("-")) {
                    testBerechnen = "+" + calc.roundUp(Integer.valueOf(testBerechnen)) + pa;
                    etTestPressure.setText(testBerechnen);
                    overpressure = true;
                }
            }
        } else {

            //get first symbol
            String z = testBerechnen.substring(0,1);

            //get last two symbols
            String last = testBerechnen.substring(testBerechnen.length()-2, testBerechnen.length());

            if (z.equals("+")) {
                if (last.equals("Pa")){
                    float f = Float.valueOf(testBerechnen.substring(1, testBerechnen.length() - 2));
                    testBerechnen = "+" + calc.roundUp(Math.round(f)) + pa;
                    etTestPressure.setText(testBerechnen);

                }else if (last.endsWith("P") || last.endsWith("a")){
                    float f = Float.valueOf(testBerechnen.substring(1, testBerechnen.length() - 1));
                    testBerechnen = "+" + calc.roundUp(Math.round(f)) + pa;
                    etTestPressure.setText(testBerechnen);

                }else {
                    testBerechnen = testBerechnen.substring(1, testBerechnen.length());
                    testBerechnen = z + calc.roundUp(Math.round(Float.valueOf(testBerechnen))) + pa;
                    etTestPressure.setText(testBerechnen);
                }
                // The written pressure is positive, so overpressure is true for either typed sign.
                overpressure = true;
            }
            // A negative entry is flipped, e.g. "-250 Pa" gives rest "250 Pa", cut to "250 ".
            if (z.equals("-")) {
                String rest = testBerechnen.substring(1, testBerechnen.length());

                if (last.equals("Pa")){
                    float f = Float.valueOf(rest.substring(0, rest.length() - 2));
                    testBerechnen = "+" + calc.roundUp(Math.round(f)) + pa;
                    etTestPressure.setText(testBerechnen);

                }else if (last.endsWith("P") || last.endsWith("a")){
                    float f = Float.valueOf(testBerechnen.substring(1, testBerechnen.length() - 1));
                    testBerechnen = "+" + calc.roundUp(Math.round(f)) + pa;
                    etTestPressure.setText(testBerechnen);

                }else {
                    testBerechnen = "+" + calc.roundUp(Math.round(Float.valueOf(rest))) + pa;
                    etTestPressure.setText(testBerechnen);
                }
                overpressure = true;
            }

            // An unsigned entry gets a leading plus, e.g. "250" or "250 Pa".
            if (!z.equals("+") && !z.equals("-")) {
                if (last.equals("Pa")){
                    float f = Float.valueOf(testBerechnen.substring(0, testBerechnen.length() - 2));
                    testBerechnen =  "+" + calc.roundUp(Math.round(f)) + pa;
                    etTestPressure.setText(testBerechnen);

                }else if (last.endsWith("P") || last.endsWith("a")){
                    float f = Float.valueOf(testBerechnen.substring(0, testBerechnen.length() - 1));
                    testBerechnen =  "+" + calc.roundUp(Math.round(f)) + pa;
                    etTestPressure.setText(testBerechnen);

                }else {
                    testBerechnen = "+" + calc.roundUp(Math.round(Float.valueOf(testBerechnen))) + pa;
                    etTestPressure.setText(testBerechnen);
                }
                overpressure = true;
            }
        }

        // Non-cancelable notice; OK only closes it.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.excessPressure)
                .setMessage(getResources().getString(R.string.correctExcessPressure))
                .setCancelable(false)
                .setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();

        if (SET_PLUS_MINUS) {
            setValues();
        }
    }

    /**
     * Validates the pressure and surface texts, rewrites them in normalized form, and fills
     * testPressureKomplett and surface for the start handler. It returns false only where a toast
     * asks for a value or a test type; the checkValues calls decide only whether a field is
     * rewritten. An empty pressure text skips the pressure part.
     */
    private boolean setValues(){

        testPressureKomplett = String.valueOf(etTestPressure.getText());

        int len = testPressureKomplett.length();
        // A single digit has no sign, so the checked radio button supplies it. With neither button
        // checked, the user is asked for the test type.
        if (len == 1){
            if (testPressureKomplett.equals("+") || testPressureKomplett.equals("-") || testPressureKomplett.equalsIgnoreCase("P") || testPressureKomplett.equalsIgnoreCase("a")){
                Toast.makeText(getActivity(), getResources().getString(R.string.giveValue), Toast.LENGTH_SHORT).show();
                return false;
            }else {

                if ((!radioBtnUeber.isChecked()) && (!radioBtnUnter.isChecked())){
                    Toast.makeText(getContext(), getResources().getString(R.string.giveTestType), Toast.LENGTH_SHORT).show();
                    return false;
                }else {
                    // Setting the flag makes setPlus or setMinus call setValues again after
                    // rewriting. That inner call sees the signed text, fills testPressureKomplett,
                    // and also processes the surface once.
                    SET_PLUS_MINUS = true;
                    if (radioBtnUeber.isChecked()) {
                        setPlus();
                    }else if (radioBtnUnter.isChecked()){
                        setMinus();
                    }
                }
            }
        } else if (len > 1){

            //get first symbol
            String z = testPressureKomplett.substring(0, 1);

            // A typed sign decides overpressure directly, whatever radio button is checked.
            if (z.equals("+") || z.equals("-")){
                overpressure = z.equals("+");

                // Cuts at the first "P": "+250 Pa" gives pressure "+250 " for the range check and
                // test "250 " for the written number; without a P, "+250" gives "+250" and "250".
                int p = testPressureKomplett.indexOf("P");
                String pressure = testPressureKomplett;
                String test;
                if (p != (-1)){
                    pressure = pressure.substring(0, p);
                    test = testPressureKomplett.substring(1, p);
                } else {
                    test = pressure.substring(1);
                }

                if (pressure.equals("") || pressure.equals(" ")){
                    Toast.makeText(getActivity(), getResources().getString(R.string.giveValue), Toast.LENGTH_SHORT).show();
                    return false;
                }else {
                    Float testPressureFloat = Float.valueOf(pressure);

                    float value = Float.valueOf(test);
                    if (checkValues.checkTestValue(testPressureFloat)) {
                        // Here the cast truncates rather than rounds: "+249.6 Pa" is written with
                        // calc.roundUp(249), whereas setPlus would use Math.round and give 250.
                        testPressureKomplett = z + calc.roundUp((int) value) + pa;
                        etTestPressure.setText(testPressureKomplett);
                    }
                }
            }else {

                // No leading sign, e.g. "250 Pa": the checked radio button decides which way it is
                // rewritten, as in the single-digit case.
                if ((!radioBtnUeber.isChecked()) && (!radioBtnUnter.isChecked())){
                    Toast.makeText(getContext(), getResources().getString(R.string.giveTestType), Toast.LENGTH_SHORT).show();
                    return false;
                }else {
                    SET_PLUS_MINUS = true;
                    if (radioBtnUeber.isChecked()) {
                        setPlus();
                    }else if (radioBtnUnter.isChecked()){
                        setMinus();
                    }
                }
            }
        }

        // The surface part runs in every case that reaches it, including after an inner setValues
        // call has already rewritten the field.
        String surfaceText = etAirPipeSurface.getText().toString();

        int len2 = surfaceText.length();
        // A single character is either a unit symbol, which is refused, or one digit, e.g. "5",
        // written as "5.0 m²".
        if (len2 == 1){
            if (surfaceText.equals("m") || surfaceText.equals("\u00B2") || surfaceText.equals("m" + "\u00B2")){
                Toast.makeText(getActivity(), getResources().getString(R.string.giveValue), Toast.LENGTH_SHORT).show();
                return false;
            }else {
                float value = Float.valueOf(surfaceText);

                if (checkValues.checkValue(value)) {
                    surface = value + quadMeter;
                    etAirPipeSurface.setText(surface);
                }
            }
        } else if (len2 > 1){
            if (surfaceText.equalsIgnoreCase("m" + "\u00B2")){
                Toast.makeText(getActivity(), getResources().getString(R.string.giveValue), Toast.LENGTH_SHORT).show();
                return false;
            }else {

                // Cuts at the first "m", so "12.5 m²" gives "12.5 " and is written back as "12.5
                // m²"; text without an "m" is parsed whole.
                int i = surfaceText.indexOf("m");
                if (i != (-1)){
                    surfaceText = surfaceText.substring(0, i);
                }

                float value = Float.valueOf(surfaceText);

                if (checkValues.checkValue(value)) {
                    surface = value + quadMeter;
                    etAirPipeSurface.setText(surface);
                }
            }
        }
        return true;
    }

    /**
     * Every outgoing frame in this class goes through the activity's sendBytes.
     */
    private void sendByteArray(byte[] byteArray){
        activity.sendBytes(byteArray);
    }

    /**
     * Scales the raw flow value by protocol: the old one uses hundredths, e.g. 1234 shows "12.34",
     * and the new one uses thousandths, e.g. 1234 shows "1.234". DecimalFormat uses the default
     * locale's decimal separator. Like the other update methods, it then sets
     * activity.RECEIVE_MODE_DATA.
     */
    public  void updateVolumeFlow(int volumeFlow){

        if (activity.oldProtocol) {
            double volumeFlowDouble = volumeFlow * 0.01;
            DecimalFormat df = new DecimalFormat("#0.00");

            tvVolumeFlow.setText(df.format(volumeFlowDouble));
        }else {

            double volumeFlowDouble = volumeFlow * 0.001;
            DecimalFormat df = new DecimalFormat("#0.000");
            tvVolumeFlow.setText(df.format(volumeFlowDouble));
        }

        activity.RECEIVE_MODE_DATA = true;
    }

    /**
     * Removes the same pressure offset that the start handler added, so the shown value is on the
     * same scale as the entry.
     */
    public  void updatePressure(int rawPressure) {
        int pressure = rawPressure - activity.calcPressure;
        tvActualPressure.setText(String.valueOf(pressure));
        activity.RECEIVE_MODE_DATA = true;
    }

    /**
     * Splits the value into whole sixties and a two-digit remainder, e.g. 125 shows "2:05" and 59
     * shows "0:59".
     */
    public  void updateTime(int time){

        int intUeber60 = time/60;

        int rest = time - (intUeber60 * 60);

        DecimalFormat df = new DecimalFormat("00");
        String format = df.format(rest);
        String resttime = intUeber60 + ":" + format;
        tvRemainingTime.setText(resttime);

        activity.RECEIVE_MODE_DATA = true;
    }

    /**
     * Also stores the value in the static speed, which the step buttons build on.
     */
    public  void updateMotorspeed(int speed){
        ManuModeFragment.speed = speed;
        String motorSpeedString = String.valueOf(speed);
        tvMotorSpeed.setText(motorSpeedString);
    }

    /**
     * Stores the total test count in the preferences.
     */
    public void setGesamtTestnummer(int anzTestGesamt){
        prefs.setAnzTestGesamt(anzTestGesamt);

        activity.RECEIVE_MODE_DATA = true;
    }

    /**
     * Puts taskType into the arguments under "name"; nothing in this class reads it back.
     */
    public static ManuModeFragment newInstance(String taskType) {
        ManuModeFragment fragment = new ManuModeFragment();
        Bundle b = new Bundle();
        b.putString("name", taskType);
        fragment.setArguments(b);
        return fragment;
    }
}
