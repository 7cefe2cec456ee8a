/*
 * Robolectric tests that connect MainActivity to a LeakTester seeded with fixed device values and
 * compare the seven homepage TextViews, in FIELDS order, with the expected strings. pairTester
 * turns Bluetooth on and seeds the tester before the activity is built, and closeTester releases
 * the tester after each test. connectAndExpect connects, polls until the homepage matches, and
 * then asserts once more so that a mismatch is reported. Each test then checks the colour of the
 * next-inspection date, and the first also checks the clock the app writes back to the tester.
 */
package com.sysanix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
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

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomepageFragmentTest {

    /**
     * This order must match the expected list in connectAndExpect, so changing one without the
     * other breaks both tests.
     */
    private static final int[] FIELDS = {R.id.tvCompany, R.id.tvDeviceName, R.id.tvHWVersion,
            R.id.tvSWVersion, R.id.tvTestReuslt, R.id.tvTestCount, R.id.tvnextInspection};

    private LeakTester tester;
    private MainActivity main;

    @Before
    public void pairTester() {
        LeakTester.bluetoothOn();
        tester = new LeakTester("AirLPT 321", "00:11:22:33:44:55");
        // hardwareVersion 105 and softwareVersion 216 show as "1.05" and "2.16" (divided by 100,
        // two decimals). errorBits 6 has two bits set, which matches "Errors (2)". testCount 42
        // shows as "42".
        tester.nameCode = 4;
        tester.hardwareVersion = 105;
        tester.softwareVersion = 216;
        tester.errorBits = 6;
        tester.testCount = 42;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void closeTester() {
        tester.close();
    }

    private TextView view(int id) {
        return main.findViewById(id);
    }

    /**
     * The texts are read fresh on every call, so runUntil can poll this until the connection has
     * filled the views.
     */
    private List<String> homepage() {
        String[] texts = new String[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            texts[i] = view(FIELDS[i]).getText().toString();
        }
        return Arrays.asList(texts);
    }

    private void connectAndExpect(String company, String serial, LocalDate lastService) {
        // The next inspection is one year after lastService, formatted as
        // day.month.two-digit-year.
        List<String> expected = Arrays.asList(company, serial, "1.05", "2.16",
                "Errors (2): Pressure sensor, Flow sensor", "42",
                lastService.plusYears(1).format(DateTimeFormatter.ofPattern("dd.MM.yy")));
        tester.connectFrom(main);
        // runUntil only waits and does not fail, so the assertEquals after it reports which texts
        // never settled.
        LeakTester.runUntil(() -> expected.equals(homepage()));
        assertEquals(expected, homepage());
    }

    @Test
    public void connectingFillsTheHomepageFromTheTesterAndSetsItsClock() {
        // Serial 3100 yields "ETS 321". A service two months ago puts the next inspection ten
        // months ahead, so it stays white.
        tester.serial = 3100;
        tester.lastService = LocalDate.now().minusMonths(2);

        connectAndExpect("ETS 321", "3100", tester.lastService);

        assertEquals(Color.WHITE, view(R.id.tvnextInspection).getCurrentTextColor());
        assertEquals("Vers 1.3.0", view(R.id.appVersionNr).getText().toString());
        LeakTester.runUntil(() -> tester.clock != null);
        LocalDate today = LocalDate.now();
        // The clock sent to the tester starts with the two-digit year, month and day. Only those
        // three are compared, so the time of day cannot break the test.
        assertArrayEquals(new int[]{today.getYear() % 100, today.getMonthValue(), today.getDayOfMonth()},
                Arrays.copyOf(tester.clock, 3));
    }

    @Test
    public void anOverdueInspectionIsHighlightedAndAnOlderSerialNamesThe216() {
        // Serial 2500 yields "ETS 216". A service two years ago puts the next inspection a year in
        // the past, which turns both the date and its title yellow.
        tester.serial = 2500;
        tester.lastService = LocalDate.now().minusYears(2);

        connectAndExpect("ETS 216", "2500", tester.lastService);

        assertEquals(Color.YELLOW, view(R.id.tvnextInspection).getCurrentTextColor());
        assertEquals(Color.YELLOW, view(R.id.tvnextInspectionTitle).getCurrentTextColor());
    }
}
