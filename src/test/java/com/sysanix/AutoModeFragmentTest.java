package com.sysanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.airleben.airlpt216.R;
import com.helper.CheckValues;
import com.helper.SettingsPreferences;
import com.standin.LeakTester;
import com.welredor.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AutoModeFragmentTest {

    private LeakTester tester;
    private MainActivity activity;
    private View page;

    @Before
    public void setUp() {
        LeakTester.bluetoothOn();
        tester = new LeakTester("AirLPT 216", "00:11:22:33:44:55");
        tester.tickMillis = 100;
        tester.testDuration = 100;
        MainActivity.FROM_RESULT = false;
        ReflectionHelpers.setStaticField(CheckValues.class, "SHOW_ALERT", false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = Pages.show(activity, 1, AutoModeFragment.class);
    }

    @After
    public void closeTester() {
        tester.close();
    }

    private void type(int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        page.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the pressure, chooses the test type (0: keeps the one chosen), confirms the start and stops the test. */
    private void startAndStop(String pressure, int testType) {
        type(R.id.etTestPressure, pressure);
        if (testType != 0) {
            click(testType);
        }
        confirmStart();
        click(R.id.btn_stop);
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 252 Pa overpressure, 16.57 m², ATC 5, confirmed. */
    private void startTest() {
        type(R.id.etTestPressure, "252");
        click(R.id.radioBtnUeber);
        type(R.id.etAirPipeSurface, "16.57");
        ((Spinner) page.findViewById(R.id.spDensityClass_auto)).setSelection(1);
        confirmStart();
    }

    private void confirmStart() {
        // Every start that passes the input checks first asks in a dialog titled communicationOff.
        // Only the positive button goes on to start the test.
        click(R.id.btn_start);
        assertEquals(activity.getString(R.string.communicationOff),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void surfaceCalculatorFillsTheSurfaceField() {
        type(R.id.etHeight, "0.5");
        page.findViewById(R.id.btn_calculate).performClick();
        // Height alone is not enough, so the calculator asks for the missing values.
        assertEquals(activity.getString(R.string.giveMissingValues), ShadowToast.getTextOfLatestToast());

        type(R.id.etWidth, "0.3");
        type(R.id.etLength, "10");
        page.findViewById(R.id.btn_calculate).performClick();
        // The surface is 2 × (0.5 + 0.3) × 10 = 16.0, written with the m² unit.
        assertEquals("16.0 m\u00B2", ((EditText) page.findViewById(R.id.etAirPipeSurface)).getText().toString());
    }

    @Test
    public void missingOrOutOfRangeInputsAreRefused() {
        Pages.connect(tester, activity);
        type(R.id.etAirPipeSurface, "16.5");
        click(R.id.btn_start);
        // The checks fail in this order: a surface without a pressure, then a pressure without a
        // test type, then a pressure that is not a number.
        assertEquals(activity.getString(R.string.allValues), ShadowToast.getTextOfLatestToast());

        type(R.id.etTestPressure, "250");
        click(R.id.btn_start);
        assertEquals(activity.getString(R.string.giveTestType), ShadowToast.getTextOfLatestToast());

        type(R.id.etTestPressure, "p");
        click(R.id.radioBtnUeber);
        click(R.id.btn_start);
        assertEquals(activity.getString(R.string.giveValue), ShadowToast.getTextOfLatestToast());

        type(R.id.etTestPressure, "-7000");
        click(R.id.btn_start);
        // -7000 is out of range and is refused with a dialog instead of a toast.
        assertEquals(activity.getString(R.string.valuePressure), dialogMessage());
        answer(AlertDialog.BUTTON_POSITIVE);

        type(R.id.etTestPressure, "+250");
        type(R.id.etAirPipeSurface, "2500");
        click(R.id.btn_start);
        assertEquals(activity.getString(R.string.valueSurface), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().cancel(); // closed with back: the next start is asked
        shadowOf(Looper.getMainLooper()).idle();
        type(R.id.etAirPipeSurface, "16.5");
        click(R.id.btn_start);
        assertEquals(activity.getString(R.string.communicationOff),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The negative answer cancels the start. The 300 that follows gives time for a start frame
        // 0x32 to show up, and none may reach the tester.
        answer(AlertDialog.BUTTON_NEGATIVE);

        LeakTester.run(300);
        assertNull(tester.last(0x32));
    }

    @Test
    public void aConfirmedTestSendsItsFramesShowsLiveValuesAndStops() {
        Pages.connect(tester, activity);
        startTest();

        // The checks below run only once frame 0x37 has reached the tester.
        assertTrue(LeakTester.runUntil(() -> tester.last(0x37) != null));
        assertEquals(0x32, tester.mode);
        // The 252 typed is sent rounded up to the next multiple of 5, giving 255. The surface
        // 16.57 arrives as 165, with the rest after the tenths dropped. Spinner index 1 arrives as
        // class 5.
        assertEquals(3500 + 255, tester.testPressure);
        assertEquals(165, tester.surface);
        assertEquals(5, tester.densityClass);
        assertTrue(LeakTester.runUntil(() -> text(R.id.tvActualPressure).equals("255")
                && text(R.id.tvVolumeFlow).equals("0.500") && text(R.id.tvRemainingTime).matches("1:[0-3]\\d")));
        assertEquals(View.VISIBLE, page.findViewById(R.id.llTestAuto_unten).getVisibility());

        // the view is dropped (page 3 shown, without a scroll) and made anew during the test: stop still frees the screen lock
        PowerManager.WakeLock lock = ReflectionHelpers.getStaticField(AutoModeFragment.class, "wakeLock");
        assertTrue(lock.isHeld());
        activity.mViewPager.setCurrentItem(3, false);
        activity.mViewPager.setCurrentItem(1, false);
        page = Pages.show(activity, 1, AutoModeFragment.class);
        assertEquals(View.VISIBLE, page.findViewById(R.id.llTestAuto_unten).getVisibility());

        click(R.id.btn_stop);
        // The stop click itself releases the lock.
        assertFalse(lock.isHeld());
        // Stopping must send frame 0x43 to the tester.
        assertTrue(LeakTester.runUntil(() -> tester.last(0x43) != null));
        LeakTester.run(300);
        String left = text(R.id.tvRemainingTime);
        LeakTester.run(500);
        // After stop the countdown stays frozen: the remaining time read after 300 is unchanged
        // 500 later.
        assertEquals(left, text(R.id.tvRemainingTime));
    }

    /** The test type signs the pressure; the type stored at start (restored from the result screen) is the sign sent. */
    @Test
    public void theTestTypeSignsThePressureAndIsStoredAsSent() {
        Pages.connect(tester, activity);
        SettingsPreferences prefs = new SettingsPreferences(activity);
        type(R.id.etAirPipeSurface, "8");
        // The radio button decides the sign: -250 typed with overpressure chosen is stored as
        // +250.
        startAndStop("-250", R.id.radioBtnUeber);
        assertEquals("+250 ", prefs.getPressureAutoTest());
        assertTrue(prefs.getOverpressureAutoTest());
        startAndStop("+250", R.id.radioBtnUnter);
        assertEquals("-250 ", prefs.getPressureAutoTest());
        assertFalse(prefs.getOverpressureAutoTest());
        // Without a radio click, the typed sign is kept: +250 is stored, with overpressure true.
        startAndStop("+250", 0);
        assertEquals("+250 ", prefs.getPressureAutoTest());
        assertTrue(prefs.getOverpressureAutoTest());

        type(R.id.etTestPressure, "250.4");
        click(R.id.radioBtnUeber);
        // A radio click also rewrites the field: it drops the decimals, sets the sign and adds the
        // Pa unit.
        assertEquals("+250 Pa", text(R.id.etTestPressure));
        type(R.id.etTestPressure, "250.4");
        click(R.id.radioBtnUnter);
        assertEquals("-250 Pa", text(R.id.etTestPressure));
    }

    @Test
    public void noLiveDataWithinFiveSecondsGivesAnErrorAndTheInputsBack() {
        Pages.connect(tester, activity);
        startTest();
        // After tester.drop(), the page must end the test on its own.
        tester.drop();

        // The error toast is awaited with a longer limit than the default one.
        assertTrue(LeakTester.runUntil(() -> activity.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertEquals(View.VISIBLE, page.findViewById(R.id.llTestAuto_oben).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.llTestAuto_unten).getVisibility());
        assertEquals(0, MainActivity.prefs.isTestActive());
        assertNull(tester.last(0x42));
    }

    @Test
    public void printProtocolIsSentWithTheNewProtocolOnly() {
        Pages.connect(tester, activity);
        click(R.id.btnPrintProtocol);
        // With the new protocol, the print button sends frame 0x45.
        assertTrue(LeakTester.runUntil(() -> tester.last(0x45) != null));

        activity.oldProtocol = true;
        click(R.id.btnPrintProtocol);
        assertEquals(activity.getString(R.string.warningPrintProtocol), ShadowToast.getTextOfLatestToast());
        LeakTester.run(300);
        // With oldProtocol set, only the warning toast shows. The count stays at the single frame
        // from the first click.
        assertEquals(1, tester.frames.stream().filter(f -> f[0] == 0x45).count());
    }
}
