package com.sysanix;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.welredor.MainActivity;
import com.airleben.airlpt216.R;
import com.jalrimex.LogHeaderSafetyThread;
import com.connection.BtConnection;
import com.helper.RingBuffer;
import com.helper.SetLowHighByteCalc;
import com.helper.SettingsPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Most widget and helper references are static and are reassigned on every onCreateView, so the
 * update, send and retry methods always act on the views of the most recently created instance.
 */
public class SetupFragment extends Fragment {

    /**
     * The same charset encodes header lines before they are sent and decodes lines as they are
     * received, so text keeps its characters on the round trip. Each getBytes or new String call
     * with it catches UnsupportedEncodingException.
     */
    private static final String TEXT_CODE = "CP1252";

    /**
     * Set in onCreateView. The static sendByteArray reaches the connection only through this
     * field.
     */
    private static MainActivity activity;
    private static SetLowHighByteCalc calc;
    private static SettingsPreferences prefs;

    /**
     * testDuration is the duration picker's value times 5. faktorLdkZ is the factor picker's raw
     * value, 1..700, not the shown decimal. intLanguage is the chosen spinner position, 0..5.
     */
    private int testDuration, faktorLdkZ, intLanguage;
    /**
     * Filled by the date/time dialog. mMonth is 1-based, and mDay is reset to 0 each time the
     * dialog opens.
     */
    public int mHour, mMinute, mSecond, mDay, mYear, mMonth;
    /**
     * dateText is only assigned when a day was picked in the calendar, in the form day.month.year,
     * for example "5.3.2024".
     */
    String dateText, timeText;

    /**
     * The seven log header lines, in the order company, street, place, mail, internet, text,
     * text1. They map to header indices 0..6 in MainActivity and to the commands
     * logHeader1..logHeader7.
     */
    private static EditText etCompany, etStreet, etPlace, etMail, etInternet, etText, etText1;
    /**
     * dictE supplies the single bytes that make up a frame, unboxed into byte. dict supplies whole
     * ready-made request arrays, such as the logHeader1 request.
     */
    private BtConnection btConnection = new BtConnection();
    private Spinner mSpinner;

    /**
     * The picker is started on the activity, not on the fragment, so the result reaches the
     * activity's onActivityResult first. The check in this fragment's onActivityResult uses the
     * same code.
     */
    private static final int RESULT_LOAD_IMAGE = 4;
    private final static String TAG = "SetupModeFragment";

    private static ImageView imageView;

    /**
     * A Spinner reports its initial selection once it is laid out. The first callback only sets
     * this flag, so restoring the saved language does not count as a user change. onPause clears
     * it again, so the next creation skips its first callback too.
     */
    private static boolean secondTime;

    /**
     * Reset to 0 in onCreateView and increased by each retryLogHeader call. The first and second
     * calls resend, and the third call (value 3) gives up, so a line is requested at most three
     * times.
     */
    static int logHeaderRetries; // safety so we don't end up in an endless loop trying and retrying

    /**
     * Made visible while the header lines are locked in toggleLogHeaderInput, and hidden again
     * when they are unlocked.
     */
    ProgressBar progressBar;

    /**
     * Holds only the newest thread. onCreateView and every resending retryLogHeader call create a
     * new one for the request they just sent.
     */
    static LogHeaderSafetyThread logHeaderSafetyThread;

    /**
     * Shared by the five buttons of the screen and dispatched by view id. The two OK cases build
     * the same kind of frame, with a different command byte.
     */
    private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            byte[] byteArray, kommandoArray;
            // Counts the payload bytes copied so far. It is declared inside onClick, so every
            // click starts at 0.
            int plusByteArray = 0;

            switch (v.getId()) {
                case R.id.btnOkTestdauer:
                    // The payload is whatever setLowHighByte returns for the duration. With the
                    // default picker value of 6, the duration is 30.
                    byteArray = calc.setLowHighByte(testDuration);

                    // The frame is payload plus three bytes: start, command and end. A two-byte
                    // payload gives a five-byte frame with the end byte at index 4.
                    kommandoArray = new byte[byteArray.length + 3];

                    kommandoArray[0] = btConnection.dictE.get(BtConnection.mKommandos.kommandoStart);
                    kommandoArray[1] = btConnection.dictE.get(BtConnection.mKommandos.testDurationAuMa);
                    for (int i = 0; i < byteArray.length; i++) {
                        kommandoArray[2 + plusByteArray] = byteArray[i];
                        plusByteArray++;
                    }
                    // After the loop, 2 + plusByteArray equals 2 + payload length, which is the
                    // last index of the frame.
                    kommandoArray[2 + plusByteArray] = btConnection.dictE.get(BtConnection.mKommandos.kommandoEnde);

                    // The toast appears only if sendBytes reports success. A failed send is
                    // silent.
                    if (sendByteArray(kommandoArray)) {
                        Toast.makeText(activity, getResources().getString(R.string.sendData), Toast.LENGTH_SHORT).show();
                    }
                    break;

                case R.id.btnOkLdkZ:
                    // The raw picker value is sent, not the shown decimal. The value 25, shown as
                    // "0,0025", is sent as 25.
                    byteArray = calc.setLowHighByte(faktorLdkZ);

                    kommandoArray = new byte[byteArray.length + 3];

                    kommandoArray[0] = btConnection.dictE.get(BtConnection.mKommandos.kommandoStart);
                    kommandoArray[1] = btConnection.dictE.get(BtConnection.mKommandos.faktorLdkZ);
                    for (int i = 0; i < byteArray.length; i++) {
                        kommandoArray[2 + plusByteArray] = byteArray[i];
                        plusByteArray++;
                    }
                    kommandoArray[2 + plusByteArray] = btConnection.dictE.get(BtConnection.mKommandos.kommandoEnde);

                    if (sendByteArray(kommandoArray)) {
                        Toast.makeText(activity, getResources().getString(R.string.sendData), Toast.LENGTH_SHORT).show();
                    }

                    // Stored in the static field and in the preferences whether or not the send
                    // succeeded. onCreateView restores the picker from this stored value.
                    MainActivity.FACTOR_Z_INT = faktorLdkZ;
                    prefs.setFactorLdkZInt(faktorLdkZ);
                    break;

                case R.id.btnSearchLogo:
                    // Asks any image picker for an item from external media images. The chosen
                    // image comes back with RESULT_LOAD_IMAGE.
                    Intent getIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    getActivity().startActivityForResult(getIntent, RESULT_LOAD_IMAGE);
                    break;

                case R.id.btnSave:
                    setHeader();
                    break;

                case R.id.btn_setDateTime:
                    setDateTime();
                    break;
            }
        }
    };

    /**
     * Spinner positions 0..5 stand for de, en, fr, it, sv and da. This is the same order that
     * setSpinnerSelected uses when it restores the selection.
     */
    public AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (secondTime) {
                // A new preferences object is made per selection, reading the same stored settings
                // as the shared prefs field.
                SettingsPreferences languageChange = new SettingsPreferences(getActivity());

                // Every case follows one pattern. While isTestActive is nonzero, only a toast is
                // shown and nothing is stored. Otherwise the language code is stored, but the
                // changed flag and updateLanguage follow only if the phone's default locale
                // differs. For example, picking "de" on a German locale stores "de" and does
                // nothing more.
                switch (pos) {
                    case 0:
                        if (languageChange.isTestActive() != 0) {
                            Toast.makeText(activity, getResources().getString(R.string.activeTest), Toast.LENGTH_SHORT).show();
                        } else {
                            languageChange.setLanguage("de");
                            if (!Locale.getDefault().getLanguage().equals("de")) {
                                intLanguage = 0;
                                languageChange.setChangedLanguage(true);
                                updateLanguage();
                            }
                        }
                        break;

                    case 1:
                        if (languageChange.isTestActive() != 0) {
                            Toast.makeText(activity, getResources().getString(R.string.activeTest), Toast.LENGTH_SHORT).show();
                        } else {
                            languageChange.setLanguage("en");
                            if (!Locale.getDefault().getLanguage().equals("en")) {
                                intLanguage = 1;
                                languageChange.setChangedLanguage(true);
                                updateLanguage();
                            }
                        }
                        break;

                    case 2:
                        if (languageChange.isTestActive() != 0) {
                            Toast.makeText(activity, getResources().getString(R.string.activeTest), Toast.LENGTH_SHORT).show();
                        } else {
                            languageChange.setLanguage("fr");
                            if (!Locale.getDefault().getLanguage().equals("fr")) {
                                intLanguage = 2;
                                languageChange.setChangedLanguage(true);
                                updateLanguage();
                            }
                        }
                        break;

                    case 3:
                        if (languageChange.isTestActive() != 0) {
                            Toast.makeText(activity, getResources().getString(R.string.activeTest), Toast.LENGTH_SHORT).show();
                        } else {
                            languageChange.setLanguage("it");
                            if (!Locale.getDefault().getLanguage().equals("it")) {
                                intLanguage = 3;
                                languageChange.setChangedLanguage(true);
                                updateLanguage();
                            }
                        }
                        break;

                    case 4:
                        if (languageChange.isTestActive() != 0) {
                            Toast.makeText(activity, getResources().getString(R.string.activeTest), Toast.LENGTH_SHORT).show();
                        } else {
                            languageChange.setLanguage("sv");
                            if (!Locale.getDefault().getLanguage().equals("sv")) {
                                intLanguage = 4;
                                languageChange.setChangedLanguage(true);
                                updateLanguage();
                            }
                        }
                        break;

                    case 5:
                        if (languageChange.isTestActive() != 0) {
                            Toast.makeText(activity, getResources().getString(R.string.activeTest), Toast.LENGTH_SHORT).show();
                        } else {
                            languageChange.setLanguage("da");
                            if (!Locale.getDefault().getLanguage().equals("da")) {
                                intLanguage = 5;
                                languageChange.setChangedLanguage(true);
                                updateLanguage();
                            }
                        }
                        break;
                }

            } else {
                // The first callback after creation or onPause lands here and is ignored.
                secondTime = true;
            }
         }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view gets a fresh budget of retries for loading the log header.
        logHeaderRetries = 0;

        View v = inflater.inflate(R.layout.setup_mode, container, false);

        // These three are assigned before anything else, because every send, picker and preference
        // step below uses them.
        activity = (MainActivity) getActivity();
        prefs = new SettingsPreferences(activity);
        calc = new SetLowHighByteCalc();
        RingBuffer ringBuffer = activity.ringBuffer;

        mSpinner = v.findViewById(R.id.spLanguage);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.language_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        // The listener is attached before setSpinnerSelected runs further down. The selection made
        // there fires the first callback, and secondTime absorbs it.
        mSpinner.setOnItemSelectedListener(itemSelectedListener);

        NumberPicker np = v.findViewById(R.id.numberPicker);
        NumberPicker.Formatter f = new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                // Shows the stored value times 5, so the range 6..60 appears as 30..300.
                return "" + i * 5;
            }
        };
        np.setMinValue(6);
        np.setMaxValue(60);
        np.setFormatter(f);
        // setMinValue(6) raises the picker's initial value to 6, so testDuration starts at 30
        // until the picker is moved.
        testDuration = np.getValue() * 5;
        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                testDuration = newVal * 5;
            }
        });

        NumberPicker ldkZ = v.findViewById(R.id.numberPickerLdkZ);
        // One label per factor step. Label i reads (i + 1) * 0.0001 with four decimals and a comma
        // separator, so index 0 is "0,0001" and index 699 is "0,0700".
        String[] pickerValues = new String[700];
        for (int i = 0; i < pickerValues.length; i++) {
            DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
            decimalFormatSymbols.setDecimalSeparator((','));

            DecimalFormat decimalFormat = new DecimalFormat("#0.0000", decimalFormatSymbols);
            pickerValues[i] = decimalFormat.format((i + 1) * 0.0001);
        }

        // The range 1..700 holds exactly 700 values, which matches the label array length that
        // setDisplayedValues needs. Value v shows pickerValues[v - 1], which is v * 0.0001.
        ldkZ.setMinValue(1);
        ldkZ.setMaxValue(700);
        ldkZ.setDisplayedValues(pickerValues);
        ldkZ.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                faktorLdkZ = newVal;
            }
        });

        // setValue does not call the change listener, so the restored value has to be copied into
        // faktorLdkZ by hand on the next line.
        ldkZ.setValue(prefs.getFactorLdkZInt());
        faktorLdkZ = ldkZ.getValue(); // the factor shown is the one sent

        Button btnOkDauer = v.findViewById(R.id.btnOkTestdauer);
        btnOkDauer.setOnClickListener(buttonOnClickListener);
        Button btnOkFakLdkZ = v.findViewById(R.id.btnOkLdkZ);
        btnOkFakLdkZ.setOnClickListener(buttonOnClickListener);
        Button btSearchLogo = v.findViewById(R.id.btnSearchLogo);
        btSearchLogo.setOnClickListener(buttonOnClickListener);
        Button btnSetDateTime = v.findViewById(R.id.btn_setDateTime);
        btnSetDateTime.setOnClickListener(buttonOnClickListener);

        // imageView must be assigned before initImageView, which writes to it.
        imageView = v.findViewById(R.id.imageView);
        initImageView();

        etCompany = v.findViewById(R.id.etCompany);
        etStreet = v.findViewById(R.id.etStreet);
        etPlace = v.findViewById(R.id.etPlace);
        etMail = v.findViewById(R.id.etMail);
        etInternet = v.findViewById(R.id.etInternetaddress);
        etText = v.findViewById(R.id.etAdditionalText);
        etText1 = v.findViewById(R.id.etAdditionalText1);

        Button btnSave = v.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(buttonOnClickListener);

        // This runs after the adapter and listener are in place, so the stored language appears
        // selected without being resent.
        setSpinnerSelected();

        progressBar = v.findViewById(R.id.progressBar);

        if (prefs.isTestActive() == 0) { // if no test is running
            ringBuffer.clearRingBuffer(); // clear old data from buffer first

            sendByteArray(btConnection.dict.get(BtConnection.mKommandos.logHeader1)); // request first log header line

            // The thread gets the same request array and this fragment. retryLogHeader replaces it
            // with a new thread for each resend.
            logHeaderSafetyThread = new LogHeaderSafetyThread(v, btConnection.dict.get(BtConnection.mKommandos.logHeader1), this);
            logHeaderSafetyThread.start();
        }

        return v;
    }

    /**
     * Shows the saved logo when one is recorded, and otherwise the bundled drawable. showImage
     * itself falls back to the drawable if the saved file cannot be decoded.
     */
    private void initImageView() {
        if (prefs.getIsLogoSaved()) {
            showImage(true);
        } else {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.airleben_logo_2019_g));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Makes the next creation of the spinner skip its first selection callback again.
        secondTime = false;
    }

    /**
     * Builds a language frame from setByte(intLanguage) and restarts the app through its launch
     * intent with FLAG_ACTIVITY_CLEAR_TOP. When connected, the restart happens only after a
     * successful send, so a failed send leaves the new language stored but not applied. When not
     * connected, nothing is sent and the app restarts at once.
     */
    private void updateLanguage() {
        int plusByteArray = 0;

        byte[] byteArray = calc.setByte(intLanguage);
        byte[] kommandoArray = new byte[byteArray.length + 3];

        kommandoArray[0] = btConnection.dictE.get(BtConnection.mKommandos.kommandoStart);
        kommandoArray[1] = btConnection.dictE.get(BtConnection.mKommandos.language);

        for (int i = 0; i < byteArray.length; i++) {
            kommandoArray[2 + plusByteArray] = byteArray[i];
            plusByteArray++;
        }
        kommandoArray[2 + plusByteArray] = btConnection.dictE.get(BtConnection.mKommandos.kommandoEnde);

        if (activity.isConnected()) {
            if (sendByteArray(kommandoArray)) {
                Intent mStartActivity = getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName());
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mStartActivity);
            }
        } else {
            Intent mStartActivity = getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mStartActivity);
        }
    }

    /**
     * Each check is independent. A stored code outside the six known ones leaves the spinner where
     * it is.
     */
    private void setSpinnerSelected() {
        SettingsPreferences getLanguage = new SettingsPreferences(this.getActivity());
        String language = getLanguage.getLanguage();

        if (language.equals("de")) {
            mSpinner.setSelection(0);
        }
        if (language.equals("en")) {
            mSpinner.setSelection(1);
        }
        if (language.equals("fr")) {
            mSpinner.setSelection(2);
        }
        if (language.equals("it")) {
            mSpinner.setSelection(3);
        }
        if (language.equals("sv")) {
            mSpinner.setSelection(4);
        }
        if (language.equals("da")) {
            mSpinner.setSelection(5);
        }
    }

    /**
     * Stores all seven lines in the preferences and in MainActivity first, then builds one frame
     * per line and sends them. The local copies are therefore updated even if a send fails.
     */
    private void setHeader() {
        String company = String.valueOf(etCompany.getText());
        String street = String.valueOf(etStreet.getText());
        String place = String.valueOf(etPlace.getText());
        String mail = String.valueOf(etMail.getText());
        String internet = String.valueOf(etInternet.getText());
        String text = String.valueOf(etText.getText());
        String text1 = String.valueOf(etText1.getText());

        prefs.setLogHeadZeile1(company);
        prefs.setLogHeadZeile2(street);
        prefs.setLogHeadZeile3(place);
        prefs.setLogHeadZeile4(mail);
        prefs.setLogHeadZeile5(internet);
        prefs.setLogHeadZeile6(text);
        prefs.setLogHeadZeile7(text1);

        MainActivity.setLogHeader(0, company);
        MainActivity.setLogHeader(1, street);
        MainActivity.setLogHeader(2, place);
        MainActivity.setLogHeader(3, mail);
        MainActivity.setLogHeader(4, internet);
        MainActivity.setLogHeader(5, text);
        MainActivity.setLogHeader(6, text1);

        // Payload bytes start at index 2, right after the start and command bytes.
        int writeIndex = 2;
        byte[] changedArray;
        byte[] companyArray, streetArray, placeArray, mailArray, internetArray, textArray, text1Array;

        // Send company to micro
        try {
            // The line is encoded in TEXT_CODE and then passed through byteSetDLE. The frame is
            // start, logHeader1, the returned bytes, stringEnd and end. If byteSetDLE returns 2
            // bytes, the frame has 6 bytes, with stringEnd at index 4 and end at index 5.
            changedArray = calc.byteSetDLE(company.getBytes(TEXT_CODE));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            changedArray = null;
        }

        // An empty field still sends a four-byte frame with no payload, so the stored line is
        // cleared as well.
        if (changedArray.length == 0) {
            companyArray = new byte[4];
            companyArray[0] = btConnection.dictE.get(BtConnection.mKommandos.kommandoStart);
            companyArray[1] = btConnection.dictE.get(BtConnection.mKommandos.logHeader1);
            companyArray[2] = btConnection.dictE.get(BtConnection.mKommandos.stringEnd);
            companyArray[3] = btConnection.dictE.get(BtConnection.mKommandos.kommandoEnde);
        } else {
            companyArray = new byte[changedArray.length + 4];
            companyArray[0] = btConnection.dictE.get(BtConnection.mKommandos.kommandoStart);
            companyArray[1] = btConnection.dictE.get(BtConnection.mKommandos.logHeader1);

            for (int i = 0; i < changedArray.length; i++, writeIndex++) {
                companyArray[writeIndex] = changedArray[i];
            }
            // The two tail indices come from the payload length, not from writeIndex. They agree
            // because the loop leaves writeIndex at length + 2.
            companyArray[changedArray.length + 2] = btConnection.dictE.get(BtConnection.mKommandos.stringEnd);
            companyArray[changedArray.length + 3] = btConnection.dictE.get(BtConnection.mKommandos.kommandoEnde);
        }

        // writeIndex is the write index into the next frame. It must start at 2 again, right after the
        // start and command bytes.
        writeIndex = 2;

        // Send street to micro
        try {
            // Same frame layout as the company line, with the command byte logHeader2.
            changedArray = calc.byteSetDLE(street.getBytes(TEXT_CODE));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            changedArray = null;
        }

        if (changedArray.length == 0) {
            streetArray = new byte[4];
            streetArray[0] = btConnection.dictE.get(BtConnection.mKommandos.kommandoStart);
            streetArray[1] = btConnection.dictE.get(BtConnection.mKommandos.logHeader2);
            streetArray[2] = btConnection.dictE.get(BtConnection.mKommandos.stringEnd);
            streetArray[3] = btConnection.dictE.get(BtConnection.mKommandos.kommandoEnde);
        } else {
            streetArray = new byte[changedArray.length + 4];
            streetArray[0] = btConnection.dictE.get(BtConnection.mKommandos.kommandoStart);
            streetArray[1] = btConnection.dictE.get(BtConnection.mKommandos.logHeader2);

            for (int i = 0; i < changedArray.length; i++, writeIndex++) {
                streetArray[writeIndex] = changedArray[i];
            }
            streetArray[changedArray.length + 2] = btConnection.dictE.get(BtConnection.mKommandos.stringEnd);
            streetArray[changedArray.length + 3] = btConnection.dictE.get(BtConnection.mKommandos.kommandoEnde);
        }

        writeIndex = 2;

        // Send place to micro
        try {
            // Same layout, with logHeader3 for the place line.
            changedArray = calc.byteSetDLE(place.getBytes(TEXT_CODE));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            changedArray = null;
        }

        if (changedArray.length == 0) {
            placeArray = new byte[4];
            placeArray[0] = btConnection.dictE.get(BtConnection.mKommandos.kommandoStart);
            placeArray[1] = btConnection.dictE.get(BtConnection.mKommandos.logHeader3);
            placeArray[2] = btConnection.dictE.get(BtConnection.mKommandos.stringEnd);
            placeArray[3] = btConnection.dictE.get(BtConnection.mKommandos.kommandoEnde);
        } else {
            placeArray = new byte[changedArray.length + 4];
            placeArray[0] = btConnection.dictE.get(BtConnection.mKommandos.kommandoStart);
            placeArray[1] = btConnection.dictE.get(BtConnection.mKommandos.logHeader3);

            for (int i = 0; i < changedArray.length; i++, writeIndex++) {
                placeArray[writeIndex] = changedArray[i];
            }
            placeArray[changedArray.length + 2] = btConnection.dictE.get(BtConnection.mKommandos.stringEnd);
            placeArray[changedArray.length + 3] = btConnection.dictE.get(BtConnection.mKommandos.kommandoEnde);
        }

        writeIndex = 2;

        // Send mail to micro
        try {
            // Same layout, with logHeader4 for the mail line.
            changedArray = calc.byteSetDLE(mail.getBytes(TEXT_CODE));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            changedArray = null;
        }

        if (changedArray.length == 0) {
            mailArray = new byte[4];
            mailArray[0] = btConnection.dictE.get(BtConnection.mKommandos.kommandoStart);
            mailArray[1] = btConnection.dictE.get(BtConnection.mKommandos.logHeader4);
            mailArray[2] = btConnection.dictE.get(BtConnection.mKommandos.stringEnd);
            mailArray[3] = btConnection.dictE.get(BtConnection.mKommandos.kommandoEnde);
        } else {
            mailArray = new byte[changedArray.length + 4];
            mailArray[0] = btConnection.dictE.get(BtConnection.mKommandos.kommandoStart);
            mailArray[1] = btConnection.dictE.get(BtConnection.mKommandos.logHeader4);

            for (int i = 0; i < changedArray.length; i++, writeIndex++) {
                mailArray[writeIndex] = changedArray[i];
            }
            mailArray[changedArray.length + 2] = btConnection.dictE.get(BtConnection.mKommandos.stringEnd);
            mailArray[changedArray.length + 3] = btConnection.dictE.get(BtConnection.mKommandos.kommandoEnde);
        }

        writeIndex = 2;

        // Send internet to micro
        try {
            // Same layout, with logHeader5 for the internet line.
            changedArray = calc.byteSetDLE(internet.getBytes(TEXT_CODE));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            changedArray = null;
        }

        if (changedArray.length == 0) {
            internetArray = new byte[4];
            internetArray[0] = btConnection.dictE.get(BtConnection.mKommandos.kommandoStart);
            internetArray[1] = btConnection.dictE.get(BtConnection.mKommandos.logHeader5);
            internetArray[2] = btConnection.dictE.get(BtConnection.mKommandos.stringEnd);
            internetArray[3] = btConnection.dictE.get(BtConnection.mKommandos.kommandoEnde);
        } else {
            internetArray = new byte[changedArray.length + 4];
            internetArray[0] = btConnection.dictE.get(BtConnection.mKommandos.kommandoStart);
            internetArray[1] = btConnection.dictE.get(BtConnection.mKommandos.logHeader5);

            for (int i = 0; i < changedArray.length; i++, writeIndex++) {
                internetArray[writeIndex] = changedArray[i];
            }
            internetArray[changedArray.length + 2] = btConnection.dictE.get(BtConnection.mKommandos.stringEnd);
            internetArray[changedArray.length + 3] = btConnection.dictE.get(BtConnection.mKommandos.kommandoEnde);
        }

        writeIndex = 2;

        // Send text to micro
        try {
            // Same layout, with logHeader6 for the first additional text.
            changedArray = calc.byteSetDLE(text.getBytes(TEXT_CODE));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            changedArray = null;
        }

        if (changedArray.length == 0) {
            textArray = new byte[4];
            textArray[0] = btConnection.dictE.get(BtConnection.mKommandos.kommandoStart);
            textArray[1] = btConnection.dictE.get(BtConnection.mKommandos.logHeader6);
            textArray[2] = btConnection.dictE.get(BtConnection.mKommandos.stringEnd);
            textArray[3] = btConnection.dictE.get(BtConnection.mKommandos.kommandoEnde);
        } else {
            textArray = new byte[changedArray.length + 4];
            textArray[0] = btConnection.dictE.get(BtConnection.mKommandos.kommandoStart);
            textArray[1] = btConnection.dictE.get(BtConnection.mKommandos.logHeader6);

            for (int i = 0; i < changedArray.length; i++, writeIndex++) {
                textArray[writeIndex] = changedArray[i];
            }
            textArray[changedArray.length + 2] = btConnection.dictE.get(BtConnection.mKommandos.stringEnd);
            textArray[changedArray.length + 3] = btConnection.dictE.get(BtConnection.mKommandos.kommandoEnde);
        }

        writeIndex = 2;

        // Send text 1 to micro
        try {
            // Same layout, with logHeader7 for the second additional text.
            changedArray = calc.byteSetDLE(text1.getBytes(TEXT_CODE));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            changedArray = null;
        }

        if (changedArray.length == 0) {
            text1Array = new byte[4];
            text1Array[0] = btConnection.dictE.get(BtConnection.mKommandos.kommandoStart);
            text1Array[1] = btConnection.dictE.get(BtConnection.mKommandos.logHeader7);
            text1Array[2] = btConnection.dictE.get(BtConnection.mKommandos.stringEnd);
            text1Array[3] = btConnection.dictE.get(BtConnection.mKommandos.kommandoEnde);
        } else {
            text1Array = new byte[changedArray.length + 4];
            text1Array[0] = btConnection.dictE.get(BtConnection.mKommandos.kommandoStart);
            text1Array[1] = btConnection.dictE.get(BtConnection.mKommandos.logHeader7);

            for (int i = 0; i < changedArray.length; i++, writeIndex++) {
                text1Array[writeIndex] = changedArray[i];
            }
            text1Array[changedArray.length + 2] = btConnection.dictE.get(BtConnection.mKommandos.stringEnd);
            text1Array[changedArray.length + 3] = btConnection.dictE.get(BtConnection.mKommandos.kommandoEnde);
        }

        // all lines are sent in order; stops at the first failed send
        if (sendByteArray(companyArray) && sendByteArray(streetArray) && sendByteArray(placeArray)
                && sendByteArray(mailArray) && sendByteArray(internetArray) && sendByteArray(textArray)
                && sendByteArray(text1Array)) {
            // Reached only when all seven sends returned true.
            Toast.makeText(activity, getResources().getString(R.string.sendData), Toast.LENGTH_SHORT).show();
        }

    }

    public void updateLogHeaderZ1(byte[] values) {
        String display = null;

        byte[] changedArray = calc.byteDeleteDLE(values);
        try {
            display = new String(changedArray, TEXT_CODE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        MainActivity.setLogHeader(0, display);
        etCompany.setText(display);
        prefs.setLogHeadZeile1(display);
        sendByteArray(btConnection.dict.get(BtConnection.mKommandos.logHeader2));
    }

    public void updateLogHeaderZ2(byte[] values) {
        String display = null;

        byte[] changedArray = calc.byteDeleteDLE(values);
        try {
            display = new String(changedArray, TEXT_CODE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        MainActivity.setLogHeader(1, display);
        etStreet.setText(display);
        prefs.setLogHeadZeile2(display);
        sendByteArray(btConnection.dict.get(BtConnection.mKommandos.logHeader3));
    }

    public void updateLogHeaderZ3(byte[] values) {
        String display = null;

        byte[] changedArray = calc.byteDeleteDLE(values);
        try {
            display = new String(changedArray, TEXT_CODE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        MainActivity.setLogHeader(2, display);
        etPlace.setText(display);
        prefs.setLogHeadZeile3(display);
        sendByteArray(btConnection.dict.get(BtConnection.mKommandos.logHeader4));
    }

    public void updateLogHeaderZ4(byte[] values) {
        String display = null;

        byte[] changedArray = calc.byteDeleteDLE(values);
        try {
            display = new String(changedArray, TEXT_CODE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        MainActivity.setLogHeader(3, display);
        etMail.setText(display);
        prefs.setLogHeadZeile4(display);
        sendByteArray(btConnection.dict.get(BtConnection.mKommandos.logHeader5));
    }

    public void updateLogHeaderZ5(byte[] values) {
        String display = null;

        byte[] changedArray = calc.byteDeleteDLE(values);
        try {
            display = new String(changedArray, TEXT_CODE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        MainActivity.setLogHeader(4, display);
        etInternet.setText(display);
        prefs.setLogHeadZeile5(display);
        sendByteArray(btConnection.dict.get(BtConnection.mKommandos.logHeader6));
    }

    public void updateLogHeaderZ6(byte[] values) {
        String display = null;
        byte[] changedArray = calc.byteDeleteDLE(values);
        try {
            display = new String(changedArray, TEXT_CODE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // An empty line shows the additionalText string as a hint and stores an empty string in
        // the preferences. The display variable now holds the hint text, so
        // MainActivity.setLogHeader(5) receives that text, not an empty string.
        if (changedArray.length == 0) {
            display = activity.getResources().getString(R.string.additionalText);
            etText.setHint(display);
            prefs.setLogHeadZeile6("");
        } else {
            etText.setText(display);
            prefs.setLogHeadZeile6(display);
        }

        MainActivity.setLogHeader(5, display);
        sendByteArray(btConnection.dict.get(BtConnection.mKommandos.logHeader7));
    }

    public void updateLogHeaderZ7(byte[] values) {
        String display = null;
        byte[] changedArray = calc.byteDeleteDLE(values);
        try {
            display = new String(changedArray, TEXT_CODE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (changedArray.length == 0) {
            display = activity.getResources().getString(R.string.additionalText);
            etText1.setHint(display);
            prefs.setLogHeadZeile7("");
        } else {
            etText1.setText(display);
            prefs.setLogHeadZeile7(display);
        }

        MainActivity.setLogHeader(6, display);
    }

    /**
     * Returns whatever MainActivity.sendBytes reports. Because it is static, it always uses the
     * activity set by the latest onCreateView.
     */
    private static boolean sendByteArray(byte[] myByteArray) {
        return activity.sendBytes(myByteArray);
    }

    /**
     * Called for a log header request that got no answer. It counts the attempt, and on the first
     * two calls it resends the same request and starts a new safety thread for it, returning the
     * send result. On the third call it logs, unlocks the header fields and returns false without
     * sending.
     */
    public boolean retryLogHeader(byte[] array, View view, ArrayList<EditText> logHeaderLines) {
        logHeaderRetries++;

        if (logHeaderRetries > 2) {
            Log.i(TAG, "could not get data for all log header lines (they might be empty on purpose)");
            Log.i(TAG, "aborting");

            // toggleLogHeaderInput changes views, so it is posted to the UI thread instead of
            // being run on the calling thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toggleLogHeaderInput(true, logHeaderLines); // reactivate log header lines
                }
            });

            return false;
        } else {
            Log.i(TAG, "trying to load log header again");
            Log.i(TAG, "this is attempt " + (logHeaderRetries + 1));

            boolean success = sendByteArray(array);

            logHeaderSafetyThread = new LogHeaderSafetyThread(view, array, SetupFragment.this);
            logHeaderSafetyThread.start();

            return success;
        }
    }

    /**
     * enabled restores plain text input and focus, and hides the progress bar. disabled sets
     * TYPE_NULL and removes focus, so no keyboard input reaches the lines, and shows the progress
     * bar. It touches views, so it must run on the UI thread.
     */
    public void toggleLogHeaderInput(boolean enabled, ArrayList<EditText> logHeaderLines) {
        if (enabled) {
            for (EditText editText : logHeaderLines) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
            }

            progressBar.setVisibility(View.GONE);
        } else {
            for (EditText editText : logHeaderLines) {
                editText.setInputType(InputType.TYPE_NULL);
                editText.setFocusable(false);
                editText.setFocusableInTouchMode(false);
            }

            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes the text as an argument under the key "name". Arguments set this way are kept by the
     * framework when the fragment is recreated.
     */
    public static SetupFragment newInstance(String text) {
        SetupFragment f = new SetupFragment();
        Bundle b = new Bundle();

        b.putString("name", text);
        f.setArguments(b);

        return f;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick for RESULT_LOAD_IMAGE with result data is handled. Any other
        // result is ignored.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != data) {
            Uri selectedImage = data.getData();

            // The DATA column holds the picked image's file path, which the copy below reads from.
            String[] filePathColumn = {
                    MediaStore.Images.Media.DATA};

            Cursor cursor = activity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            // A provider that gives no cursor or no file path leaves the logo as it is.
            if (cursor == null) {
                return;
            }
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

            String picturePath = cursor.getString(columnIndex);
            if (picturePath == null) {
                cursor.close();
                return;
            }

            // Only the file name is kept. The copy in the app directory gets the same name as the
            // source file.
            String outputName = new File(picturePath).getName();

            // If the saved logo already has this file name, nothing is copied and imgExist is
            // shown.
            if (!new File(prefs.getLogoName()).getName().equals(outputName)) { // kontrollerer om filen findes
                saveFile(outputName, picturePath);
            } else {
                Toast.makeText(activity, getResources().getString(R.string.imgExist), Toast.LENGTH_SHORT).show();
            }
            cursor.close();
        }
    }

    /**
     * name is the file name to create in the app directory, and sourcePath is the path of the
     * picked source file.
     */
    public void saveFile(String name, String sourcePath) {
        // Makes sure the app directory exists under external storage, then copies the picked file
        // into it and shows it as the logo. If mkdirs fails, a dialog is shown when the directory
        // was never created before, and otherwise a toast is shown and the created flag is
        // cleared.
        File file = new File(Environment.getExternalStorageDirectory(),
                activity.getResources().getString(R.string.directoryName));
        if (!file.exists()) {
            if (!file.mkdirs()) {
                if (!prefs.getDirectoryCreated()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(getResources().getString(R.string.attention))
                            .setMessage(getResources().getString(R.string.unableToCreateDirSelf) +
                                    getResources().getString(R.string.directoryName) +
                                    getResources().getString(R.string.unableToCreateDirSelf2))
                            .setNeutralButton(getResources().getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }).show();
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.
                            dirDeletedUnableToCreateNewDir), Toast.LENGTH_LONG).show();
                    prefs.setDirectoryCreated(false);
                }
            }
        } else {
            if (!prefs.getDirectoryCreated()) {
                prefs.setDirectoryCreated(true);
            }
        }

        // Target path in the app directory, using the name handed in by onActivityResult.
        File file2 = new File(Environment.getExternalStorageDirectory() + "/" +
                activity.getResources().getString(R.string.directoryName) + "/" + name);
        // If the directory could not be made, createNewFile throws IOException, and the catch
        // block hides the image.
        if (!file2.exists()) {
            try {
                file2.createNewFile();
                FileChannel src = new FileInputStream(sourcePath).getChannel();
                FileChannel dst = new FileOutputStream(file2).getChannel();
                // Copies src.size() bytes from position 0 of the source into the new file.
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();

                // The preferences are updated before showImage, because showImage reads the path
                // back from getLogoName.
                prefs.setIsLogoSaved(true);
                prefs.setLogoName(file2.toString());

                showImage(true);

            } catch (IOException e) {
                e.printStackTrace();

                showImage(false);
            }
        } else {
            // When the target already exists, nothing is copied and the logo stays as it was. Only
            // the directory flag is refreshed.
            if (file.exists()) {
                prefs.setDirectoryCreated(true);
            }
        }
    }

    /**
     * true decodes the saved logo, and false hides the view while keeping its layout space.
     */
    private void showImage(boolean showImage) {
        if (showImage) {
            imageView.setVisibility(View.VISIBLE);

            File imgFile = new File(prefs.getLogoName());
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at a quarter of the width and height, so a 2000x1600 image becomes a 500x400
            // bitmap.
            options.inSampleSize = 4;
            Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);

            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                // A saved logo that cannot be decoded is forgotten, so the next initImageView
                // shows the default drawable straight away.
                prefs.setIsLogoSaved(false);
                prefs.setLogoName("");

                imageView.setImageDrawable(getResources().getDrawable(R.drawable.airleben_logo_2019_g));
            }
        } else {
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows a dialog with a 24-hour time picker and a calendar. On OK it sends a dateTime frame of
     * year, month, day, hour, minute and second.
     */
    private void setDateTime() {
        // A new dialog's calendar shows today until a day is picked in it.
        mDay = 0;
        AlertDialog.Builder dateTimeDialog = new AlertDialog.Builder(getContext());

        LayoutInflater inflater = (LayoutInflater) (getContext()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout dateTime = (LinearLayout) inflater.inflate(R.layout.set_date_time, null, false);
        // The inflated layout must hold the TimePicker as child 0 and the CalendarView as child 1,
        // or these casts fail.
        TimePicker tp = (TimePicker) dateTime.getChildAt(0);
        CalendarView cv = (CalendarView) dateTime.getChildAt(1);

        tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mHour = hourOfDay;
                mMinute = minute;
            }
        });
        // Affects only how the time is displayed. getHour returns 0..23 either way.
        tp.setIs24HourView(true);

        // This listener only fires when the user picks a day. If the calendar is left untouched,
        // mDay stays 0.
        cv.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                mYear = year;
                // CalendarView months are 0-based, so the increment turns January into 1.
                mMonth = ++month;
                mDay = dayOfMonth;
            }
        });

        dateTimeDialog.setView(dateTime);

        dateTimeDialog.setTitle(getResources().getString(R.string.setDateTime));
        dateTimeDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Hour and minute are read from the picker here as well, so the shown time is used
                // even if the picker was never moved and its listener never fired.
                mHour = tp.getHour();
                mMinute = tp.getMinute();

                Date currentTime = Calendar.getInstance().getTime();

                SimpleDateFormat simpleSeconds = new SimpleDateFormat("ss");
                // The picker has no seconds, so the second is taken from the phone clock at the
                // moment OK is pressed.
                mSecond = Integer.parseInt(simpleSeconds.format(currentTime));

                // If no day was picked in the calendar, it still shows today, so day, month and year
                // are taken from the phone's current date. The time stays the picker's.
                if (mDay == 0 || mMonth == 0 || mYear == 0) {
                    SimpleDateFormat simpleDay = new SimpleDateFormat("dd");
                    mDay = Integer.parseInt(simpleDay.format(currentTime));

                    SimpleDateFormat simpleMonth = new SimpleDateFormat("MM");
                    mMonth = Integer.parseInt(simpleMonth.format(currentTime));

                    SimpleDateFormat simpleYear = new SimpleDateFormat("yyyy");
                    mYear = Integer.parseInt(simpleYear.format(currentTime));
                } else {
                    // For example, picking 5 March 2024 gives "5.3.2024".
                    dateText = mDay + "." + mMonth + "." + mYear;
                }

                // The frame is built by hand, its six values escaped with byteSetDLE. The year goes
                // as its last two digits, which needs a four-digit year: 2024 becomes "24" and then
                // the byte 24. Month, day, hour, minute and second each go as one byte.
                byte[] values = calc.byteSetDLE(new byte[]{(byte) Integer.parseInt(String.valueOf(mYear).substring(2)),
                        (byte) mMonth, (byte) mDay, (byte) mHour, (byte) mMinute, (byte) mSecond});
                // Payload plus start, command and end bytes. The escaped values are copied to
                // index 2 onward, and the end byte goes in the last slot.
                byte[] setTime = new byte[values.length + 3];
                setTime[0] = btConnection.dictE.get(BtConnection.mKommandos.kommandoStart);
                setTime[1] = btConnection.dictE.get(BtConnection.mKommandos.dateTime);
                System.arraycopy(values, 0, setTime, 2, values.length);
                setTime[setTime.length - 1] = btConnection.dictE.get(BtConnection.mKommandos.kommandoEnde);

                // The send result is not checked, and no toast confirms this frame.
                sendByteArray(setTime);
            }
        });
        dateTimeDialog.show();
    }
}
