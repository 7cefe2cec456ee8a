/*
 * Robolectric tests for the setup page at pager position 4. They cover logo picking through the
 * Gallery provider, and the test duration and factor Z sent from number pickers, with the factor
 * read back on reconnection. They also cover the seven-line log header loaded from and saved to a
 * LeakTester, frames that share one read with a header line, retries for empty header lines, and
 * the clock frame from the date/time dialog. setUp and tearDown both end any log-header safety
 * thread still running and reset the static secondTime, so no state carries from one test into the
 * next. Tests that need the tester connect through Pages before opening the page.
 */
package com.sysanix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.airleben.airlpt216.R;
import com.application.MyApplication;
import com.helper.Constants;
import com.helper.SettingsPreferences;
import com.standin.LeakTester;
import com.welredor.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetupFragmentTest {

    /**
     * The field order matches tester.header indices 0 to 6, which header() and the save test rely
     * on.
     */
    private static final int[] HEADER = {R.id.etCompany, R.id.etStreet, R.id.etPlace, R.id.etMail,
            R.id.etInternetaddress, R.id.etAdditionalText, R.id.etAdditionalText1};

    private LeakTester tester;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View page;

    /** The gallery: answers the app's query for the picked image's file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before each pick. A null path gives a row holding null, which is the
         * case where the logo is kept.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns one row with the column named as the caller asks, whatever the projection
            // holds.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws InterruptedException {
        endLogHeaderSafetyThreads(); // one left by a setup page of an earlier test class would ask again
        // secondTime is static, so it is reset here before the page is created.
        ReflectionHelpers.setStaticField(SetupFragment.class, "secondTime", false);
        LeakTester.bluetoothOn();
        tester = new LeakTester("AirLPT 216", "00:11:22:33:44:55");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Clears the intents started during setup, so the next started activity read in a test is
        // the gallery pick.
        shadowOf(activity).clearNextStartedActivities();
    }

    @After
    public void tearDown() throws InterruptedException {
        endLogHeaderSafetyThreads();
        tester.close();
        controller.pause().stop().destroy(); // onPause resets the static secondTime
    }

    /** Opens the Setup tab. */
    private void open() {
        page = Pages.show(activity, 4, SetupFragment.class);
    }

    /** Turns a picker as the user's swipe does: it reports the new value to its listener. */
    private String turn(int id, int value) {
        NumberPicker picker = page.findViewById(id);
        // Passing true makes the picker notify its OnValueChangedListener, which setValue does not
        // do.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
        // Child 0 is the picker's text field, so this returns what the user sees: for example,
        // value 12 on the duration picker shows "60".
        return ((TextView) picker.getChildAt(0)).getText().toString();
    }

    private List<String> header() {
        List<String> texts = new ArrayList<>();
        for (int id : HEADER) {
            texts.add(((EditText) page.findViewById(id)).getText().toString());
        }
        return texts;
    }

    private long headerRequests() {
        synchronized (tester.frames) {
            // Counts only frames of exactly one byte that hold 0x57, so frames with a payload or
            // another code are excluded.
            return tester.frames.stream().filter(f -> f.length == 1 && f[0] == 0x57).count();
        }
    }

    @Test
    public void logoPickedFromTheGalleryIsCopiedAndShown() throws Exception {
        open();
        File picked = new File(activity.getCacheDir(), "logo.png");
        // An 80×40 image of one solid colour, so the size and a pixel of the displayed copy can be
        // checked.
        Bitmap logo = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        logo.eraseColor(0xFFCC0000);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.path = picked.getPath();
        // Registered under the "media" authority, so the MediaStore uri built below resolves to
        // Gallery.
        Robolectric.setupContentProvider(Gallery.class, "media");

        page.findViewById(R.id.btnSearchLogo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri image = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        // Returns the pick result as the gallery would, with image 7 as data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));

        // The copy must land in the app's directory on external storage under the picked file's
        // name, byte for byte.
        File copy = new File(new File(Environment.getExternalStorageDirectory(),
                activity.getString(R.string.directoryName)), "logo.png");
        assertTrue(copy.isFile());
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(copy.toPath()));
        SettingsPreferences prefs = new SettingsPreferences(activity);
        assertTrue(prefs.getIsLogoSaved());
        assertEquals(copy.getPath(), prefs.getLogoName());
        Bitmap shown = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        // A width of 20 shows the 80-pixel image was scaled down for display, while pixel (5,5)
        // still has the picked colour.
        assertEquals(20, shown.getWidth());
        assertEquals(0xFFCC0000, shown.getPixel(5, 5));

        Gallery.path = null; // a pick without a file path leaves the logo
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(copy.getPath(), prefs.getLogoName());

        File shorter = new File(activity.getCacheDir(), "go.png"); // a name ending the saved one
        Files.copy(picked.toPath(), shorter.toPath());
        Gallery.path = shorter.getPath();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        // The saved name switches to go.png in the same directory, even though the old name
        // already ends with "go.png".
        assertEquals(new File(copy.getParentFile(), "go.png").getPath(), prefs.getLogoName());
    }

    @Test
    public void testDurationAndFactorZGoToTheTesterAndTheFactorComesBackUnchanged() {
        // The factor picker shows the tester's value after connecting, so pressing OK unchanged
        // sends 150 back.
        tester.factorZ = 150;
        Pages.connect(tester, activity);
        open();

        page.findViewById(R.id.btnOkLdkZ).performClick(); // the factor shown: the tester's
        // Waits for a two-byte 0x48 payload. 150 fits in the low byte, so the high byte is 0.
        assertTrue(LeakTester.runUntil(() -> tester.last(0x48).length == 2));
        assertArrayEquals(new byte[]{(byte) 150, 0}, tester.last(0x48));

        // turn returns the shown text: value 12 shows "60", which must arrive as testDuration 60.
        // Value 528 = 0x0210 goes out as the bytes 0x10 and 0x02 and shows as "0,0528".
        assertEquals("60", turn(R.id.numberPicker, 12));
        page.findViewById(R.id.btnOkTestdauer).performClick();
        assertEquals("0,0528", turn(R.id.numberPickerLdkZ, 528)); // 0x0210: both bytes escaped
        page.findViewById(R.id.btnOkLdkZ).performClick();
        assertTrue(LeakTester.runUntil(() -> tester.testDuration == 60 && tester.factorZ == 528));

        // reconnected, the app asks the tester for its factor (0x48) again
        MainActivity.FACTOR_Z_INT = 0;
        // With both the static and the stored factor at 0, only the tester's answer after
        // reconnecting can bring 528 back.
        MainActivity.prefs.setFactorLdkZInt(0);
        // The tester drops the link, and the activity must register the disconnect before
        // connectFrom is called again.
        tester.drop();
        assertTrue(LeakTester.runUntil(() -> !activity.isConnected()));
        tester.connectFrom(activity);
        assertTrue(LeakTester.runUntil(() -> MainActivity.FACTOR_Z_INT == 528));
        assertEquals(528, MainActivity.prefs.getFactorLdkZInt());
    }

    @Test
    public void logHeaderIsLoadedLineByLineAndSavedBack() {
        String[] lines = {"Airleben\u0010GmbH", "Hauptstr. 1", "12345 K\u00f6ln", "info@example.de",
                "www.example.de", "Zusatz", "Zusatz 1"}; // line 1 holds a DLE: escaped both ways
        // The lines are copied into the tester before connecting, so they are there when the page
        // asks for them.
        System.arraycopy(lines, 0, tester.header, 0, 7);
        Pages.connect(tester, activity);
        open();
        ProgressBar progress = page.findViewById(R.id.progressBar);
        EditText company = page.findViewById(R.id.etCompany);
        // While the header loads, the progress bar shows and the fields take no input (TYPE_NULL).
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(InputType.TYPE_NULL, company.getInputType());

        assertTrue(LeakTester.runUntil(() -> header().equals(Arrays.asList(lines))));
        assertTrue(LeakTester.runUntil(() -> progress.getVisibility() == View.GONE));
        assertEquals(InputType.TYPE_CLASS_TEXT, company.getInputType());
        assertEquals(1, headerRequests()); // all lines came: no retry

        String[] saved = {lines[0], "Ringstr. 2", "80331 M\u00fcnchen", "mail@example.de",
                "www.example.com", "Pr\u00fcfer", ""};
        // saved ends with an empty line, so an empty line must also reach the tester. The fields
        // are written in HEADER order.
        for (int i = 0; i < 7; i++) {
            ((EditText) page.findViewById(HEADER[i])).setText(saved[i]);
        }
        page.findViewById(R.id.btnSave).performClick();
        // Waits until the tester holds exactly the saved lines.
        assertTrue(LeakTester.runUntil(() -> Arrays.equals(saved, tester.header)));
    }

    /** A header line and the frame right behind it come in one read; the next read's frame follows. */
    @Test
    public void framesBehindAHeaderLineInTheSameReadAreReadToo() {
        String[] lines = {"Airleben", "Hauptstr. 1", "12345 K\u00f6ln", "info@example.de",
                "www.example.de", "Zusatz", "Zusatz 1"};
        System.arraycopy(lines, 0, tester.header, 0, 7);
        Pages.connect(tester, activity);
        open();
        // Waits for loading to finish, so the injected reads below are not mixed with the page's
        // own requests.
        assertTrue(LeakTester.runUntil(() -> page.findViewById(R.id.progressBar).getVisibility() == View.GONE));
        // A MESSAGE_READ message with the length in arg1, sent to the application's handler,
        // reaches the app as bytes read from the tester.
        Handler handler = ((MyApplication) activity.getApplication()).getHandler();

        // line 1, then serial 256 (low byte 0); the tester's answer to the request for line 2 is the next read
        byte[] read = {2, 'W', 'N', 'e', 'u', 0, 3, 2, 'P', 0, 1, 3};
        // Two frames arrive in one read, each between 2 and 3. The first is a 'W' header line
        // "Neu" ended by 0. The second is 'P' with the bytes 0 and 1, giving 0 + 256 × 1 = 256, so
        // the zero low byte must not end parsing.
        handler.obtainMessage(Constants.MESSAGE_READ, read.length, -1, read).sendToTarget();
        // The serial arriving shows that the frame after the header line was parsed, and
        // header().get(0) shows the line itself.
        assertTrue(LeakTester.runUntil(() -> activity.SERIAL_NUMBER == 256));
        assertEquals("Neu", header().get(0));

        byte[] factorZ = {2, 'H', 0x2C, 1, 3}; // 300
        // 0x2C + 256 × 1 = 44 + 256 = 300. This frame comes in its own read and must still be
        // parsed after the combined one.
        handler.obtainMessage(Constants.MESSAGE_READ, factorZ.length, -1, factorZ).sendToTarget();
        assertTrue(LeakTester.runUntil(() -> MainActivity.FACTOR_Z_INT == 300));
    }

    @Test
    public void emptyHeaderLinesAreAskedForTwiceMoreThenTheFieldsAreFreed() {
        tester.header[0] = "Airleben";
        Pages.connect(tester, activity);
        open();
        ProgressBar progress = page.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());

        assertTrue(LeakTester.runUntil(() -> progress.getVisibility() == View.GONE));
        // One request plus two retries; then the page stops asking and frees the fields with what
        // it received.
        assertEquals(3, headerRequests());
        assertEquals("Airleben", header().get(0));
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) page.findViewById(R.id.etPlace)).getInputType());
    }

    /** Lets the running log header check give up instead of asking the tester again, and waits for it. */
    private static void endLogHeaderSafetyThreads() throws InterruptedException {
        SetupFragment.logHeaderRetries = 2; // no more retries
        // Re-reads the static on each pass, so a thread started meanwhile is joined too. The loop
        // ends when the field is null or its thread has finished.
        for (Thread t; (t = SetupFragment.logHeaderSafetyThread) != null && t.isAlive(); ) {
            t.join();
        }
    }

    private LinearLayout dateTimeDialog() {
        // Clearing the clock lets ok() wait for the frame from this dialog, not an earlier one.
        tester.clock = null;
        page.findViewById(R.id.btn_setDateTime).performClick();
        LeakTester.run(100); // shown and laid out
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom view holds a LinearLayout with the TimePicker at index 0 and the
        // CalendarView at index 1.
        return (LinearLayout) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
    }

    private int[] ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Presses OK and waits until the tester has received a new clock.
        assertTrue(LeakTester.runUntil(() -> tester.clock != null));
        return tester.clock;
    }

    @Test
    public void dateAndTimePickedInTheDialogGoToTheTester() {
        Pages.connect(tester, activity);
        open();
        LinearLayout dateTime = dateTimeDialog();
        int hour = LocalTime.now().getHour() < 12 ? 14 : 3; // not the phone's hour
        TimePicker time = (TimePicker) dateTime.getChildAt(0);
        time.setHour(hour);
        time.setMinute(0); // a full hour
        CalendarView calendar = (CalendarView) dateTime.getChildAt(1);
        Calendar shown = Calendar.getInstance();
        shown.setTimeInMillis(calendar.getDate()); // it opens on the month of its date
        ViewGroup months = (ViewGroup) ((ViewGroup) calendar.getChildAt(0)).getChildAt(0);
        for (int i = 0; i < months.getChildCount(); i++) {
            View month = months.getChildAt(i);
            if (month.getLeft() == months.getScrollX()) { // the month shown: its 15th is tapped
                month.getAccessibilityNodeProvider().performAction(15, AccessibilityNodeInfo.ACTION_CLICK, null);
            }
        }
        int[] clock = ok();

        // Calendar months start at 0, hence the +1, and year % 100 gives the two-digit year sent.
        assertArrayEquals(new int[]{shown.get(Calendar.YEAR) % 100, shown.get(Calendar.MONTH) + 1, 15, hour, 0},
                Arrays.copyOf(clock, 5));

        dateTimeDialog(); // opened again: its calendar shows today
        LocalDate today = LocalDate.now();
        // A freshly opened dialog defaults to today, not to the 15th picked before.
        assertArrayEquals(new int[]{today.getYear() % 100, today.getMonthValue(), today.getDayOfMonth()},
                Arrays.copyOf(ok(), 3));
    }

    @Test
    public void withTheCalendarUntouchedTodayAndThePickedTimeGoOut() {
        Pages.connect(tester, activity);
        open();
        int hour = LocalTime.now().getHour() < 12 ? 14 : 3; // not the phone's hour
        TimePicker time = (TimePicker) dateTimeDialog().getChildAt(0);
        time.setHour(hour);
        time.setMinute(16); // 0x10, escaped in the frame

        int[] clock = ok();

        LocalDate today = LocalDate.now();
        // With the calendar untouched, today goes out with the picked hour and minute 16.
        assertArrayEquals(new int[]{today.getYear() % 100, today.getMonthValue(), today.getDayOfMonth(), hour, 16},
                Arrays.copyOf(clock, 5));
    }
}
