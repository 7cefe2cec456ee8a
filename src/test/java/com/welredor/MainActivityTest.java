/*
 * Tests the main screen's navigation and dialogs, each on a freshly set-up MainActivity with
 * Bluetooth enabled and recorded starts cleared. The tests cover five tabs kept in step with the
 * view pager, ten drawer entries that switch pages or start mail, web and site-notice intents, and
 * the way a running test blocks tab, drawer and swipe navigation. They also check the Bluetooth
 * menu item, the back-key dialogs, how refused permissions are handled, the storage folder created
 * at startup and SiteNoticeActivity's mail and call links.
 */
package com.welredor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.airleben.airlpt216.R;
import com.connection.DeviceListActivity;
import com.helper.SettingsPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** The main screen: tabs, drawer, Bluetooth item, back key, permissions, site notice. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        // Enabled before setup, so startup takes the enabled-adapter path.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears what startup started, such as the permission request, so each test sees only the
        // activities it triggers itself.
        shadowOf(activity).clearNextStartedActivities();
    }

    /**
     * Idles after the click so work the button posts, such as another dialog or an activity start,
     * has run before asserting.
     */
    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return activity.getString(id);
    }

    /**
     * Clicks with a null view, and position and id both equal to position, then idles so the
     * resulting page change or start is recorded.
     */
    private void clickDrawer(int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainScreenHasFiveTabsDrawerAndBluetoothIcon() {
        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals(5, actionBar.getTabCount());
        int[] tabs = {R.string.homepage, R.string.test_auto, R.string.test_manu, R.string.leakmode, R.string.setup_mode};
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(text(tabs[i]), actionBar.getTabAt(i).getText());
        }
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Ten entries, with the site notice at index 8; drawerEntriesOpenTabsMailWebAndSiteNotice
        // relies on the same order.
        assertEquals(10, drawer.getAdapter().getCount());
        assertEquals(text(R.string.siteNotice), drawer.getAdapter().getItem(8));
        assertTrue(activity.findViewById(R.id.bluetooth).isShown());

        // a tab switches the page, the page switches the tab
        actionBar.selectTab(actionBar.getTabAt(3));
        // Selecting a tab moves the pager, and the next lines check the reverse direction.
        assertEquals(3, activity.mViewPager.getCurrentItem());
        activity.mViewPager.setCurrentItem(2);
        assertEquals(2, actionBar.getSelectedNavigationIndex());
    }

    @Test
    public void drawerEntriesOpenTabsMailWebAndSiteNotice() {
        // Drawer positions 0 to 4 map directly onto pager pages 0 to 4.
        for (int position = 0; position < 5; position++) {
            clickDrawer(position);
            assertEquals(position, activity.mViewPager.getCurrentItem());
        }
        ShadowActivity shadow = shadowOf(activity);
        // Position 6 starts a chooser that wraps a mailto SENDTO intent carrying the request
        // subject.
        clickDrawer(6);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(activity.getString(R.string.request), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        clickDrawer(7);
        Intent web = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // Only the https scheme of the web link is checked, not its address.
        assertTrue(web.getDataString().startsWith("https://"));

        clickDrawer(8);
        // Position 8 opens SiteNoticeActivity, and position 9 opens a view intent whose address
        // contains datenschutz.
        assertEquals(SiteNoticeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        clickDrawer(9);
        Intent privacy = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertTrue(privacy.getDataString().contains("datenschutz"));
    }

    @Test
    public void whileATestRunsTabsDrawerAndSwipingStayPut() {
        // Disabling swiping stands in for a running test. The drawer then answers with the
        // activeTest toast, and the tab and the swipe both leave page 0 unchanged.
        activity.setSwipeEnabled(false);

        clickDrawer(4);
        assertEquals(0, activity.mViewPager.getCurrentItem());
        assertEquals(text(R.string.activeTest), ShadowToast.getTextOfLatestToast());
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.selectTab(actionBar.getTabAt(3));
        assertEquals(0, activity.mViewPager.getCurrentItem());

        swipeLeft();
        assertEquals(0, activity.mViewPager.getCurrentItem());

        activity.setSwipeEnabled(true);
        swipeLeft();
        // Once swiping is enabled again the same gesture moves one page, to 1.
        assertEquals(1, activity.mViewPager.getCurrentItem());
    }

    /**
     * Drags from right to left at mid height. It starts at 0.9 width, then makes ten moves of 0.08
     * width, 10 ms apart, ending at 0.9 − 0.08 × 10 = 0.1 width, and lifts at 110 ms. One
     * simulated second lets the page settle.
     */
    private void swipeLeft() {
        int width = activity.mViewPager.getWidth();
        int y = activity.mViewPager.getHeight() / 2;
        long down = SystemClock.uptimeMillis();
        dispatch(down, down, MotionEvent.ACTION_DOWN, width * 0.9f, y);
        for (int step = 1; step <= 10; step++) {
            dispatch(down, down + step * 10, MotionEvent.ACTION_MOVE, width * (0.9f - 0.08f * step), y);
        }
        dispatch(down, down + 110, MotionEvent.ACTION_UP, width * 0.1f, y);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    private void dispatch(long down, long time, int action, float x, float y) {
        // Each event is built with metaState 0, dispatched straight to the pager and recycled
        // afterwards.
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        activity.mViewPager.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void bluetoothItemOpensDeviceList() {
        shadowOf(activity).clickMenuItem(R.id.bluetooth);
        // The device list is started for a result with REQUEST_CONNECT_DEVICE, so the chosen
        // device comes back through onActivityResult.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_CONNECT_DEVICE, started.requestCode);
    }

    @Test
    public void backKeyAsksBeforeClosingAndWarnsDuringATest() {
        // With no test running, back shows closeAppText, and its neutral button finishes the
        // activity.
        activity.onBackPressed();
        AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.closeAppText), shadowOf(close).getMessage().toString());
        click(close, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyDuringATestAsksToFinishTheTestFirst() {
        // Marks a test as running through the static prefs, which makes back warn first.
        MainActivity.prefs.setTestActive(1);
        activity.onBackPressed();
        AlertDialog finishTest = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.alertActiveTest), shadowOf(finishTest).getMessage().toString());

        // The negative button leaves the activity running.
        click(finishTest, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // The positive button of the test warning leads on to the usual close dialog.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.closeAppText), shadowOf(close).getMessage().toString());
    }

    @Test
    public void permissionsAreRequestedAndRefusalForGoodOpensSettings() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 2 is the one startup used; the handler below is called with the same code.
        assertEquals(2, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.BLUETOOTH_CONNECT));
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CALL_PHONE));

        String[] permissions = {Manifest.permission.BLUETOOTH_CONNECT};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // refused once: the system may still ask again, so no alert
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT, true);
        // While the system may still ask again, a refusal shows no alert.
        activity.onRequestPermissionsResult(2, permissions, denied);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // refused for good: the alert leads to the app's settings
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT, false);
        // Once a refusal is permanent, the alert appears, and its neutral button opens this app's
        // details page in the system settings.
        activity.onRequestPermissionsResult(2, permissions, denied);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.permissionsText), shadowOf(alert).getMessage().toString());
        click(alert, DialogInterface.BUTTON_NEUTRAL);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), settings.getData());
    }

    @Test
    public void logoFolderIsCreatedAtStart() {
        // Startup creates a folder named directoryName under external storage and records that in
        // the preferences.
        File folder = new File(Environment.getExternalStorageDirectory(), text(R.string.directoryName));
        assertTrue(folder.isDirectory());
        assertTrue(new SettingsPreferences(activity).getDirectoryCreated());
    }

    @Test
    public void siteNoticeMailsCallsWhenPermittedAndShowsVersionCode() {
        SiteNoticeActivity notice = Robolectric.buildActivity(SiteNoticeActivity.class).setup().get();
        // The version view shows "V-Code 12" exactly.
        assertEquals("V-Code 12", ((TextView) notice.findViewById(R.id.textView_Version)).getText().toString());

        notice.findViewById(R.id.tvMail).performClick();
        // The mail link starts a chooser, and the wrapped intent's data is mailto with the eMail
        // string.
        Intent mail = shadowOf(notice).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromParts("mailto", notice.getString(R.string.eMail), null), mail.getData());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        notice.findViewById(R.id.tvPhone).performClick();
        // not permitted: the permission is asked for and nothing is called
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadowOf(notice).getLastRequestedPermission().requestedPermissions);
        // A permission request is recorded as a started activity with this action. Once it has
        // been taken, nothing else was started, so no call was made.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(notice).getNextStartedActivity().getAction());
        assertNull(shadowOf(notice).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // With CALL_PHONE granted, the same click starts ACTION_CALL with a tel address.
        notice.findViewById(R.id.tvPhone).performClick();
        Intent call = shadowOf(notice).getNextStartedActivity();
        assertNotNull(call);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel", call.getData().getScheme());
    }
}
