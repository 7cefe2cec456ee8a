/*
 * Runs the automatic leak test screen. The user enters a test pressure, a test surface (typed, or
 * calculated from three dimensions) and a density class, picks over- or underpressure, and starts
 * the test through the activity's byte link. On start, setValues rewrites the pressure and surface
 * fields into a signed "N Pa" and "N m²" form. The click handler then turns them into frames of
 * start byte, command byte, payload and end byte, and sends them after a confirmation dialog.
 * While a test runs, updatePressure, updateVolumeFlow and updateTime fill the live readouts, and
 * the test ends through the stop button or setAuswertung. The views, activity, preferences, wake
 * lock and ring buffer are static, so every instance shares them, while the preferences keep the
 * running flag and the last settings across view rebuilds.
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
import com.connection.BtConnection.mKommandos;
import com.helper.CheckValues;
import com.helper.CustomOnItemSelectedListener;
import com.helper.CustomOnItemSelectedListenerNewLDK;
import com.helper.RingBuffer;
import com.helper.SetLowHighByteCalc;
import com.helper.SettingsPreferences;
import com.zenbevex.ConnectionStartTimer;

import java.text.DecimalFormat;

/**
 * Every instance method works on the static view and state fields, so the views found by the most
 * recent onCreateView are the ones all instances read and write.
 */
public class AutoModeFragment extends Fragment {

    private Spinner mSpinner;
    /**
     * Normalized field texts written by setValues, such as "+200 Pa" and "12.5 m²". The start
     * handler strips the unit by dropping the last two characters, which leaves a trailing space
     * that Double.valueOf trims.
     */
    private String testPressureKomplett, surface;
    private static LinearLayout llTestAuto_oben, llTestAuto_unten;
    private EditText etLength, etWidth, etHeight;
    private static EditText etTestPressure, etAirPipeSurface;
    private SetLowHighByteCalc calc;
    /**
     * Evaluation data last passed to setAuswertung, which also stores it in the preferences.
     */
    private int[] data;
    private static TextView tvActualPressure, tvVolumeFlow, tvRemainingTime;
    private static MainActivity activity;
    private CheckValues checkValues;
    /**
     * Supplies the command tables: dict holds complete byte arrays that are sent as they are, and
     * dictE holds single values that become the start, command and end bytes of the frames built
     * on start.
     */
    private BtConnection btConnection = new BtConnection();
    private String pa = " Pa";
    private String quadMeter = " m\u00B2";
    /**
     * Set by setUserVisibleHint once a view exists. When it is true, onCreateView skips attaching
     * the radio listeners and filling the spinner, because setUserVisibleHint does both itself.
     */
    private boolean isViewShown = false;
    /**
     * SET_PLUS_MINUS is set by setValues before it calls setPlus or setMinus, and nothing here
     * clears it, so from then on both methods call setValues again after rewriting the field.
     * overpressure holds the chosen direction and is saved with the other settings when a test is
     * started.
     */
    private boolean SET_PLUS_MINUS = false, overpressure;
    private static RadioButton radioBtnUeber, radioBtnUnter;
    private CustomOnItemSelectedListener customOnItemSelectedListener;
    private CustomOnItemSelectedListenerNewLDK customOnItemSelectedListenerNewLDK;
    /**
     * prefs carries the running-test flag and the last started settings, wakeLock keeps the screen
     * on during a test, and ringBuffer is emptied at each start.
     */
    private static SettingsPreferences prefs;
    private static PowerManager.WakeLock wakeLock;
    private static RingBuffer ringBuffer;

    //empty constructor needed
    public AutoModeFragment(){}

    //create new fragment
    public static AutoModeFragment newInstance(String name){

        AutoModeFragment fragment = new AutoModeFragment();

        //pass the argument to the fragment
        Bundle args = new Bundle();
        // Kept in the fragment's arguments bundle, which the framework hands back when it rebuilds
        // the fragment through the empty constructor.
        args.putString("name", name);
        fragment.setArguments(args);

        return fragment;
    }


    /**
     * Binds the layout to the static view fields and opens on the input section. It then either
     * restores the last started settings after a return from the result screen or unchecks both
     * radio buttons. If the preferences mark a test as running, it shows the live section instead.
     */
    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container,
                                          Bundle savedInstanceState) {

        //Inflate the layout for this fragment
        View myView = inflater.inflate(R.layout.test_auto, container, false);

        // The cast requires MainActivity as host; its flags, connection calls and calcPressure
        // offset are used throughout the class.
        activity = (MainActivity) getActivity();
        prefs = new SettingsPreferences(activity);
        // A fresh ring buffer is made with each view and replaces the shared one.
        ringBuffer = new RingBuffer();

        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // A screen-bright lock keeps the display on while a test runs. It is acquired when the
        // start is confirmed and released at stop or evaluation. A held lock is kept when the view
        // is made anew.
        if (wakeLock == null || !wakeLock.isHeld())
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "leaktester:MyWakeLock");

        calc = new SetLowHighByteCalc();
        checkValues = new CheckValues(getContext(), activity);

        mSpinner = (Spinner) myView.findViewById(R.id.spDensityClass_auto);

        llTestAuto_unten = (LinearLayout) myView.findViewById(R.id.llTestAuto_unten);
        llTestAuto_oben = (LinearLayout) myView.findViewById(R.id.llTestAuto_oben);

        etTestPressure = (EditText) myView.findViewById(R.id.etTestPressure);
        etAirPipeSurface = (EditText) myView.findViewById(R.id.etAirPipeSurface);
        etHeight = (EditText) myView.findViewById(R.id.etHeight);
        etWidth = (EditText) myView.findViewById(R.id.etWidth);
        etLength = (EditText) myView.findViewById(R.id.etLength);
        tvActualPressure = (TextView) myView.findViewById(R.id.tvActualPressure);
        tvVolumeFlow = (TextView) myView.findViewById(R.id.tvVolumeFlow);
        tvRemainingTime = (TextView) myView.findViewById(R.id.tvRemainingTime);

        Button btnCalculate    = (Button) myView.findViewById(R.id.btn_calculate);
        Button btnStart        = (Button) myView.findViewById(R.id.btn_start);
        Button btnStop         = (Button) myView.findViewById(R.id.btn_stop);
        Button btnPrintProtocol= (Button) myView.findViewById(R.id.btnPrintProtocol);

        radioBtnUeber =  (RadioButton) myView.findViewById(R.id.radioBtnUeber);
        radioBtnUnter =  (RadioButton) myView.findViewById(R.id.radioBtnUnter);

        // The input section starts visible and the live-values section hidden; the running-test
        // check further down swaps them.
        llTestAuto_unten.setVisibility(View.GONE);
        llTestAuto_oben.setVisibility(View.VISIBLE);

        btnStop.setOnClickListener(buttonOnClickListener);
        btnCalculate.setOnClickListener(buttonOnClickListener);
        btnStart.setOnClickListener(buttonOnClickListener);
        btnPrintProtocol.setOnClickListener(buttonOnClickListener);

        // Skipped once setUserVisibleHint has seen a view, since that method attaches the
        // listeners and refills the spinner itself.
        if (!isViewShown)
        {
            setRadioButtonListener();
            showLDK();
        }

        if (MainActivity.FROM_RESULT){
            //----------------------------- last settings->reload values ---------
            if (!(prefs.getPressureAutoTest().isEmpty())){
                String pressureAutoTest;
                // The listeners are attached before setChecked, so the restore fires
                // onCheckedChanged. That runs setPlus or setMinus on the restored text, rewrites
                // it, and shows the matching pressure notice.
                radioBtnUeber.setOnCheckedChangeListener(onCheckedChangeListener);
                radioBtnUnter.setOnCheckedChangeListener(onCheckedChangeListener);
                // The saved pressure is the start handler's text without "Pa", so appending the
                // unit string gives the field its unit back.
                pressureAutoTest = prefs.getPressureAutoTest() + activity.getResources().getString(R.string.unitPa);
                etTestPressure.setText(pressureAutoTest);
                if (prefs.getOverpressureAutoTest())
                {
                    radioBtnUeber.setChecked(true);
                    radioBtnUnter.setChecked(false);
                }
                else{
                    radioBtnUeber.setChecked(false);
                    radioBtnUnter.setChecked(true);
                }
            }
            if (!(prefs.getSurfaceAutoTest().isEmpty())){
                String surfaceAutoTest = prefs.getSurfaceAutoTest() + activity.getResources().getString(R.string.unitQuadM);
                etAirPipeSurface.setText(surfaceAutoTest);
            }
            // A negative saved index means no density class was stored. The check runs after
            // showLDK, so a saved index overrides the spinner's default selection.
            if (prefs.getDensityClassAutoTest()>-1)
                mSpinner.setSelection(prefs.getDensityClassAutoTest());

            // Cleared so the restore happens once for each return from the result screen.
            MainActivity.FROM_RESULT = false;
        }
        else
        {
            // Unchecking never runs setPlus or setMinus, because the listener acts only on a
            // button that becomes checked.
            radioBtnUeber.setChecked(false);
            radioBtnUnter.setChecked(false);
        }

        // A value of 1 marks a running test. It is set when a start is confirmed and cleared by
        // stop or setAuswertung, so a rebuilt view shows the live values instead of the inputs.
        if (prefs.isTestActive() == 1)//Test running
        {
            llTestAuto_unten.setVisibility(View.VISIBLE);
            llTestAuto_oben.setVisibility(View.GONE);
            tvActualPressure    = (TextView) myView.findViewById(R.id.tvActualPressure);
            tvVolumeFlow        = (TextView) myView.findViewById(R.id.tvVolumeFlow);
            tvRemainingTime     = (TextView) myView.findViewById(R.id.tvRemainingTime);
        }

        return myView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (this.getView() != null){
            isViewShown = true;
            setRadioButtonListener();
            if (!isVisibleToUser) {
                // These unchecks do not rewrite the pressure text, since the listener reacts only
                // to a check.
                radioBtnUeber.setChecked(false);
                radioBtnUnter.setChecked(false);
                etAirPipeSurface.setText(null);
                etTestPressure.setText(null);
                etHeight.setText(null);
                etLength.setText(null);
                etWidth.setText(null);
            }
            else {
                showLDK();
            }
        }
        else {
            isViewShown = false;
        }
    }

    /**
     * Fills the density spinner from one of two string arrays, chosen by activity.oldProtocol, and
     * keeps the matching listener in its own field. The start handler later reads the class and
     * position from the listener of the same protocol, so showLDK must have run under the protocol
     * that is active when a test is started.
     */
    private void showLDK(){

        // Create an ArrayAdapter using the string array and a default spinner layout

        if (activity.oldProtocol)//----------------------------------oldLDK
        {
            ArrayAdapter adapter = ArrayAdapter.createFromResource(getActivity(),
                    R.array.density_array, android.R.layout.simple_spinner_item);

            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Apply the adapter to the spinner
            mSpinner.setAdapter(adapter);
            customOnItemSelectedListener = new CustomOnItemSelectedListener(prefs);
            mSpinner.setOnItemSelectedListener(customOnItemSelectedListener);
        }
        else //--------------------------------------------------------------newLDK
        {
            ArrayAdapter adapter = ArrayAdapter.createFromResource(getActivity(),
                    R.array.density_array_newATC, android.R.layout.simple_spinner_item);

            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Apply the adapter to the spinner
            mSpinner.setAdapter(adapter);
            customOnItemSelectedListenerNewLDK = new CustomOnItemSelectedListenerNewLDK(prefs);
            mSpinner.setOnItemSelectedListener(customOnItemSelectedListenerNewLDK);
            // The newer list is reset to index 2 each time the spinner is filled, including each
            // time the page becomes visible again.
            mSpinner.setSelection(2);
        }
    }

    /**
     * Called from onCreateView and setUserVisibleHint. One shared listener serves both buttons and
     * tells them apart by view id.
     */
    private void setRadioButtonListener() {

        radioBtnUeber.setOnCheckedChangeListener(onCheckedChangeListener);
        radioBtnUnter.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    /**
     * Acts only when a button becomes checked. With a usable pressure text it rewrites the field
     * as positive through setPlus or as negative through setMinus.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.radioBtnUeber:
                    if (buttonView.isChecked()) {
                        String testPressure = String.valueOf(etTestPressure.getText());
                        // Empty text or just the unit shows a hint and leaves the field unchanged.
                        // "Pa" is matched in any letter case, while " Pa" matches only exactly as
                        // written.
                        if (testPressure.equals("") || testPressure.equalsIgnoreCase("Pa") || testPressure.equals(" Pa")) {
                            Toast.makeText(getContext(), getResources().getString(R.string.giveValue), Toast.LENGTH_SHORT).show();
                        } else {
                            if (!(testPressure.equals(""))) {
                                setPlus();
                            }
                        }
                    } break;
                case R.id.radioBtnUnter:
                    if (buttonView.isChecked()) {
                        String testPressure = String.valueOf(etTestPressure.getText());
                        if (testPressure.equals("") || testPressure.equalsIgnoreCase("Pa") || testPressure.equals(" Pa")) {
                            Toast.makeText(getContext(), getResources().getString(R.string.giveValue), Toast.LENGTH_SHORT).show();
                        } else {
                            if (!(testPressure.equals(""))) {
                                setMinus();
                            }
                        }
                    } break;
            }
        }
    };

    /**
     * Dispatches the stop, calculate, start and print buttons by view id.
     */
    public View.OnClickListener buttonOnClickListener = new View.OnClickListener() {

        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.btn_stop:
                    // Stop undoes the start's swipe lock and running flag, and sets the activity's
                    // result flags, before the finish command goes out.
                    activity.setSwipeEnabled(true);
                    activity.AUSWERTUNG = true;
                    activity.START_RESULTACTIVITY = false;

                    prefs.setTestActive(0);
                    // Release happens only when the lock is held, as releasing a lock that is not
                    // held throws.
                    if (wakeLock.isHeld()){
                        wakeLock.release();
                    }
                    sendByteArray(btConnection.dict.get(mKommandos.finishTest));

                    break;

                case R.id.btn_calculate:
                    calculateSurface();

                    break;

                case R.id.btn_start:

                    InputMethodManager inputManager = (InputMethodManager)
                            activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Uses this fragment's view window token, so getView must be non-null; it is
                    // non-null while its buttons can be clicked.
                    inputManager.hideSoftInputFromWindow(AutoModeFragment.this.getView().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    // Drops values buffered during an earlier run before the new start.
                    ringBuffer.clearRingBuffer();

                    String value_test = String.valueOf(etTestPressure.getText());
                    String value_air  = String.valueOf(etAirPipeSurface.getText());
                    // Both the pressure and the surface text are required. setValues then
                    // normalizes them, and all three frames are built before any dialog opens, so
                    // the values are fixed at the moment the user confirms.
                    if ((value_test.equals(""))||(value_air.equals(""))) {
                        Toast.makeText(getContext(), getResources().getString(R.string.allValues), Toast.LENGTH_SHORT).show();
                    } else {
                        if (setValues()){

                            int selectedDenClass;
                            int densityClassIndex;
                            // Cuts "Pa" from a text like "+200 Pa", leaving "+200 ", which is
                            // saved as the target pressure.
                            String test = testPressureKomplett.substring(0, testPressureKomplett.length() - 2);

                            prefs.setSollPruefdruck(test);

                            // The activity's calcPressure offset is added here and subtracted from
                            // readings in updatePressure, so the device gets offset values while
                            // the screen shows the entered one. For example, "+200 " with an
                            // offset of 5 gives 205.0 before rounding.
                            double sollPressure = Double.valueOf(test) + activity.calcPressure;
                            int sollPressureInt = calc.roundUp((int) (sollPressure));
                            byte[] sollPressureBytes = calc.setLowHighByte(sollPressureInt);
                            // A frame is start byte, command byte, the payload bytes, then end
                            // byte, so a payload of n bytes needs n+3 slots. iBuffer walks from
                            // index 2 and ends on the end-byte slot, so a two-byte payload gives
                            // five bytes.
                            byte[] writeByteSollPressure = new byte[sollPressureBytes.length + 3];

                            int iBuffer = 2;
                            writeByteSollPressure[0] = btConnection.dictE.get(mKommandos.kommandoStart).byteValue();
                            writeByteSollPressure[1] = btConnection.dictE.get(mKommandos.testPressure).byteValue();
                            for (int ipress = 0; ipress < sollPressureBytes.length; ipress++) {
                                writeByteSollPressure[iBuffer] = sollPressureBytes[ipress];
                                iBuffer++;
                            }
                            writeByteSollPressure[iBuffer] = btConnection.dictE.get(mKommandos.kommandoEnde).byteValue();

                            String testSurface = surface.substring(0, surface.length() - 2);
                            // The saved surface uses a comma as decimal mark, so "12.5 " is stored
                            // as "12,5 ", while the frame below uses the dot form.
                            String sollSurface = testSurface.replace(".", ",");

                            prefs.setPrueflingsOberflaeche(sollSurface);

                            // The surface is sent in tenths and truncated: 12.5 gives 125, and
                            // 12.57 also gives 125.
                            int sollSurfaceInt = (int) (Double.valueOf(testSurface) * 10);
                            byte[] sollSurfaceBytes = calc.setLowHighByte(sollSurfaceInt);
                            byte[] writeByteSurface = new byte[sollSurfaceBytes.length + 3];
                            iBuffer = 2;
                            writeByteSurface[0] = btConnection.dictE.get(mKommandos.kommandoStart).byteValue();
                            writeByteSurface[1] = btConnection.dictE.get(mKommandos.surface).byteValue();
                            for (int idata = 0; idata < sollSurfaceBytes.length; idata++) {
                                writeByteSurface[iBuffer] = sollSurfaceBytes[idata];
                                iBuffer++;
                            }
                            writeByteSurface[iBuffer] = btConnection.dictE.get(mKommandos.kommandoEnde).byteValue();

                            // The density class and its list position come from the listener that
                            // showLDK made for the current protocol.
                            if (activity.oldProtocol) {
                                selectedDenClass = customOnItemSelectedListener.getSelectedDenClass();
                                densityClassIndex = customOnItemSelectedListener.getPosition();
                            } else {
                                selectedDenClass = customOnItemSelectedListenerNewLDK.getSelectedDenClass();
                                densityClassIndex = customOnItemSelectedListenerNewLDK.getPosition();
                            }
                            byte[] densityByte = calc.setByte(selectedDenClass);
                            byte[] writeByteDensity = new byte[densityByte.length + 3];
                            iBuffer = 2;
                            writeByteDensity[0] = btConnection.dictE.get(mKommandos.kommandoStart).byteValue();
                            writeByteDensity[1] = btConnection.dictE.get(mKommandos.density).byteValue();
                            for (int idata = 0; idata < densityByte.length; idata++) {
                                writeByteDensity[iBuffer] = densityByte[idata];
                                iBuffer++;
                            }
                            writeByteDensity[iBuffer] = btConnection.dictE.get(mKommandos.kommandoEnde).byteValue();

                            // When checkValues reports an alert, nothing more happens here.
                            // Otherwise frames go out only with a connection and no running test,
                            // and each failing condition gets its own dialog or toast.
                            if (!checkValues.isShowAlert()) {
                                if (activity.isConnected()) {

                                    if (prefs.isTestActive() == 0)//keine aktive Pruefung
                                    {
                                        new AlertDialog.Builder(getContext())
                                                .setTitle(getResources().getString(R.string.communicationOff))
                                                .setMessage(getResources().getString(R.string.communicationOffText))
                                                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // On confirmation, the activity's connectivity and
                                                        // page swiping are disabled first. The test-mode
                                                        // command goes out next, followed by the pressure,
                                                        // surface and density frames in that order.
                                                        activity.setConnectivityDisabled();
                                                        activity.setSwipeEnabled(false);
                                                        sendByteArray(btConnection.dict.get(mKommandos.testAuto));
                                                        sendByteArray(writeByteSollPressure);
                                                        sendByteArray(writeByteSurface);
                                                        sendByteArray(writeByteDensity);

                                                        // Marks the test active; the start guard and
                                                        // onCreateView read this flag.
                                                        prefs.setTestActive(1);
                                                        new ConnectionStartTimer(2000, 1000, activity, btConnection).start();
                                                        wakeLock.acquire();

                                                        llTestAuto_unten.setVisibility(View.VISIBLE);
                                                        llTestAuto_oben.setVisibility(View.GONE);

                                                        // These are the values onCreateView restores when
                                                        // MainActivity.FROM_RESULT is set.
                                                        prefs.setPressureAutoTest(test);
                                                        prefs.setOverpressureAutoTest(overpressure);
                                                        prefs.setSurfaceAutoTest(testSurface);
                                                        prefs.setDensityClassAutoTest(densityClassIndex);
                                                    }
                                                })
                                                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Declining turns swiping back on and sends nothing.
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
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    activity.setSwipeEnabled(true);
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                }
                                // Runs whenever checkValues shows no alert, whether or not a
                                // connection exists or the dialog is confirmed.
                                prefs.setTestMode(1);   //1...Pruefmodus
                            }
                        }
                    }
                    break;

                case R.id.btnPrintProtocol:
                    // The print command is sent only under the newer protocol; the old one gets a
                    // warning toast instead.
                    if (!activity.oldProtocol) {
                        sendByteArray(btConnection.dict.get(mKommandos.startPrint));
                    } else {
                        Toast.makeText(activity, getResources().getString(R.string.warningPrintProtocol), Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Switches back to the input section without touching the fields or the test state.
     */
    public void initLayout() {

        llTestAuto_oben.setVisibility(View.VISIBLE);
        llTestAuto_unten.setVisibility(View.GONE);
    }

    /**
     * Ends a test with its evaluation data. It clears the running flag, calls getFaktorLdkZ(true)
     * on the activity, releases the screen lock and stores the data. It then blanks the live
     * readouts and the pressure and surface inputs, returns to the input section, and re-enables
     * the connectivity that confirming the start disabled.
     */
    public void setAuswertung(int[] data) {

        prefs.setTestActive(0);
        prefs.setTestMode(1);   //1...Pruefmodus
        activity.getFaktorLdkZ(true);

        if (wakeLock.isHeld()){
            wakeLock.release();
        }
        this.data = data;
        prefs.setDataArray(data);
        tvVolumeFlow.setText("");
        tvActualPressure.setText("");
        tvRemainingTime.setText("");
        etAirPipeSurface.setText("");
        etTestPressure.setText("");

        llTestAuto_oben.setVisibility(View.VISIBLE);
        llTestAuto_unten.setVisibility(View.GONE);

        activity.setConnectivityEnable();
    }

    /**
     * All three fields empty gives one hint, and some but not all empty gives another. Only with
     * all three filled does calc.calculate run, and its result is written with " m²" only if
     * checkValues.checkValue accepts it.
     */
    private void calculateSurface() {

        if ((etHeight.getText().toString().matches("")) && (etWidth.getText().toString().matches("")) && (etLength.getText().toString().matches(""))) {
            Toast.makeText(getContext(), getResources().getString(R.string.allValues), Toast.LENGTH_SHORT).show();
        } else {
            if ((!etHeight.getText().toString().matches("")) && (!etWidth.getText().toString().matches("")) && (!etLength.getText().toString().matches(""))) {
                // Float.valueOf throws NumberFormatException on text that is not a number.
                Float height = Float.valueOf(etHeight.getText().toString());
                Float width = Float.valueOf(etWidth.getText().toString());
                Float length = Float.valueOf(etLength.getText().toString());

                Float calculatedSurface;
                calculatedSurface = calc.calculate(height, width, length);
                if (checkValues.checkValue(calculatedSurface)) {
                    String ausgabe = calculatedSurface + quadMeter;
                    etAirPipeSurface.setText(ausgabe);
                }
            } else {
                Toast.makeText(getContext(), getResources().getString(R.string.giveMissingValues), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * setMinus rewrites the pressure field to the form "-N Pa" from bare digits, a leading sign,
     * or a full or partial "Pa" suffix. It records underpressure in overpressure and always shows
     * the low-pressure notice.
     */
    private void setMinus()
    {
        String testPressure = String.valueOf(etTestPressure.getText());
        int len = testPressure.length();
        if (len == 1){//eine Stelle eingegeben
            // A lone sign or unit letter carries no value, so it only gets a hint; the rewrite and
            // the notice below still follow.
            if (testPressure.equals("+") || testPressure.equals("-") || testPressure.equalsIgnoreCase("P") || testPressure.equalsIgnoreCase("a"))
            {
                Toast.makeText(getActivity(), getResources().getString(R.string.giveValue), Toast.LENGTH_SHORT).show();
            }
            else {
                String e1 = testPressure.substring(0, 1);
                if (e1.equals("-")) {
                    String st = calc.roundUp(Integer.valueOf(testPressure)) + pa;
                    etTestPressure.setText(st);
                    overpressure = false;
                }
                if (e1.equals("+")) {
                    String rest = testPressure.substring(1, testPressure.length());
                    String st = "-" + calc.roundUp(Integer.valueOf(rest)) + pa;
                    etTestPressure.setText(st);
                    overpressure = false;
                }
                if (!(e1.equals("+")) && !(e1.equals("-"))) {
                    // A lone digit such as "5" becomes "-" followed by calc.roundUp(5) and " Pa".
                    String st = "-" + calc.roundUp(Integer.valueOf(testPressure)) + pa;
                    etTestPressure.setText(st);
                    overpressure = false;
                }
            }
        }
        else {//mehr als eine Stelle eingegeben
            String e1 = testPressure.substring(0, 1);
            // e2 holds the last two characters and decides how much unit text to strip. A full
            // "Pa" removes two characters, a partial "P" or "a" removes one, and otherwise the
            // text must be a plain number for Float.valueOf.
            String e2 = testPressure.substring(testPressure.length() - 2, testPressure.length());
            if (e1.equals("-")) {
                if (e2.equals("Pa")) {
                    // For example, with "-150Pa" or "-150 Pa" the sign and "Pa" are cut,
                    // Float.valueOf trims any space, and Math.round gives 150 before calc.roundUp
                    // is applied.
                    Float press = Float.valueOf(testPressure.substring(1, testPressure.length() - 2));
                    String st = "-" + calc.roundUp(Math.round(press)) + pa;
                    etTestPressure.setText(st);
                }
                else if ((e2.endsWith("P")) || (e2.endsWith("a")))
                {
                    Float press = Float.valueOf(testPressure.substring(1, testPressure.length() - 1));
                    String st = "-" + calc.roundUp(Math.round(press)) + pa;
                    etTestPressure.setText(st);
                }
                else {
                    String rest = testPressure.substring(1, testPressure.length());
                    String sn = "-" + calc.roundUp(Math.round(Float.valueOf(rest))) + pa;
                    etTestPressure.setText(sn);
                }
                // overpressure follows the written result, not the sign as typed: the pressure is
                // now negative, so it is false in every branch.
                overpressure = false; }
            // A typed "+" is flipped here: "+150 Pa" becomes "-" followed by calc.roundUp(150) and
            // " Pa".
            if (e1.equals("+")) {
                String rest = testPressure.substring(1, testPressure.length());
                if (e2.equals("Pa")) {
                    e1 = "-";
                    Float press = Float.valueOf(rest.substring(0, rest.length() - 2));
                    String st = e1 + calc.roundUp(Math.round(press)) + pa;
                    etTestPressure.setText(st);
                }
                else if ((e2.endsWith("P")) || (e2.endsWith("a")))
                    {
                    Float press = Float.valueOf(testPressure.substring(1, testPressure.length() - 1));
                    String st = "-" + calc.roundUp(Math.round(press)) + pa;
                    etTestPressure.setText(st);
                }
                else {
                        rest = testPressure.substring(1, testPressure.length());
                        String sn = "-" + calc.roundUp(Math.round(Float.valueOf(rest))) + pa;
                        etTestPressure.setText(sn);
                    }
                overpressure = false;

            }
            // Unsigned text gets the minus sign, so "80" becomes "-" followed by calc.roundUp(80)
            // and " Pa".
            if (!(e1.equals("+")) && !(e1.equals("-")))//wenn nur Zahlen eingegeben werden
            {
                if (e2.equals("Pa")) {
                    Float press = Float.valueOf(testPressure.substring(0, testPressure.length() - 2));
                    String st = "-" + calc.roundUp(Math.round(press)) + pa;
                    etTestPressure.setText(st);
                }
                else if ((e2.endsWith("P")) || (e2.endsWith("a")))
                {
                    Float press = Float.valueOf(testPressure.substring(0, testPressure.length() - 1));
                    String st = "-" + calc.roundUp(Math.round(press)) + pa;
                    etTestPressure.setText(st);
                }
                else {
                    String sn = "-" + calc.roundUp(Math.round(Float.valueOf(testPressure))) + pa;
                    etTestPressure.setText(sn);
                }
                overpressure = false;
            }
        }

        // The notice cannot be dismissed with back or an outside tap, only with its button, which
        // just closes it.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.lowPressure)
                .setMessage(getResources().getString(R.string.correctLowPressure))
                .setCancelable(false)
                .setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();

        // Once setValues has set the flag, this call re-parses the rewritten field, so
        // testPressureKomplett and the surface text match it.
        if (SET_PLUS_MINUS) {
            setValues();
        }
    }

    /**
     * Counterpart of setMinus for overpressure: it rewrites the field as "+N Pa" from the same
     * input forms, sets overpressure to true, shows the excess-pressure notice, and re-runs
     * setValues when SET_PLUS_MINUS is set.
     */
    private void setPlus()
    {
        String testPressure = String.valueOf(etTestPressure.getText());
        int len = testPressure.length();
        if (len == 1){//eine Stelle eingegeben
            if (testPressure.equals("+") || testPressure.equals("-") || testPressure.equalsIgnoreCase("P") || testPressure.equalsIgnoreCase("a"))
            {
                Toast.makeText(getActivity(), getResources().getString(R.string.giveValue), Toast.LENGTH_SHORT).show();
            }
            else {
                String e1 = testPressure.substring(0, 1);
                if (e1.equals("+")) {

                    String e2 = testPressure.substring(testPressure.length() - 2, testPressure.length());
                    if (e2.equals("Pa")) {
                        String press = testPressure.substring(1, testPressure.length() - 2);
                        String st = e1 + calc.roundUp(Integer.valueOf(press)) + pa;
                        etTestPressure.setText(st);
                    }
                    else if ((e2.endsWith("P")) || (e2.endsWith("a")))
                    {
                        Float press = Float.valueOf(testPressure.substring(1, testPressure.length() - 1));
                        String st = "+" + calc.roundUp(Math.round(press)) + pa;
                        etTestPressure.setText(st);
                    }
                    else {
                        String rest = testPressure.substring(1, testPressure.length());
                        String sn = e1 + calc.roundUp(Integer.valueOf(rest)) + pa;
                        etTestPressure.setText(sn);
                    }
                    overpressure = true;
                }

                if (e1.equals("-")) {
                    String rest = testPressure.substring(1, testPressure.length());
                    String st = "+" + calc.roundUp(Integer.valueOf(rest)) + pa;
                    etTestPressure.setText(st);
                    overpressure = true;
                }

                // A lone digit such as "7" becomes "+" followed by calc.roundUp(7) and " Pa".
                if (!(e1.equals("+")) && !(e1.equals("-"))) {
                    String st = "+" + calc.roundUp(Integer.valueOf(testPressure)) + pa;
                    etTestPressure.setText(st);
                    overpressure = true;
                }
            }
        }
        else {//mehr als eine Stelle eingegeben
            String e1 = testPressure.substring(0, 1);
            // As in setMinus, the last two characters decide how much unit text is cut: all of
            // "Pa", one trailing "P" or "a", or nothing.
            String e2 = testPressure.substring(testPressure.length() - 2, testPressure.length());

            if (e1.equals("+")) {
                if (e2.equals("Pa")) {
                    Float press = Float.valueOf(testPressure.substring(1, testPressure.length() - 2));
                    String st = e1 + calc.roundUp(Math.round(press)) + pa;
                    etTestPressure.setText(st);
                }
                else if ((e2.endsWith("P")) || (e2.endsWith("a")))
                {
                    Float press = Float.valueOf(testPressure.substring(1, testPressure.length() - 1));
                    String st = "+" + calc.roundUp(Math.round(press)) + pa;
                    etTestPressure.setText(st);
                }
                else {
                    String rest = testPressure.substring(1, testPressure.length());
                    String sn = e1 + calc.roundUp(Math.round(Float.valueOf(rest))) + pa;
                    etTestPressure.setText(sn);
                }
                overpressure = true;
            }
            // For example, with "-90Pa", rest is "90Pa"; cutting two more characters gives "90",
            // and the field becomes "+" followed by calc.roundUp(90) and " Pa".
            if (e1.equals("-")) {
                String rest = testPressure.substring(1, testPressure.length());
                if (e2.equals("Pa")) {
                    e1 = "+";
                    Float press = Float.valueOf(rest.substring(0, rest.length() - 2));
                    String st = e1 + calc.roundUp(Math.round(press)) + pa;
                    etTestPressure.setText(st);
                }
                else if ((e2.endsWith("P")) || (e2.endsWith("a")))
                {
                    Float press = Float.valueOf(testPressure.substring(1, testPressure.length() - 1));
                    String st = "+" + calc.roundUp(Math.round(press)) + pa;
                    etTestPressure.setText(st);
                }
                else {
                        String st = "+" + calc.roundUp(Math.round(Float.valueOf(rest))) + pa;
                        etTestPressure.setText(st);
                    }
                // A typed leading "-" gives overpressure true, as the field is rewritten with "+".
                overpressure = true;
            }
            if (!(e1.equals("+")) && !(e1.equals("-")))//wenn nur Zahlen eingegeben werden
            {
                if (e2.equals("Pa")) {
                    Float press = Float.valueOf(testPressure.substring(0, testPressure.length() - 2));
                    String st = "+" + calc.roundUp(Math.round(press)) + pa;
                    etTestPressure.setText(st);
                }
                else if ((e2.endsWith("P")) || (e2.endsWith("a")))
                {
                    Float press = Float.valueOf(testPressure.substring(0, testPressure.length() - 1));
                    String st = "+" + calc.roundUp(Math.round(press)) + pa;
                    etTestPressure.setText(st);
                }
                else {
                        String st = "+" + calc.roundUp(Math.round(Float.valueOf(testPressure))) + pa;
                        etTestPressure.setText(st);
                    }
                overpressure = true;
            }
        }

        // Shown after each rewrite, and it cannot be dismissed except with its button.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.excessPressure)
                .setMessage(getResources().getString(R.string.correctExcessPressure))
                .setCancelable(false)
                .setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();

        if (SET_PLUS_MINUS)
            setValues();
    }

    /**
     * Checks and rewrites the pressure and surface fields for the start handler. It returns false
     * after a hint toast whenever input is missing, and true otherwise. Signed pressure text is
     * parsed directly, while unsigned text first needs a radio choice and is signed by setPlus or
     * setMinus, which call back into this method.
     */
    private boolean setValues()
    {
        testPressureKomplett = String.valueOf(etTestPressure.getText());
        int len = testPressureKomplett.length();

        if (len == 1) {//eine Stelle eingegeben
            if (testPressureKomplett.equals("+") || testPressureKomplett.equals("-") || testPressureKomplett.equalsIgnoreCase("P") || testPressureKomplett.equalsIgnoreCase("a"))
            {
                Toast.makeText(getActivity(), getResources().getString(R.string.giveValue), Toast.LENGTH_SHORT).show();
                return false;
            } else {
                if (!radioBtnUeber.isChecked() && !radioBtnUnter.isChecked()) {
                    Toast.makeText(getContext(), getResources().getString(R.string.giveTestType), Toast.LENGTH_SHORT).show();
                    return false;
                }
                // Set before the call so that setPlus or setMinus re-enter setValues on the signed
                // text they write.
                SET_PLUS_MINUS = true;
                if (radioBtnUeber.isChecked()) {
                    setPlus();
                } else {
                    if (radioBtnUnter.isChecked()) {
                        setMinus();
                    }
                }
            }
        }
        else {
            if (len>1) {
            String sign = testPressureKomplett.substring(0, 1);
                if ((sign.equals("+")) || (sign.equals("-"))){
                        // Here the typed sign alone sets the direction; the radio buttons are not
                        // consulted.
                        overpressure = sign.equals("+");
                        // Everything from the first "P" on is cut. For example, with "-150 Pa",
                        // pos is 5, test1 is "-150 " and keeps the sign for the range check, and
                        // test is "150 " as the magnitude; Float.valueOf trims the spaces.
                        int pos = testPressureKomplett.indexOf("P");
                        String test;
                        String test1 = testPressureKomplett;
                        if (!(pos == -1)) {
                            test1 = testPressureKomplett.substring(0, pos);
                            test = testPressureKomplett.substring(1, pos);
                        } else {
                            test = test1.substring(1);
                        }
                        if (test1.equals("") || test1.equals(" ")) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.giveValue), Toast.LENGTH_SHORT).show();
                            return false;
                        } else {
                            Float signedPressure = Float.valueOf(test1);
                            Float pressure = Float.valueOf(test);
                            if (checkValues.checkTestValue(signedPressure)) {
                                // Written only if checkValues.checkTestValue accepts the signed
                                // value. The magnitude is truncated by intValue, passed through
                                // calc.roundUp, and given its sign again.
                                testPressureKomplett = sign + calc.roundUp(pressure.intValue()) + pa;
                                etTestPressure.setText(testPressureKomplett);
                            }
                        }
                }
                else
                {
                    if (!radioBtnUeber.isChecked() && !radioBtnUnter.isChecked()) {
                        Toast.makeText(getContext(), getResources().getString(R.string.giveTestType), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    SET_PLUS_MINUS = true;
                    if (radioBtnUeber.isChecked()) {
                        setPlus();
                    } else {
                        if (radioBtnUnter.isChecked()) {
                            setMinus();
                        }
                    }
                }
            }
        }
        // The surface is handled after the pressure. When setPlus or setMinus re-entered this
        // method, the inner call has already rewritten the field, and this pass reads that "N m²"
        // form.
        String surfaceInput = etAirPipeSurface.getText().toString();
        int len2 = surfaceInput.length();
        if (len2==1) {
            //wenn man ein m eigibt und noch kein 2
            if (surfaceInput.equals("m") || (surfaceInput.equals("\u00B2"))|| (surfaceInput.equals("m\u00B2")))
            {
                Toast.makeText(getActivity(), getResources().getString(R.string.giveValue), Toast.LENGTH_SHORT).show();
                return false;
            }
            else {
                // A single digit such as "7" becomes "7.0 m²", since a Float always prints with a
                // decimal part.
                Float aFloat = Float.valueOf(surfaceInput);
                if (checkValues.checkValue(aFloat)){
                    surface = aFloat + quadMeter;
                    etAirPipeSurface.setText(surface);
                }
            }
        }
        else {
            if (len2>1){
                if (surfaceInput.equalsIgnoreCase("m\u00B2"))
                {
                    Toast.makeText(getActivity(), getResources().getString(R.string.giveValue), Toast.LENGTH_SHORT).show();
                    return false;
                }
                else
                {
                   // Text from the first "m" on is cut, so "12.5m²" and "12.5 m²" both give 12.5
                   // after Float.valueOf trims the space.
                   int posQuadMeter  = surfaceInput.indexOf("m");
                    String surfaceNumber = surfaceInput;
                    Float aFloat;
                    if (posQuadMeter != -1) {
                        surfaceNumber  = surfaceInput.substring(0, posQuadMeter);
                    }
                    aFloat = Float.valueOf(surfaceNumber);

                    // The field and surface are updated only when checkValues.checkValue accepts
                    // the value.
                    if (checkValues.checkValue(aFloat)){
                        surface = aFloat + quadMeter;
                        etAirPipeSurface.setText(surface);
                    }
                }
            }
        }
        return true;
    }

    private void sendByteArray(byte[] byteArrray) {

        // All outgoing commands from this screen go through the activity's sendBytes.
        activity.sendBytes(byteArrray);
    }

    /**
     * Under the new protocol the raw value is in thousandths, so 570 shows as 0.570, with the
     * decimal mark of the default locale. Each live update sets the activity's RECEIVE_MODE_DATA
     * flag.
     */
    public void updateVolumeFlow(int volumeFlow) {

        if (activity.oldProtocol) {// real value -> e.g. 570 -> 5,70
            DecimalFormat toTwoPlaces = new DecimalFormat("#0.00");
            double dValue = 0.01 * volumeFlow;
            tvVolumeFlow.setText(toTwoPlaces.format(dValue));
            activity.RECEIVE_MODE_DATA = true;
        } else {// three decimal places
            DecimalFormat toThreePlaces = new DecimalFormat("#0.000");
            double dValue = 0.001 * volumeFlow;
            tvVolumeFlow.setText(toThreePlaces.format(dValue));
            activity.RECEIVE_MODE_DATA = true;
        }
    }

    public void updatePressure(int rawPressure) {

        // Removes the calcPressure offset that was added to the target on start; with an offset of
        // 5, a raw 205 shows as 200.
        int pressure = rawPressure - activity.calcPressure;
        tvActualPressure.setText(String.valueOf(pressure));
        activity.RECEIVE_MODE_DATA = true;
    }

    /**
     * Shows seconds as minutes and two-digit seconds: 125 gives "2:05" and 59 gives "0:59".
     * Minutes are not capped, so 3600 gives "60:00".
     */
    public void updateTime(int seconds) {

        DecimalFormat toTwoPlaces = new DecimalFormat("00");
        String sec = toTwoPlaces.format(seconds % 60);
        String min = String.valueOf(seconds / 60);
        tvRemainingTime.setText(min + ":" + sec);
        activity.RECEIVE_MODE_DATA = true;
    }

    //mode Anwenden
    public void setGesamtTestnummer(int anzTestGesamt){
        // Stores the total test count in the preferences and, like the live updates, sets
        // RECEIVE_MODE_DATA.
        prefs.setAnzTestGesamt(anzTestGesamt);
        activity.RECEIVE_MODE_DATA = true;
    }
}
