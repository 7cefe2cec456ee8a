/*
 * Runs complete auto tests against a LeakTester over the emulated Bluetooth link. runAutoTest
 * fills the auto tab, confirms the start dialog and waits for the result screen. Along the way it
 * checks that Wi-Fi is off and a CallBlocker receiver is registered only while the test runs.
 * assertResult recomputes the averages and every class limit from what the tester received and
 * compares them with the shown text, allowing half the device's unit. The protocol tests then try
 * the print button and the two ways back to MainActivity. setUp resets static flags, since they
 * outlive each test in the same JVM.
 */
package com.welredor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.airleben.airlpt216.R;
import com.helper.CallBlocker;
import com.helper.CheckValues;
import com.helper.Constants;
import com.helper.SettingsPreferences;
import com.standin.LeakTester;
import com.sysanix.AutoModeFragment;
import com.sysanix.Pages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** An auto test run by the stand-in up to the result screen, and what that screen leads to. */
@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    /**
     * One row per class line of the result screen, in the column order assertResult indexes: 0
     * description, 1 l/s, 2 m³/h, 3 m³/s. Seven rows cover the largest class list the test
     * expects; rows past the expected classes must be blank.
     */
    private static final int[][] ROWS = {
            {R.id.tvClassDescr1, R.id.tvVolumeflowLS1, R.id.tvVolumeflowMH1, R.id.tvVolumeflowMS1},
            {R.id.tvClassDescr2, R.id.tvVolumeflowLS2, R.id.tvVolumeflowMH2, R.id.tvVolumeflowMS2},
            {R.id.tvClassDescr3, R.id.tvVolumeflowLS3, R.id.tvVolumeflowMH3, R.id.tvVolumeflowMS3},
            {R.id.tvClassDescr4, R.id.tvVolumeflowLS4, R.id.tvVolumeflowMH4, R.id.tvVolumeflowMS4},
            {R.id.tvClassDescr5, R.id.tvVolumeflowLS5, R.id.tvVolumeflowMH5, R.id.tvVolumeflowMS5},
            {R.id.tvClassDescr6, R.id.tvVolumeflowLS6, R.id.tvVolumeflowMH6, R.id.tvVolumeflowMS6},
            {R.id.tvClassDescr7, R.id.tvVolumeflowLS7, R.id.tvVolumeflowMH7, R.id.tvVolumeflowMS7}};

    private LeakTester tester;
    private MainActivity main;
    private ResultActivity result;
    private ActivityController<ResultActivity> resultController;
    /**
     * setUp turns Wi-Fi on before every test, so runAutoTest can see the app switch it off and
     * back on.
     */
    private final WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);

    @Before
    public void setUp() {
        LeakTester.bluetoothOn();
        tester = new LeakTester("AirLPT 216", "00:11:22:33:44:55");
        // The tester counts test seconds down from testDuration at tickMillis each. With these
        // values the result arrives about half a second after start, well inside runUntil's 10 s,
        // unless the app sends a duration of its own first (0x4D).
        tester.tickMillis = 100;
        tester.testDuration = 3;
        MainActivity.FROM_RESULT = false;
        MainActivity.AUSWERTUNG = false;
        MainActivity.FACTOR_Z = false;
        SettingsPreferences.ACTIVITY_FIRST_START = false;
        ReflectionHelpers.setStaticField(CheckValues.class, "SHOW_ALERT", false);
        wifi.setWifiEnabled(true);
    }

    @After
    public void closeTester() {
        tester.close();
    }

    /**
     * Idling the main looper after the click lets posted work, such as dialogs, toasts and started
     * activities, finish before the next assertion.
     */
    private static void click(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True when any receiver registered on the application is a CallBlocker whose filter takes
     * phone-state changes.
     */
    private static boolean callBlockerRegistered() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().anyMatch(r ->
                r.broadcastReceiver instanceof CallBlocker && r.intentFilter.hasAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    @Test
    public void aRepeatedStartKeepsOneCallBlockerThatARingingCallDoesNotCrash() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two disable calls and one enable call must leave no CallBlocker registered (checked
        // below), so the second disable may not add a receiver that a single enable would leave
        // behind.
        main.setConnectivityDisabled();
        main.setConnectivityDisabled();
        // A bare phone-state broadcast without extras, then a ringing call with a number; both are
        // delivered while the looper idles and must not throw.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // no telephony service here to end the call with
        shadowOf(main.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "0123");
        shadowOf(Looper.getMainLooper()).idle();

        main.setConnectivityEnable();
        assertFalse(callBlockerRegistered());
    }

    /** Connects, runs an auto test from the auto tab and opens the result screen it leads to. */
    private void runAutoTest(String pressure, int radio, String surface, int densityPosition) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Pages.connect(tester, main);
        View page = Pages.show(main, 1, AutoModeFragment.class);
        ((EditText) page.findViewById(R.id.etTestPressure)).setText(pressure);
        click(page.findViewById(radio));
        ((EditText) page.findViewById(R.id.etAirPipeSurface)).setText(surface);
        ((Spinner) page.findViewById(R.id.spDensityClass_auto)).setSelection(densityPosition);
        click(page.findViewById(R.id.btn_start));
        // Clearing here means the only activity the looper can start later is the one that follows
        // the test run, which runUntil waits for.
        shadowOf(main).clearNextStartedActivities();
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));

        // during the test: Wi-Fi off, incoming calls blocked
        assertFalse(wifi.isWifiEnabled());
        assertTrue(callBlockerRegistered());

        // runUntil advances the main looper in step with real time while the tester's thread plays
        // the test; it gives up after 10 s and then returns false.
        assertTrue(LeakTester.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
        // By the time the result screen is started, Wi-Fi is back on and the CallBlocker receiver
        // has been removed.
        assertTrue(wifi.isWifiEnabled());
        assertFalse(callBlockerRegistered());
        // The controller is kept so that the home-button test can take the result screen through
        // pause, stop and destroy.
        resultController = Robolectric.buildActivity(ResultActivity.class, intent).setup();
        result = resultController.get();
    }

    private String shown(int id) {
        return ((TextView) result.findViewById(id)).getText().toString();
    }

    private void assertShown(double expected, int id, double tolerance) {
        // The screen shows decimal commas, so they become dots before parsing.
        assertEquals(expected, Double.parseDouble(shown(id).replace(',', '.')), tolerance);
    }

    /** The averages and each class limit (factor x p^0.65 x A) in l/s, m³/h and m³/s. */
    private void assertResult(int[] classes, String[] factors, double unit) {
        // The tester stores the raw value, the pressure in Pa plus 3500: 3250 gives -250 and 3800
        // gives 300.
        int pressure = tester.testPressure - 3500;
        assertEquals(String.valueOf(pressure), shown(R.id.tvAverageTestPressure));
        assertShown(tester.leak, R.id.tvAverageVolumeflow, 0.0005);
        assertShown(tester.leak * 3.6, R.id.tvAverageVolumeflowMH, 0.005);
        assertShown(tester.leak / 1000, R.id.tvAverageVolumeflowMS, 0.0000005);
        // Surface arrives in tenths of m², hence the /10. For example, 300 Pa and a surface of 80
        // give 300^0.65 ≈ 40.75, times 8 m², about 326.
        double spread = Math.pow(Math.abs(pressure), 0.65) * tester.surface / 10.0;
        for (int i = 0; i < ROWS.length; i++) {
            // Rows past the expected classes must be blank in all four columns, so their texts
            // joined together must be empty.
            if (i >= classes.length) {
                assertEquals("", shown(ROWS[i][0]) + shown(ROWS[i][1]) + shown(ROWS[i][2]) + shown(ROWS[i][3]));
                continue;
            }
            assertEquals(result.getString(classes[i]), shown(ROWS[i][0]));
            // An empty factor string counts as a limit of 0, which is how LeakTester computes the
            // limits it sends.
            double ls = factors[i].isEmpty() ? 0 : Double.parseDouble(factors[i].replace(',', '.')) * spread;
            // The tester rounds limits to the device unit (0.01 l/s old, 0.001 new), so the shown
            // value may be off by half a unit, plus half a step of the last shown digit. For the
            // new protocol that makes 0.0005 + 0.0005 = 0.001 l/s.
            assertShown(ls, ROWS[i][1], unit / 2 + 0.0005);
            assertShown(ls * 3.6, ROWS[i][2], 3.6 * unit / 2 + 0.005);
            assertShown(ls / 1000, ROWS[i][3], unit / 2000 + 0.0000005);
        }
    }

    @Test
    public void oldProtocolResultShowsClassesAToZRefusesDevicePrintAndGoesHomeWithInputsCleared() {
        // Serial 2500 and software 140 are both below LeakTester's old-protocol limits of 3000 and
        // 150, so the old protocol is used.
        tester.serial = 2500;
        tester.softwareVersion = 140;
        tester.leak = 0.8;
        // The under-pressure radio button turns 250 Pa into 3500 − 250 = 3250, and spinner
        // position 2 arrives as class 3, as the next two lines expect.
        runAutoTest("250", R.id.radioBtnUnter, "400", 2); // class A above 327.67 l/s

        assertEquals(3250, tester.testPressure);
        assertEquals(3, tester.densityClass);
        // Passes because the 0.8 l/s leak lies within the limit of class C, the third class, which
        // is the one received.
        assertEquals(result.getString(R.string.testOk) + " " + result.getString(R.string.testOk2), shown(R.id.tvResult));
        // "0,01" is factor Z for the tester's default factorZ of 100 ten-thousandths.
        assertResult(new int[]{R.string.classA, R.string.classB, R.string.classC, R.string.classD, R.string.classZ},
                new String[]{Constants.faktorDichtheitsklasseA, Constants.faktorDichtheitsklasseB,
                        Constants.faktorDichtheitsklasseC, Constants.faktorDichtheitsklasseD, "0,01"}, 0.01);

        // In the old protocol, printing on the device only shows a warning: after 300 ms of
        // running, no 0x45 frame has reached the tester.
        click(result.findViewById(R.id.btn_printProtocol));
        assertEquals(result.getString(R.string.warningPrintProtocol), ShadowToast.getTextOfLatestToast());
        LeakTester.run(300);
        assertNull(tester.last(0x45));

        click(result.findViewById(R.id.btn_toHomepage));
        Intent home = shadowOf(result).getNextStartedActivity();
        assertTrue(result.isFinishing());
        // The result screen must be destroyed before checking that its service connection is no
        // longer bound.
        resultController.pause().stop().destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(
                ReflectionHelpers.getField(result, "serviceConnection")));
        // The home intent reopens MainActivity on page 0, with the auto-test inputs stored in the
        // settings cleared; an empty density class reads as -1.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        assertEquals(0, again.mViewPager.getCurrentItem());
        SettingsPreferences prefs = new SettingsPreferences(again);
        assertEquals("", prefs.getPressureAutoTest());
        assertEquals("", prefs.getSurfaceAutoTest());
        assertEquals(-1, prefs.getDensityClassAutoTest());
    }

    @Test
    public void newProtocolResultShowsTheAtcClassesPrintsOnTheDeviceAndGoesBackToTheTest() {
        // The default serial 3100 and software 216 select the new protocol. Over-pressure 300 Pa
        // arrives as 3800, and spinner position 5 as class 1.
        runAutoTest("300", R.id.radioBtnUeber, "8", 5);

        assertEquals(3800, tester.testPressure);
        assertEquals(1, tester.densityClass);
        // The tester's default leak of 0.5 l/s is above the limit of class 1 at 8 m², so the test
        // fails.
        assertEquals(result.getString(R.string.testNotOk) + " " + result.getString(R.string.testNotOk2), shown(R.id.tvResult));
        assertResult(new int[]{R.string.classATC1, R.string.classATC2, R.string.classATC3, R.string.classATC4,
                        R.string.classATC5, R.string.classATC6, R.string.classATCZ},
                new String[]{Constants.faktorDichtheitsklasseATC1, Constants.faktorDichtheitsklasseATC2,
                        Constants.faktorDichtheitsklasseATC3, Constants.faktorDichtheitsklasseATC4,
                        Constants.faktorDichtheitsklasseATC5, Constants.faktorDichtheitsklasseATC6, "0,01"}, 0.001);

        click(result.findViewById(R.id.btn_printProtocol));
        // In the new protocol, the print button sends a 0x45 frame to the device.
        assertTrue(LeakTester.runUntil(() -> tester.last(0x45) != null));

        click(result.findViewById(R.id.btn_toTest));
        Intent back = shadowOf(result).getNextStartedActivity();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        // Idles once more after setup, so posted work, such as the switch to the auto tab, has run
        // before the current item is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, again.mViewPager.getCurrentItem());
        View page = Pages.show(again, 1, AutoModeFragment.class);
        // The pressure comes back with its sign and unit, not as the "300" typed.
        assertEquals("+300 Pa", ((EditText) page.findViewById(R.id.etTestPressure)).getText().toString());
        assertTrue(((RadioButton) page.findViewById(R.id.radioBtnUeber)).isChecked());
        // stored with the trailing space of "8.0 ", so shown as "8.0  m²"
        assertEquals("8.0 m\u00B2", ((EditText) page.findViewById(R.id.etAirPipeSurface)).getText().toString().replace("  ", " "));
        assertEquals(5, ((Spinner) page.findViewById(R.id.spDensityClass_auto)).getSelectedItemPosition());
    }
}
