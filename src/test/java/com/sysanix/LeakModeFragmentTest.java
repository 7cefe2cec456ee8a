/*
 * Robolectric tests for the leak-mode page at pager position 3. After connecting a LeakTester,
 * they fill or clear the pressure and duration fields, then confirm or decline the start dialog.
 * They then check the frames the tester received, the live values shown, Wi-Fi, the wake lock and
 * the stored test state. setUp switches off the fragment's static showAlert flag before the
 * activity is built, connects through Pages and keeps the page view. Every helper idles the main
 * looper after a click, so dialogs and toasts exist before they are read.
 */
package com.sysanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.airleben.airlpt216.R;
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
public class LeakModeFragmentTest {

    private LeakTester tester;
    private MainActivity activity;
    private View page;
    private WifiManager wifi;

    @Before
    public void setUp() {
        LeakTester.bluetoothOn();
        tester = new LeakTester("AirLPT 216", "00:11:22:33:44:55");
        // This is a static field, so the value set here is already in place when the activity
        // below creates the fragment.
        ReflectionHelpers.setStaticField(LeakModeFragment.class, "showAlert", false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Pages.connect(tester, activity);
        page = Pages.show(activity, 3, LeakModeFragment.class);
        wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @After
    public void closeTester() {
        tester.close();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Fills both fields and clicks start; the caller handles the dialog or toast that results.
     */
    private void press(String pressure, String duration) {
        ((EditText) page.findViewById(R.id.etTestPressure)).setText(pressure);
        ((EditText) page.findViewById(R.id.etDuration)).setText(duration);
        page.findViewById(R.id.btn_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks start and accepts the confirmation dialog, then checks the running state: test state
     * 3 stored, lower layout shown and Wi-Fi off.
     */
    private void start() {
        page.findViewById(R.id.btn_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, MainActivity.prefs.isTestActive());
        assertEquals(View.VISIBLE, page.findViewById(R.id.llLeakMode_unten).getVisibility());
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void declinedStartLeavesWifiOnAndSendsNothing() {
        page.findViewById(R.id.btn_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Wi-Fi is still on while the dialog is open, so it is switched off only on confirmation.
        assertTrue(wifi.isWifiEnabled());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Gives any frame 300 ms to arrive before checking that none with 0x34 was sent.
        LeakTester.run(300);
        assertTrue(wifi.isWifiEnabled());
        assertNull(tester.last(0x34));
        assertEquals(0, MainActivity.prefs.isTestActive());
    }

    @Test
    public void aClearedFieldAsksForAValueAndStartsNothing() {
        // Each pair leaves one field empty or holding only its unit, e.g. " Min." carries no
        // digits.
        String[][] fields = {{"", "10 Min."}, {"100 Pa", " Min."}, {"100 Pa", ""}};
        for (String[] f : fields) {
            ShadowToast.reset();
            press(f[0], f[1]);
            assertEquals(activity.getString(R.string.giveValue), ShadowToast.getTextOfLatestToast());
        }
        // No case reached the confirmation dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aValueDialogClosedWithBackDoesNotBlockTheNextStart() {
        // "600" opens a dialog about the value. Closing it with back instead of a button must not
        // block the page, so the later start() still finds and accepts the confirmation.
        press("600", "10 Min.");
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) page.findViewById(R.id.etTestPressure)).setText("100 Pa");
        start();
    }

    @Test
    public void stopInAViewRecreatedDuringTheTestReleasesTheWakeLock() {
        start();
        // The wake lock is a static field of LeakModeFragment, so the same lock object outlives
        // the view being rebuilt.
        PowerManager.WakeLock lock = ReflectionHelpers.getStaticField(LeakModeFragment.class, "wakeLock");
        assertTrue(lock.isHeld());
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Detaching and reattaching the fragment that owns page destroys and recreates its view.
        // page is switched to the new view so that the stop click lands on the live button.
        for (Fragment f : fragments.getFragments()) {
            if (f instanceof LeakModeFragment && f.getView() == page) {
                fragments.beginTransaction().detach(f).commitNow();
                fragments.beginTransaction().attach(f).commitNow();
                page = f.getView();
            }
        }
        page.findViewById(R.id.btn_stop).performClick();
        assertFalse(lock.isHeld());
    }

    @Test
    public void theHintedPressureAndDurationAreSentLiveValuesShownAndStopEndsTheTest() {
        // Starts with the fields untouched, so the hinted values of 100 Pa and 10 min are used.
        tester.tickMillis = 100;
        start();

        assertTrue(LeakTester.runUntil(() -> tester.last(0x4C) != null));
        assertEquals(0x34, tester.mode);
        // The pressure is sent with 3500 added, so 100 Pa arrives as 3600. The 10 min duration
        // arrives as 600 seconds.
        assertEquals(3500 + 100, tester.leakPressure);
        assertEquals(10 * 60, tester.leakDuration);
        // "9:5x" means the countdown from 10:00 has begun but has not yet passed a minute.
        assertTrue(LeakTester.runUntil(() -> text(R.id.tvActualPressure).equals("100")
                && text(R.id.tvRemainingTime).matches("9:5\\d")));

        page.findViewById(R.id.btn_stop).performClick();
        assertTrue(LeakTester.runUntil(() -> tester.last(0x43) != null));
        assertEquals(View.VISIBLE, page.findViewById(R.id.llLeakMode_oben).getVisibility());
        assertEquals(0, MainActivity.prefs.isTestActive());
        // After stop the remaining time must freeze: the reading taken after 300 ms is still the
        // same 500 ms later.
        LeakTester.run(300);
        String left = text(R.id.tvRemainingTime);
        LeakTester.run(500);
        assertEquals(left, text(R.id.tvRemainingTime));
    }

    @Test
    public void theDeviceEndsTheTestAndTheStartLayoutReturns() {
        // A duration of "1" is sent as 60 seconds. With tickMillis 10, the countdown reaches 0:xx
        // and the device ends the test within the wait.
        tester.tickMillis = 10;
        ((EditText) page.findViewById(R.id.etDuration)).setText("1");
        start();

        assertTrue(LeakTester.runUntil(() -> text(R.id.tvRemainingTime).matches("0:[0-5]\\d")));
        // The start layout comes back without any stop click, so the device's end of the test was
        // handled.
        assertTrue(LeakTester.runUntil(() -> page.findViewById(R.id.llLeakMode_oben).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, page.findViewById(R.id.llLeakMode_unten).getVisibility());
        assertEquals(0, MainActivity.prefs.isTestActive());
        assertEquals(60, tester.leakDuration);
    }
}
