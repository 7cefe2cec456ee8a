/*
 * Robolectric tests for the manual-mode page at pager position 2, with a LeakTester set to a
 * 60-second test. After a start with pressure and air-pipe surface filled in, they check the mode,
 * pressure, surface and density class received and the live values shown. They also check every
 * motor-speed step sent and the stop and print frames. A second test checks how the over- and
 * under-pressure radio buttons rewrite the typed pressure, and what is stored at start. setUp
 * resets FROM_RESULT and the CheckValues alert flag before the activity is built.
 */
package com.sysanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManuModeFragmentTest {

    private LeakTester tester;
    private MainActivity activity;
    private View page;

    @Before
    public void setUp() {
        LeakTester.bluetoothOn();
        tester = new LeakTester("AirLPT 216", "00:11:22:33:44:55");
        tester.tickMillis = 100;
        tester.testDuration = 60;
        // Both are statics, reset here so that an earlier test cannot carry its values into this
        // activity.
        MainActivity.FROM_RESULT = false;
        ReflectionHelpers.setStaticField(CheckValues.class, "SHOW_ALERT", false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Pages.connect(tester, activity);
        page = Pages.show(activity, 2, ManuModeFragment.class);
    }

    @After
    public void closeTester() {
        tester.close();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /**
     * Clicks every id in order and then idles the main looper once, so the work posted by all the
     * clicks runs before the caller checks.
     */
    private void click(int... ids) {
        for (int id : ids) {
            page.findViewById(id).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Decodes the speed of each 0x41 frame from two bytes, low byte first: 0xD3, 0x00 gives 211 +
     * 256 × 0 = 211. The & 0xFF is needed because Java bytes are signed.
     */
    private List<Integer> speedsSent() {
        List<Integer> speeds = new ArrayList<>();
        // Reads under the list's lock, as headerRequests does, so the loop sees a consistent list.
        synchronized (tester.frames) {
            for (byte[] f : tester.frames) {
                if (f[0] == 0x41) {
                    speeds.add((f[1] & 0xFF) + 256 * (f[2] & 0xFF));
                }
            }
        }
        return speeds;
    }

    @Test
    public void manualTestSendsItsFramesStepsTheMotorSpeedAndStops() {
        click(R.id.btn_start);
        // With both fields empty, the start click only shows the allValues toast.
        assertEquals(activity.getString(R.string.allValues), ShadowToast.getTextOfLatestToast());

        ((EditText) page.findViewById(R.id.etTestPressure)).setText("-300");
        ((EditText) page.findViewById(R.id.etAirPipeSurface)).setText("8");
        click(R.id.btn_start);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(LeakTester.runUntil(() -> tester.last(0x37) != null));
        assertEquals(0x33, tester.mode);
        // -300 Pa is sent with 3500 added, which gives 3200. The surface 8 is sent times ten, as
        // 80.
        assertEquals(3200, tester.testPressure);
        assertEquals(80, tester.surface);
        assertEquals(4, tester.densityClass);
        // Right after start the motor shows 0 and the remaining time counts down within the 60
        // seconds set.
        assertTrue(LeakTester.runUntil(() -> text(R.id.tvMotorSpeed).equals("0") && text(R.id.tvActualPressure).equals("-300")
                && text(R.id.tvVolumeFlow).equals("0.500") && text(R.id.tvRemainingTime).matches("0:\\d\\d")));

        // Each click changes the speed and sends one 0x41 frame: 100, 200, 210, 211, then 111,
        // 101, 100, seven frames in all.
        click(R.id.btn_plus100, R.id.btn_plus100, R.id.btn_plus10, R.id.btn_plus1);
        assertEquals("211", text(R.id.tvMotorSpeed));
        click(R.id.btn_minus100, R.id.btn_minus10, R.id.btn_minus1);
        assertEquals("100", text(R.id.tvMotorSpeed));
        assertTrue(LeakTester.runUntil(() -> speedsSent().size() == 7));
        assertEquals(List.of(100, 200, 210, 211, 111, 101, 100), speedsSent());
        assertEquals(100, tester.motorSpeed);

        click(R.id.btn_stop);
        assertTrue(LeakTester.runUntil(() -> tester.last(0x43) != null));
        // Printing the protocol after stop sends a 0x45 frame.
        click(R.id.btnPrintProtocol);
        assertTrue(LeakTester.runUntil(() -> tester.last(0x45) != null));
    }

    /** The test type signs the pressure typed with a unit letter or decimals; the type stored at start (restored from the result screen) is the sign sent. */
    @Test
    public void theTestTypeSignsThePressureAndIsStoredAsSent() {
        // "250P" and "250a" keep only their digits and "250.4" loses its decimals. The radio
        // button sets the sign and " Pa" is appended.
        type(R.id.etTestPressure, "250P");
        click(R.id.radioBtnUeber);
        assertEquals("+250 Pa", text(R.id.etTestPressure));
        type(R.id.etTestPressure, "250a");
        click(R.id.radioBtnUnter);
        assertEquals("-250 Pa", text(R.id.etTestPressure));
        type(R.id.etTestPressure, "250.4");
        click(R.id.radioBtnUeber);
        assertEquals("+250 Pa", text(R.id.etTestPressure));

        // "p" holds no digits, so start shows the giveValue toast instead of a dialog.
        type(R.id.etTestPressure, "p");
        type(R.id.etAirPipeSurface, "8");
        click(R.id.btn_start);
        assertEquals(activity.getString(R.string.giveValue), ShadowToast.getTextOfLatestToast());

        type(R.id.etTestPressure, "-300");
        // The last radio button clicked overrides the typed sign: "-300" with Ueber clicked last
        // is stored as "+300 ", trailing space included, with overpressure true.
        click(R.id.radioBtnUnter, R.id.radioBtnUeber, R.id.btn_start);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("+300 ", new SettingsPreferences(activity).getPressureManuTest());
        assertTrue(new SettingsPreferences(activity).getOverpressureManuTest());
    }
}
