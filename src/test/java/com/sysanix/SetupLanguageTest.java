/*
 * Checks the setup page's language spinner against a simulated bonded Bluetooth device whose
 * socket output is captured through a pipe. bondDevice prepares the adapter, device and socket
 * before each test. start launches MainActivity in one of two ways: fresh, with a stored address
 * and an optional language, in which case it waits for the connection and moves to the setup page;
 * or from a restart intent. choose empties the pipe, selects a spinner position and returns only
 * the bytes written because of that selection. close destroys every started activity, waits for
 * the setup page's background thread to end and restores the default locale.
 */
package com.sysanix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.widget.ListView;
import android.widget.Spinner;

import com.airleben.airlpt216.R;
import com.helper.SettingsPreferences;
import com.welredor.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.PipedInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Setup's language spinner: sent to the device, app restarted in the chosen language. */
@RunWith(RobolectricTestRunner.class)
public class SetupLanguageTest {

    /**
     * Saved as the device address and given to the bonded device, so the stored address and the
     * bonded device match.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * String ids of the five action-bar tabs in tab order, compared one by one against both the
     * German and the English translations.
     */
    private static final int[] TABS = {R.string.homepage, R.string.test_auto, R.string.test_manu,
            R.string.leakmode, R.string.setup_mode};

    /**
     * Every controller started by start is kept, so close can also tear down the activity launched
     * from a restart intent.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<MainActivity>> controllers = new ArrayList<>();
    /**
     * The default locale as it was before the test, restored in close because the tests can leave
     * it changed.
     */
    private Locale locale;
    private BluetoothSocket socket;
    /**
     * The receiving end of what is written to the shadow socket; choose reads the bytes produced
     * by a selection from here.
     */
    private PipedInputStream sink;

    @Before
    public void bondDevice() throws Exception {
        locale = Locale.getDefault();
        // Granted before any activity exists, so Bluetooth calls made during onCreate are
        // permitted.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName("AirLPT 216");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // start blocks and unblocks connecting on this socket and choose reads its output sink, so
        // both helpers rely on it being created here.
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        sink = shadowOf(socket).getOutputStreamSink();
    }

    @After
    public void close() throws InterruptedException {
        for (ActivityController<MainActivity> c : controllers) {
            // Goes through pause, stop and destroy in that order, as on a device, so the
            // fragment's pause handling runs before the activity is destroyed.
            c.pause().stop().destroy(); // onPause resets SetupFragment's static secondTime
        }
        // the log header retries of the setup page must not reach the next test's connection
        for (Thread t; (t = SetupFragment.logHeaderSafetyThread) != null && t.isAlive(); ) {
            t.join();
        }
        Locale.setDefault(locale);
    }

    /** Starts MainActivity with the given stored language; connected ones end on the setup page. */
    private MainActivity start(String language, Intent intent) throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent);
        controllers.add(c);
        // Preferences are written before setup so onCreate already reads the address and the
        // language.
        SettingsPreferences prefs = new SettingsPreferences(c.get());
        prefs.setDeviceAddress(ADDRESS);
        if (language != null) {
            prefs.setLanguage(language);
        }
        // With a restart intent there is no connection wait and no page switch; the activity is
        // returned straight after setup.
        if (intent != null) {
            return c.setup().get();
        }
        // the connection waits until the first frame has built the options menu, as on a device
        shadowOf(socket).blockConnect();
        MainActivity activity = c.setup().get();
        // One simulated second on the main looper lets the first frame, including the options
        // menu, be built while connecting is still blocked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(socket).unblockConnect();
        // Polls for up to 100 × 20 ms = 2 s, idling the main looper each time so callbacks posted
        // by the connection can run.
        for (int i = 0; i < 100 && !activity.isConnected(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isConnected());
        while (shadowOf(activity).getNextStartedActivity() != null) ; // the permission request
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle(); // lays out the spinner: reports the stored language
        return activity;
    }

    /** Picks a spinner position and returns what the app wrote to the device meanwhile. */
    private byte[] choose(MainActivity activity, int position) throws Exception {
        // Discards everything written so far, such as connection traffic and the stored-language
        // report, so only bytes from the selection are returned.
        sink.skip(sink.available());
        assertNull(shadowOf(activity).getNextStartedActivity()); // opening setup restarts nothing
        ((Spinner) activity.findViewById(R.id.spLanguage)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Reads exactly what is available after idling. Writes still pending on another thread
        // would be missed.
        byte[] written = new byte[sink.available()];
        sink.read(written, 0, written.length);
        return written;
    }

    /**
     * Plain search for the first start of part in bytes, or -1 if there is none. For example,
     * bytes {9, 2, 0x47, 0, 3} and part {2, 0x47, 0, 3} give 1. A part longer than bytes never
     * enters the loop, and an empty part gives 0.
     */
    private static int indexOf(byte[] bytes, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= bytes.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (bytes[i + j] != part[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /**
     * Builds Resources for a given locale from a copy of the app's configuration, so the expected
     * strings do not depend on the current default locale.
     */
    private Resources resources(Locale locale) {
        Configuration configuration = new Configuration(app.getResources().getConfiguration());
        configuration.setLocale(locale);
        return app.createConfigurationContext(configuration).getResources();
    }

    @Test
    public void choosingGermanSendsItAndRestartsTheAppInGerman() throws Exception {
        // English is stored first so that choosing position 0, which is Deutsch, is a real change.
        MainActivity english = start("en", null);

        // The expected four bytes may appear anywhere among the written bytes, not only at the
        // start.
        assertTrue(indexOf(choose(english, 0), new byte[]{2, 0x47, 0, 3}) >= 0);
        Intent restart = shadowOf(english).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // The restart is launched with no stored language and no connection wait, so the German
        // texts must come from what the app applied before restarting.
        MainActivity german = start(null, restart);
        Resources de = resources(Locale.GERMAN);
        Resources en = resources(Locale.ENGLISH);
        ActionBar bar = german.getSupportActionBar();
        for (int i = 0; i < TABS.length; i++) {
            assertEquals(de.getString(TABS[i]), bar.getTabAt(i).getText().toString());
            // The inequality guards against strings with no translation, where matching the German
            // resource alone would prove nothing.
            assertNotEquals(en.getString(TABS[i]), bar.getTabAt(i).getText().toString());
        }
        ListView drawer = german.findViewById(R.id.left_drawer);
        String[] entries = new String[drawer.getAdapter().getCount()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = (String) drawer.getAdapter().getItem(i);
        }
        assertArrayEquals(de.getStringArray(R.array.navigation_array), entries);
        // Entry 5 is also required to differ from its English text, so a drawer left in English
        // cannot pass.
        assertNotEquals(en.getStringArray(R.array.navigation_array)[5], entries[5]);
    }

    @Test
    public void duringATestTheLanguageStaysAndChoosingTheOneInUseSendsNothing() throws Exception {
        MainActivity activity = start(null, null); // nothing stored yet: the default, English, is shown
        assertEquals("en", Locale.getDefault().getLanguage());
        // Position 1 is English and position 0 is Deutsch, as the second choice below relies on.
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spLanguage)).getSelectedItemPosition());
        SettingsPreferences prefs = new SettingsPreferences(activity);
        // Marks a test as running. Language changes are refused until it is cleared.
        prefs.setTestActive(1);

        byte[] written = choose(activity, 0);

        // Checks that not even the first two bytes of a language frame were written.
        assertEquals(-1, indexOf(written, new byte[]{2, 0x47}));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("en", prefs.getLanguage());
        // The refusal is reported through the activeTest toast.
        assertEquals(activity.getString(R.string.activeTest), ShadowToast.getTextOfLatestToast());

        // the spinner shows Deutsch now: choosing English, still in use, sends nothing either
        prefs.setTestActive(0);
        // The language in use is still English, so choosing position 1 must neither send nor
        // restart anything.
        written = choose(activity, 1);

        assertEquals(-1, indexOf(written, new byte[]{2, 0x47}));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("en", prefs.getLanguage());
    }
}
