/*
 * Runs the app's main tabbed screen and bridges it to a Bluetooth measuring device through a bound
 * MyService. The service posts messages to mHandler (registered on MyApplication). Received bytes
 * go into the shared ringBuffer, and a new CheckDataThread parses them. Outgoing commands are byte
 * arrays looked up in BtConnection's dictionaries and sent through sendBytes. Test results arrive
 * as int arrays in startResultActivity; they are converted to leak and limit values, written to
 * the static SettingsPreferences, and can open ResultActivity. During a test,
 * setConnectivityDisabled and setConnectivityEnable switch mobile data, Wi-Fi and call blocking
 * off and back on as a pair.
 */
package com.welredor;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.airleben.airlpt216.R;
import com.application.MyApplication;
import com.jalrimex.CheckDataThread;
import com.connection.BtConnection;
import com.connection.BtConnection.mKommandos;
import com.helper.CallBlocker;
import com.helper.Constants;
import com.helper.FileManager;
import com.helper.MyViewPager;
import com.helper.RingBuffer;
import com.helper.SetLanguage;
import com.helper.SettingsPreferences;
import com.helper.TabsPagerAdapter;
import com.sysanix.AutoModeFragment;
import com.sysanix.HomepageFragment;
import com.sysanix.LeakModeFragment;
import com.sysanix.ManuModeFragment;
import com.sysanix.SetupFragment;
import com.service.MyService;
import com.zenbevex.HomepageDataTimer;
import com.zenbevex.TimerFaktorZ;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class MainActivity extends BaseActivity implements ActionBar.TabListener {

     private static final String TAG = "MainActivity";
	 private static final int        REQUEST_ENABLE_BT = 3;
	public static final  int        RESULT_LOAD_IMAGE = 4;
	 private static final int        RESULT_LOAD_FILE  = 2;
	public static final  int        REQUEST_CONNECT_DEVICE = 1;
	public static final  int        WAKE_LOCK              = 10;
    /**
     * Offset subtracted from the raw test pressure in startResultActivity; a reported 5000 gives a
     * stored average of 1500.
     */
    public               int        calcPressure           = 3500;
	/**
	 * Multiplier that turns the l/s values computed in startResultActivity into the m³/h values
	 * stored alongside them.
	 */
	public               float      umrechnungKubikmeter   = 3.6f;
           /**
            * Static so fragments and helper threads reach the same preferences instance; it is
            * replaced on every onCreate.
            */
           public  static SettingsPreferences prefs;
                public MyViewPager    mViewPager;
	/**
	 * Cleared by startResultActivity once a result set has been handled.
	 */
	public               boolean   RECEIVE_MODE_DATA      = false;
	/**
	 * Shared receive buffer: mHandler appends incoming bytes, each CheckDataThread reads from it,
	 * and it is cleared before new requests and after a result is processed.
	 */
	public               RingBuffer ringBuffer            = new RingBuffer();

	/**
	 * Seven header strings held for the whole process, each set to "" by the static block below;
	 * indexes outside 0..6 throw ArrayIndexOutOfBoundsException.
	 */
	private static String[] logHeader = new String[7];
	private        String   filename;

	private BluetoothAdapter   btAdapter    = null;
	private BtConnection       btConnection = new BtConnection();
	private MyService          mService;
	private FileManager        fileManager;
	private HomepageDataTimer  homepageDataTimer;
	private WifiManager        wifiManager;
	private CallBlocker        callBlocker;
	private static Menu        menu;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout          mDrawerLayout;
	private boolean            changeTab = true;

	private HomepageFragment homepageFragment;
	private AutoModeFragment autoModeFragment;
	private ManuModeFragment manuModeFragment;
	private LeakModeFragment leakModeFragment;
	private SetupFragment    setupFragment;

	/**
	 * Static, so the device data reset in onCreate happens only on the first creation within a
	 * process and not on later recreations.
	 */
	private static boolean ACTIVITY_FIRST_START = true;
	public static boolean FIRST_REQUEST         = false;
	/**
	 * Counts device-name messages, raised by one each time a connection is reported in mHandler.
	 */
	public static int     ANZ_VERSUCHE          = 0;
	/**
	 * -1 means not yet known; useOldProtocolVersion then picks the new protocol.
	 */
	public        int     SERIAL_NUMBER         = -1;
	public        int     SOFTWARE_VERSION      = -1;
	public        int     DEVICENAME_VALUE      = -1;
	/**
	 * Selects the data layout and scaling in startResultActivity; set from the launching intent's
	 * extras or by useOldProtocolVersion.
	 */
	public        boolean oldProtocol;

	public static boolean RECEIVE_HOMEPAGE_DATA = false;
	public static boolean AUSWERTUNG            = false;
	public static boolean FROM_RESULT           = false;
	public static boolean FACTOR_Z              = false;
	public static int     FACTOR_Z_INT          = 0;

	/**
	 * Reset to false in onStart.
	 */
	public static boolean START_RESULTACTIVITY = false;


	static {
		// Fills every slot so getLogHeader returns "" rather than null before a header is set.
		for (int i = 0; i < 7; i++) {
			logHeader[i] = "";
		}
	}

	public static void setLogHeader(int index, String logHeader){
		// Writes into the shared static array; index must be 0 to 6.
		MainActivity.logHeader[index] = logHeader;
	}

	public static String getLogHeader(int index){
		return logHeader[index];
	}

	/**
	 * Wird beim appstart aufgerufen
	 * @param savedInstanceState gespeicherter Zustand der Activity
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Startup order matters: the handler is registered with the application before the service
		// binds in onStart, and the fragments exist before the tabs and drawer that switch to them
		// are built.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		prefs = new SettingsPreferences(MainActivity.this);

		//beim ersten Start die gespeicherten Gerätedaten zurücksetzen
		if (ACTIVITY_FIRST_START ) {
			// Clears the cached company, serial, versions, test errors and counters so no data
			// from an earlier device is shown before the new one answers.
			ACTIVITY_FIRST_START = false;
			prefs.setCompany("");
			prefs.setSerialNr("");
			prefs.setHWVersion("");
			prefs.setSWVersion("");
			prefs.setTestErrors("");
			prefs.setTestErrorsIndex(-1);
			prefs.setBtDeviceStatus("");
			prefs.setTestActive(0);
			prefs.setAnzTestGesamt(0);
			prefs.setInspectionsDate("");
		}

		//App Context Handler holen
		MyApplication myApplication = (MyApplication) getApplication();
		// Gives the application mHandler, which is the path by which service messages reach this
		// activity.
		myApplication.setHandler(mHandler);

		//Fragmente instanziieren
		homepageFragment = new HomepageFragment();
		autoModeFragment = new AutoModeFragment();
		manuModeFragment = new ManuModeFragment();
		leakModeFragment = new LeakModeFragment();
		setupFragment = new SetupFragment();

		//BT-Adapter holen
		btAdapter = BluetoothAdapter.getDefaultAdapter();

		//BT-kompatibilität prüfen
		if(btAdapter == null){
			// No adapter means the device has no Bluetooth, so the activity closes.
			Toast.makeText(this, getResources().getString(R.string.bTnotAvailable), Toast.LENGTH_LONG).show();
			finish();
		} else {
			//BT eingeschaltet?
			if (!btAdapter.isEnabled()) {
				// The answer from the system dialog arrives in onActivityResult under
				// REQUEST_ENABLE_BT.
				Intent enableBTintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBTintent, REQUEST_ENABLE_BT);
			}
		}

		//Sprache einstellen
		SetLanguage setLanguage = new SetLanguage(this, prefs);
		setLanguage.setDisplayLanguage();

		//ViewPager und Tabs initialisieren
		mViewPager = (MyViewPager) findViewById(R.id.pager);
		// The pager's page index matches the tab order added below, 0 to 4.
		TabsPagerAdapter mTabsAdapter = new TabsPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mTabsAdapter);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDefaultDisplayHomeAsUpEnabled(false);
		actionBar.setIcon(R.drawable.ic_dehaze_white_24dp);
		actionBar.setTitle(getResources().getString(R.string.app_name));

		//Tabs initialisieren
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Tab order homepage, auto, manual, leak, setup defines the indices used by the jumpTo
		// methods, the drawer and the TabPosition extra.
		actionBar.addTab(actionBar.newTab().setText(R.string.homepage).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.test_auto).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.test_manu).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.leakmode).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.setup_mode).setTabListener(this));

		// Keeps the action-bar tab in step when the user swipes the pager; onTabSelected does the
		// reverse.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				getSupportActionBar().setSelectedNavigationItem(position);
			}
		});

		//Drawer initialisieren
		String[] naviElements = getResources().getStringArray(R.array.navigation_array);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		ListView mDrawerListView = (ListView) findViewById(R.id.left_drawer);

		// Drawer rows come from the navigation_array resource, and their positions are the cases
		// in DrawerItemClickListener.
		mDrawerListView.setAdapter(new ArrayAdapter<>(this, R.layout.list_item, naviElements));


		mDrawerListView.setOnItemClickListener(new DrawerItemClickListener());

		// Ties the drawer to the action-bar home icon; onPostCreate, onConfigurationChanged and
		// onOptionsItemSelected pass their events to it.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_dehaze_white_24dp, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);


		//TabPosition und oldProtocol aus dem Intent lesen.
		if (SettingsPreferences.ACTIVITY_FIRST_START)
		{
			// Whenever any extras are present, both TabPosition and oldProtocol must be in them,
			// because the casts unbox the values directly.
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				FROM_RESULT = true;

				int tabPos = (int) extras.get("TabPosition");
				// Opens the tab named by the caller and clears stale bytes before new data
				// arrives.
				mViewPager.setCurrentItem(tabPos);
				ringBuffer.clearRingBuffer();
				oldProtocol = (boolean) extras.get("oldProtocol");
			}
		}

		//Berechtigungen prüfen
		requestMissingPermissions();

		// Makes sure the app's working directory exists before any file is copied.
		String dirName = getResources().getString(R.string.directoryName);
		fileManager = new FileManager(this, prefs);
		fileManager.createDirIfNotExists(dirName);

	}

	/**
	 * Prüft die benötigten Laufzeitberechtigungen und fordert fehlende an.
	 */
	private void requestMissingPermissions() {

		// Collects only the permissions that apply to the running API level and are still missing,
		// so they can be requested in one dialog.
		List<String> notGranted = new ArrayList<>();

		// Below API 30 the legacy storage write permission is needed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				notGranted.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
		}

		// Below API 33 media is read through READ_EXTERNAL_STORAGE; from 33 on, READ_MEDIA_IMAGES
		// takes its place.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				notGranted.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
			}

		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
				notGranted.add(Manifest.permission.READ_MEDIA_IMAGES);
			}
		}

		// The strict > includes API 31 and up only. On API 30, neither this block nor the
		// BLUETOOTH block below adds anything. On API 33, the list can hold READ_MEDIA_IMAGES,
		// both Bluetooth permissions, both location permissions and the two phone permissions.
		if  (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
			if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				notGranted.add(android.Manifest.permission.BLUETOOTH_CONNECT);
			}
			if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
				notGranted.add(android.Manifest.permission.BLUETOOTH_SCAN);
			}
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {

			if (checkSelfPermission(android.Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
				notGranted.add(android.Manifest.permission.BLUETOOTH);
			}
		}

		if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			notGranted.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
		}

		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			notGranted.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
		}

		if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			notGranted.add(android.Manifest.permission.CALL_PHONE);
		}

		if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			notGranted.add(android.Manifest.permission.READ_PHONE_STATE);
		}

		// Request code 2 is the case that onRequestPermissionsResult evaluates.
		if (notGranted.size()!=0) {
			ActivityCompat.requestPermissions(MainActivity.this, notGranted.toArray(new String[0]), 2);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Code 1 is accepted but not acted on; code 2 is the one used by
		// requestMissingPermissions.
		switch (requestCode) {
			case 1: {
				// Ergebnis wird nicht weiter ausgewertet
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				} else {
				}
				return;
			}

			case 2: {
				boolean    denied, never_ask_again;
				denied = never_ask_again = false;

				// Scans all results: a denial whose rationale may no longer be shown means the
				// system won't ask again.
				for (int i = 0; i < permissions.length; i++) {
					if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
						denied = true;
						if (!shouldShowRequestPermissionRationale(permissions[i])) {
							never_ask_again = true;
						}
					}
				}
				// The settings dialog appears only when at least one permission is permanently
				// denied; plain denials leave things as they are.
				if (denied && never_ask_again) {
					setPermissionAlert();
				}
				return;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private void setPermissionAlert(){
		// Sends the user to this app's system settings page, the only place left to grant
		// permanently denied permissions.
		AlertDialog.Builder setPermission = new AlertDialog.Builder(MainActivity.this);
		setPermission.setTitle(getResources().getString(R.string.attention));
		setPermission.setMessage(getResources().getString(R.string.permissionsText));
		setPermission.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// The package: URI names this app so the settings screen opens on its details.
				Intent intent = new Intent();
				intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", getPackageName(), null);
				intent.setData(uri);
				startActivity(intent);
			}
		});
		setPermission.show();
	}

	private void setAlert(){
		// Final confirmation before closing; OK finishes the activity.
		AlertDialog.Builder set = new AlertDialog.Builder(MainActivity.this);
		set.setTitle(getResources().getString(R.string.attention));
		set.setMessage(getResources().getString(R.string.closeAppText));
		set.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		set.show();
	}

	private void setFinishTestAlert() {
		// Shown while a test runs; choosing to finish leads to the closing confirmation from
		// setAlert, and cancel keeps the test.
		AlertDialog.Builder set = new AlertDialog.Builder(MainActivity.this);
		set.setTitle(getResources().getString(R.string.attention));
		set.setMessage(getResources().getString(R.string.alertActiveTest));
		set.setPositiveButton(getResources().getString(R.string.finishApp), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setAlert();
			}
		});
		set.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		set.show();
	}

	/**
	 * Bindet beim Start der Activity den Service an
	 */	
	@Override
	public void onStart() {
		super.onStart(); 
		// Binding with BIND_AUTO_CREATE creates the service if needed; serviceConnection then sets
		// mService and reconnects the last device.
		START_RESULTACTIVITY = false;
		//Bindet den dienst an den aufrufer
		Intent startServiceIntent = new Intent(this, MyService.class);
		bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Sends the finish-test and auto-test commands to the device before the activity leaves
		// view, then marks no test active.
		sendBytes(btConnection.dict.get(mKommandos.finishTest));
		sendBytes(btConnection.dict.get(mKommandos.testAuto));
		prefs.setTestActive(0);
		// Undoes any connectivity changes made by setConnectivityDisabled for a test.
		setConnectivityEnable();

		if (btAdapter != null) {
			btAdapter.cancelDiscovery();
		}
	}

	/**
	 * Wird beim beenden der Activity ausgeführt
	 */
	@Override
	public void onDestroy() {
		// Unbinds only while a service reference is held, then drops it so isConnected and
		// sendBytes report no service.
		if (mService != null) {
			unbindService(serviceConnection);
			mService = null;
		}
		if(getSupportActionBar() != null) {
			getSupportActionBar().setSubtitle("");
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// testActive values 1, 2 and 3 count as a running test, so back asks to finish it;
		// otherwise, an empty back stack leads to the closing dialog and a non-empty one is
		// popped.
		int fragmentStackCount = getFragmentManager().getBackStackEntryCount();

		int testActive = prefs.isTestActive();

		if (testActive != 1 && testActive != 2 && testActive != 3) {
			if (fragmentStackCount == 0) {
				setAlert();
			} else {
				getSupportFragmentManager().popBackStack();
			}
		} else {
			setFinishTestAlert();
		}
	}

	/**
	 * Wird ausgeführt, wenn ein Menuelement ausgewählt wurde.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Toggle state
		mDrawerToggle.onOptionsItemSelected(item);
		// The drawer toggle sees every item first so the home icon opens and closes the drawer.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Wird beim Erstellen des Menus ausgeführt
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Stores the menu statically because mHandler later changes item 0, the Bluetooth icon, on
		// connect and disconnect.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		MainActivity.menu = menu;
		// Bluetooth icons zustand setzen
		if (isConnected()) {
			// Connected state is read from the bound service; with no service the plain icon is
			// shown.
			menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_bluetooth_connected_white_24dp));
		} else {
			menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_bluetooth_white_24dp));
		}
		return true;
	}

	public void jumpToAutoMode(View v) {
		// Click handlers for the homepage buttons; the indexes follow the tab order set in
		// onCreate.
		mViewPager.setCurrentItem(1);
	}

	public void jumpToManuMode(View v) {
		mViewPager.setCurrentItem(2);
	}

	public void jumpToLeakMode(View v) {
		mViewPager.setCurrentItem(3);
	}

	public void jumpToSetupMode(View v) {
		mViewPager.setCurrentItem(4);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// changeTab is false while setSwipeEnabled(false) is in force, so page changes from tabs
		// are refused with a toast.
		if(changeTab){
			mViewPager.setCurrentItem(tab.getPosition());
		} else {
			Toast.makeText(this, getResources().getString(R.string.activeTest), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}


	/**
	 * Reagiert auf Klicks im Navigation Drawer.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions 0 to 4 switch pages, 5 opens a PDF picker whose result is handled in
			// onActivityResult, 6 writes an email, 7 and 9 open web pages, and 8 shows the site
			// notice.
			mDrawerLayout.closeDrawers();

			// The same changeTab lock as for tabs blocks every drawer action while a test runs.
			if(changeTab){
				FragmentTransaction transaction;
				switch (position) {
					case 0:
						// Commits a remove of the stored fragment with a back-stack entry,
						// switches the page, then pops one back-stack entry.
						transaction = getSupportFragmentManager().beginTransaction();
						transaction.remove(homepageFragment);
						transaction.addToBackStack(null);
						transaction.commit();
						mViewPager.setCurrentItem(position);
						if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
							getSupportFragmentManager().popBackStack();
						}
						break;
					case 1:
						transaction = getSupportFragmentManager().beginTransaction();
						transaction.remove(autoModeFragment);
						transaction.addToBackStack(null);
						transaction.commit();
						mViewPager.setCurrentItem(position);
						if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
							getSupportFragmentManager().popBackStack();
						}
						break;
					case 2:
						transaction = getSupportFragmentManager().beginTransaction();
						transaction.remove(manuModeFragment);
						transaction.addToBackStack(null);
						transaction.commit();
						mViewPager.setCurrentItem(position);
						if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
							getSupportFragmentManager().popBackStack();
						}
						break;
					case 3:
						transaction = getSupportFragmentManager().beginTransaction();
						transaction.remove(leakModeFragment);
						transaction.addToBackStack(null);
						transaction.commit();
						mViewPager.setCurrentItem(position);
						if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
							getSupportFragmentManager().popBackStack();
						}
						break;
					case 4:
						transaction = getSupportFragmentManager().beginTransaction();
						transaction.remove(setupFragment);
						transaction.addToBackStack(null);
						transaction.commit();
						mViewPager.setCurrentItem(position);
						if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
							getSupportFragmentManager().popBackStack();
						}
						break;
					case 5:
						// The system document picker is limited to PDFs; the selected URI comes
						// back as RESULT_LOAD_FILE.
						Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
						intent.setType("application/pdf");
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						startActivityForResult(intent, RESULT_LOAD_FILE);
						break;
					case 6:
						// Builds a mailto URI with the request subject and lets the user choose
						// the mail app.
						Uri url = Uri.fromParts("mailto", "contact@vendor.example", null);
						Intent intent2 = new Intent(Intent.ACTION_SENDTO, url);
						intent2.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.request));
						startActivity(Intent.createChooser(intent2, getResources().getString(R.string.sendMail)));
						break;
					case 7:
						// Opens the web page in whatever app handles ACTION_VIEW for it.
						Uri link = Uri.parse("https://www.vendor.example/de/startseite");
						Intent intent3 = new Intent(Intent.ACTION_VIEW, link);
						startActivity(intent3);
						break;
					case 8:
						// Starts the in-app site notice screen.
						Intent siteNotice = new Intent(MainActivity.this, SiteNoticeActivity.class);
						startActivity(siteNotice);
						break;
					case 9:
						Uri url2 = Uri.parse("https://www.vendor.example/de/datenschutz");
						Intent intent4 = new Intent(Intent.ACTION_VIEW, url2);
						startActivity(intent4);
						break;
				}
			} else {
				Toast.makeText(MainActivity.this, getResources().getString(R.string.activeTest), Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Synchronisiert den Zustand des Drawer-Toggles.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Brings the drawer indicator in line with the drawer state after the activity is
		// restored.
		mDrawerToggle.syncState();
	}

	/**
	 * Gibt Konfigurationsänderungen an den Drawer-Toggle weiter
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Lets the toggle adapt to rotation and other configuration changes.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Reagiert auf einen rückgabe wert von bspw. BT oder datei icons
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispatches on the request code given to startActivityForResult; results for other codes
		// fall through with no action.
		switch (requestCode) {

			case REQUEST_CONNECT_DEVICE:
				if (resultCode == RESULT_OK) {
					// Only a confirmed device choice starts a connection.
					connectDevice(data);
				}
				break;

			case RESULT_LOAD_FILE:

				// Gets a display name for the chosen document, copies it into the app's external
				// files directory, and opens it in PdfActivity.
				if (resultCode == RESULT_OK && data != null) {
					try {
						Uri uri = data.getData();
						Cursor cursor;

						if (uri != null) {
							// Without a MIME type, the name comes from a resolved file path, or
							// failing that from the last segment of the URI string.
							if (null == getContentResolver().getType(uri)) {
								String filePath = FileManager.getPath(this, uri);
								if (filePath == null) {
									filename = FilenameUtils.getName(uri.toString());
								} else {
									File file = new File(filePath);
									filename = file.getName();
								}
							} else {
								// With a MIME type, the provider's DISPLAY_NAME column is read
								// from the first row.
								cursor = getContentResolver().query(uri, null, null, null, null);

								if (cursor != null) {
									int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
									cursor.moveToFirst();

									filename = cursor.getString(nameIndex);
									cursor.close();
								}
							}
						}

						String storageDir  = getExternalFilesDir(null).toString();
						// Removes any directory part from the name, so "../x.pdf" becomes "x.pdf".
						filename = FilenameUtils.getName(filename);
						String destinationPath = storageDir + "/" + filename; // SD-Kartenpfad oder internem Speicherpfad
						File   destinationFile = new File(destinationPath);

						try {
							// The copy goes ahead only if the canonical destination lies inside
							// the canonical storage directory; otherwise the exception leads to
							// the error toast.
							String baseDir = new File(storageDir).getCanonicalPath() + File.separator;
							if (!destinationFile.getCanonicalPath().startsWith(baseDir)) {
								throw new IllegalArgumentException("Invalid file name: " + filename);
							}
							// The copy must finish before PdfActivity is started, because that
							// activity receives the directory and file name rather than the URI.
							fileManager.copyFileStream(destinationFile, uri, this);

							Intent i = new Intent(MainActivity.this, PdfActivity.class);
							i.putExtra("Path", storageDir);
							i.putExtra("FileName", filename);
							startActivity(i);

						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(mService, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
						}

					} catch (Exception e2) {
						e2.printStackTrace();
						Toast.makeText(this, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
					}
				}

				break;
			case REQUEST_ENABLE_BT:
				// Hinweis, falls BT nicht aktiviert wurde
				if (resultCode != RESULT_OK) {
					// The app keeps running without Bluetooth; the user is only told.
					Toast.makeText(this, getResources().getString(R.string.bTwasntActivated), Toast.LENGTH_SHORT).show();
				}
				break;
			case RESULT_LOAD_IMAGE:

				// Reads the picked image's file path from the MediaStore DATA column and hands it
				// to SetupFragment as the new logo.
				if (resultCode == RESULT_OK && null != data) {
					Uri imageUri = data.getData();

					String[] filePathColumn = {MediaStore.Images.Media.DATA};

					if (imageUri != null) {
						Cursor cursor = getContentResolver().query(imageUri,
								filePathColumn, null, null, null);

						if (cursor != null) {
							cursor.moveToFirst();
							int columnIndex = cursor
									.getColumnIndex(filePathColumn[0]);
							String path = cursor.getString(columnIndex);
							// A provider that gives no file path leaves the logo as it is.
							if (path == null) {
								cursor.close();
								break;
							}
							File file = new File(path);

							String fileName = file.getName();

							// A picked file with the stored logo's file name counts as already
							// present.
							if(!new File(prefs.getLogoName()).getName().equals(fileName)) {
								setupFragment.saveFile(fileName, path);
							} else {

								Toast.makeText(this, getResources().getString(R.string.imgExist), Toast.LENGTH_SHORT).show();
							}
							cursor.close();
						}
					}
				}
		}
	}

	/**
	 * Wird nach onResume ausgeführt.
	 * Erzeugt die Fragmente neu.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();

		// Replaces each of the four mode fragments with a new instance and commits a remove
		// transaction for it with a back-stack entry; setupFragment keeps its instance.
		homepageFragment = new HomepageFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.remove(homepageFragment);
		transaction.addToBackStack(null);
		transaction.commit();

		autoModeFragment = new AutoModeFragment();
		FragmentTransaction transaction2 = getSupportFragmentManager().beginTransaction();
		transaction2.remove(autoModeFragment);
		transaction2.addToBackStack(null);
		transaction2.commit();

		manuModeFragment = new ManuModeFragment();
		FragmentTransaction transaction3 = getSupportFragmentManager().beginTransaction();
		transaction3.remove(manuModeFragment);
		transaction3.addToBackStack(null);
		transaction3.commit();

		leakModeFragment = new LeakModeFragment();
		FragmentTransaction transaction4 = getSupportFragmentManager().beginTransaction();
		transaction4.remove(leakModeFragment);
		transaction4.addToBackStack(null);
		transaction4.commit();

	}

	private void connectDevice(Intent data) {
		// Get the device MAC address
		if (data.getExtras() != null) {
			// The address is saved so serviceConnection can reconnect to the same device on a
			// later bind.
			String address = data.getExtras().getString(Constants.DEVICE_ADDRESS);

			prefs.setDeviceAddress(address);

			// Get the BluetoothDevice object
			BluetoothDevice device = btAdapter.getRemoteDevice(address);
			// Attempt to connect to the device
			mService.connect(device);
		}
	}

	/**
	 * Sends raw Bytes via MyService.writeBytes(byte[])
	 * from Bytearray.
	 *
	 * @param bytesToSend: bytearray to send
	 */
	public boolean sendBytes(byte[] bytesToSend) {
		// Returns false without sending when Bluetooth is off or the service is not bound;
		// otherwise it returns the result of the static MyService.writeBytes.
		if (btAdapter.isEnabled() && mService!=null) {
			return MyService.writeBytes(bytesToSend);
		}
		return false;
	}

	/**
	 * This method evaluates the received MessageType and reacts accordingly.
	 */
  	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the thread whose looper created the handler; each case matches a message
			// type posted by the service.
			switch (msg.what) {
				case Constants.MESSAGE_STATE_CHANGE:
					// Statusänderung, wird nicht ausgewertet
					break;
				case Constants.MESSAGE_READ:

					// arg1 holds how many bytes of obj are valid, so only that many are queued
					// even if the array is larger.
					final int numOfChars = msg.arg1;

					byte[] readBuf = (byte[]) msg.obj;

					// Bytes from successive reads pile up in the same ring buffer, so a frame
					// split across reads can be rebuilt.
					for (int i = 0; i < numOfChars; i++) {
						ringBuffer.enQueue(readBuf[i]);
					}

					// A new parser thread is started for every read, all sharing the same buffer
					// and reading the current test mode.
					CheckDataThread mCheckDataThread = new CheckDataThread(MainActivity.this,MainActivity.this, ringBuffer, prefs.getTestMode());
					mCheckDataThread.start();
					break;
				case Constants.MESSAGE_DEVICE_NAME:
					// Name des verbundenen Blutooth Gerätes
					String deviceName = msg.getData().getString(Constants.DEVICE_NAME);

					// Confirms the connection by name, then switches the menu's Bluetooth icon,
					// which relies on onCreateOptionsMenu having run.
					String msgConnected = getResources().getString(R.string.connected_to) +" \"" + deviceName +"\"";
					Toast.makeText(MainActivity.this, msgConnected, Toast.LENGTH_SHORT).show();

					/**
					 * Print grünes BT im App header.
					 */
					menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_bluetooth_connected_white_24dp));

					// Sends the Bluetooth test command right after connecting and counts the
					// attempt.
					sendBytes(btConnection.dict.get(mKommandos.btTest));
					ANZ_VERSUCHE+=1;

					// Refreshes the stored homepage fragment reference before showing the
					// connection text on it.
					homepageFragment = getHomepageFragment();
					homepageFragment.updateBt(msgConnected);

					/**
					 * Homepage-Daten sofort und nach 1,5s erneut anfordern.
					 */
					getHomepageData();
					// Requests the homepage data a second time after 1500 ms on the main looper;
					// each call clears the ring buffer and resends the whole query set.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							getHomepageData();
						}
					}, 1500);


					break;

				case Constants.MESSAGE_TOAST:
					String    msgDevice;
					// The service text is compared with fixed substrings to tell a lost connection
					// from a failed connect.
					homepageFragment = getHomepageFragment();

					String toastText = msg.getData().getString(Constants.TOAST);

					// A lost connection shows its toast and clears the homepage text; a text that
					// matches neither check leaves msgDevice as "".
					if (toastText.contains("Verloren")) {
						msgDevice = getResources().getString(R.string.connectionLost);
						Toast.makeText(MainActivity.this, msgDevice, Toast.LENGTH_SHORT).show();
						homepageFragment.resetTv();
					} else {
						msgDevice = "";
					}

					// If both substrings occur, this later check decides the text passed to
					// updateBt.
					if (toastText.contains("Unmöglich")) {
						msgDevice = getResources().getString(R.string.cannotConnect);
						Toast.makeText(MainActivity.this, msgDevice, Toast.LENGTH_SHORT).show();
						homepageFragment.resetTv();
					}

					// The plain Bluetooth icon is set for every MESSAGE_TOAST message, whether or not one
					// of the texts matched.
					menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_bluetooth_white_24dp));
					// Empty text when neither case matched, otherwise the localized lost or
					// cannot-connect message.
					homepageFragment.updateBt(msgDevice);
					break;
			}
		}
	};

	/**
	 * Holds the service reference from the moment of binding until disconnect; sendBytes,
	 * isConnected and connectDevice depend on it.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
		 
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast works only because the binder comes from this app's own MyService.
			MyService.LocalBinder mLocalBinder = (MyService.LocalBinder) binder;
			mService = mLocalBinder.getService();
			if (mService != null) {
				// Reconnects on its own to the last device saved by connectDevice, but only with
				// Bluetooth on and a non-empty saved address.
				if(btAdapter.isEnabled()) {
					String deviceAdress = prefs.getDeviceAddress();

					if (!deviceAdress.equals("")) {
						Intent data = new Intent();
						data.putExtra(Constants.DEVICE_ADDRESS, deviceAdress);
						connectDevice(data);
					}
				}
			}
		}
	};

	/**
	 * Setzt die Verbindungen zum Internet wieder Aktiv
	 */
	public void setConnectivityEnable(){

		// Mobile data is switched back on only if setConnectivityDisabled recorded it as on, so a
		// user who had it off keeps it off.
		boolean mobileData = prefs.getMobileDataState();
		ConnectivityManager dataManager;

		dataManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		if (dataManager != null && mobileData) {
			Method dataMtd = null;
			try {
				// The data switch is reached by reflection on a ConnectivityManager method not in
				// the public API; if the method is absent, the exception is printed and mobile
				// data stays as it is.
				dataMtd = ConnectivityManager.class
						.getDeclaredMethod("enableDataConnectivity", Boolean.TYPE);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			if (dataMtd != null) {
				dataMtd.setAccessible(true);

				try {
					dataMtd.invoke(dataManager, true);
				} catch (IllegalAccessException | InvocationTargetException e) {
					e.printStackTrace();
				}

			}
		}

		// Wi-Fi is turned on only if it was recorded as on and is currently off.
		boolean wifiState = prefs.getWifiState();
		wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		if (wifiManager != null) {

			boolean isWifiEnabled = wifiManager.isWifiEnabled();

			if (wifiState && !isWifiEnabled) {
				wifiManager.setWifiEnabled(true);
			}
		}

		// Removes the call blocker registered by setConnectivityDisabled; with no blocker
		// registered, this part does nothing.
		if (callBlocker != null) {
			this.unregisterReceiver(callBlocker);
			// the listener exists only once a phone state change has reached the receiver
			if (callBlocker.telephonyManager != null) {
				callBlocker.telephonyManager.listen(callBlocker.callBlockListener,PhoneStateListener.LISTEN_NONE);
			}
			// Clearing the field lets the next setConnectivityDisabled register a new blocker.
			callBlocker = null;
		}
	}

	/**
	 * Setzt die Mobilen daten und das WLAN auf inaktiv
	 */
	public void setConnectivityDisabled() {

		/********** MOBILE-DATA aus ****************************/
		ConnectivityManager dataManager;
		dataManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// Reads the global mobile_data setting, defaulting to 1 (on) if absent, and stores it so
		// setConnectivityEnable can restore it.
		boolean mobileDataEnabled = Settings.Global.getInt(getContentResolver(), "mobile_data", 1) == 1; // Api 17 or more
		prefs.setMobileDataState(mobileDataEnabled);

		// Looks up the disabling method by reflection as well; if it is missing, mobile data is
		// left unchanged and only the stack trace is printed.
		if (dataManager != null) {
			Method dataMtd = null;
			try {
				dataMtd = ConnectivityManager.class
						.getDeclaredMethod("disableDataConnectivity", Boolean.TYPE);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			if (dataMtd != null) {
				dataMtd.setAccessible(false);

				try {
					dataMtd.invoke(dataManager, false);
				} catch (IllegalAccessException | InvocationTargetException e) {
					e.printStackTrace();
				}

			}
		}

		/********** WLAN aus ****************************/
		wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		if (wifiManager != null) {

			boolean isWifiEnabled = wifiManager.isWifiEnabled();
			// The Wi-Fi state is saved before switching, so setConnectivityEnable knows whether to
			// turn it back on.
			prefs.setWifiState(isWifiEnabled);

			//nur deaktivieren, wenn WLAN aktuell an ist
			if (isWifiEnabled) {
				wifiManager.setWifiEnabled(false);
			}
		}

		/********** Anruf blockieren ****************************/
		if (callBlocker == null) {
			// The null check keeps repeated calls from registering a second receiver; the blocker
			// reacts to phone-state broadcasts until setConnectivityEnable unregisters it.
			callBlocker = new CallBlocker(true);
			IntentFilter callFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			registerReceiver(callBlocker, callFilter);
		}
	}

	public void startResultActivity(int[] data){
		// Converts one result array into leak, pressure and limit values, stores them in the
		// preferences that ResultActivity and the fragments read, and opens ResultActivity when
		// AUSWERTUNG is set.
		RECEIVE_MODE_DATA = false;
		float durchsPruefdruckb, durchsLeckvolumenls, grenzwertA, grenzwertB, grenzwertC, grenzwertD, grenzwertZ;
		float durchsLeckvolumenMh, durchsLeckvolumenMs, grenzwertlsA, grenzwertlsB, grenzwertlsC, grenzwertlsD;
		float grenzwertlsZ, grenzwertMhA, grenzwertMhB, grenzwertMhC, grenzwertMhD, grenzwertMhZ;
		float grenzwertMsA, grenzwertMsB, grenzwertMsC, grenzwertMsD, grenzwertMsZ;
		int testdauer;
		String testAuswertung1 = null,testAuswertung2 = null;

		// Indexes 0 to 3 are the same in both layouts: duration, test pressure, raw leak result
		// and status.
		testdauer = data[0];
		int pruefdruck = data[1];

		// The int result is widened to float before it is scaled.
		float testergebnis = data[2];
		int   status = data[3];

		// Old layout: five limits at indexes 4 to 8, so the array needs at least 9 entries; leak
		// values are in units of 0.01.
		if(oldProtocol==true) {//<---- OLD PROTOCOL
			grenzwertA = data[4];
			grenzwertB = data[5];
			grenzwertC = data[6];
			grenzwertD = data[7];
			grenzwertZ = data[8];

			//durchS - TestDruck
			durchsPruefdruckb = pruefdruck - calcPressure;
			//durchS - LecklsMh Vars
			double faktorLSProt = 0.01;
			// Scaling chain example: a raw 250 gives 2.5 l/s, then 3.6 × 2.5 = 9.0 m³/h, then 9.0
			// / 3600 = 0.0025 per second; pressure 5000 is stored as 1500.
			durchsLeckvolumenls = (float) (testergebnis * faktorLSProt);
			durchsLeckvolumenMh = umrechnungKubikmeter * durchsLeckvolumenls;
			durchsLeckvolumenMs = calcCubicmeterHour2Second(durchsLeckvolumenMh);


			//Status0 -->Test nicht ok
			if (status == 0) {
				// Statuses 0 to 4 each pick a pair of texts. For any other status, both stay null
				// and the concatenation below stores "null null".
				testAuswertung1 = getResources().getString(R.string.testNotOk);
				testAuswertung2 = getResources().getString(R.string.testNotOk2);
			}

			//Status1 -->Test ok
			if (status == 1) {
				testAuswertung1 = getResources().getString(R.string.testOk);
				testAuswertung2 = getResources().getString(R.string.testOk2);
			}


			//Status2 -->Test kurz
			if (status == 2) {
				testAuswertung1 = getResources().getString(R.string.testShort);
				testAuswertung2 = getResources().getString(R.string.testShort2);
			}

			//Status3 -->FlowSensor defekt
			if (status == 3) {
				testAuswertung1 = getResources().getString(R.string.testFlowsensor);
				testAuswertung2 = "";
			}

			//Status4 -->Test abgebrochen
			if (status == 4) {
				testAuswertung1 = getResources().getString(R.string.testCanceled);
				testAuswertung2 = getResources().getString(R.string.testCanceled2);
			}


			//Store Data in Prefs
			prefs.setTestAuswertung1(testAuswertung1 + " " + testAuswertung2);

			prefs.setDurchsPruefdruckAuswertung((int) durchsPruefdruckb);
			prefs.setDurchsLeckvolumenlsAuswertung(durchsLeckvolumenls);
			prefs.setDurchsLeckvolumenmhAuswertung(durchsLeckvolumenMh);
			prefs.setDurchsLeckvolumenmsAuswertung(durchsLeckvolumenMs);

			prefs.setTestdauerAuswertung(testdauer);

			//Grenzwert Berechnungen
			grenzwertlsA = (float) (grenzwertA*faktorLSProt);
			grenzwertlsB = (float) (grenzwertB*faktorLSProt);
			grenzwertlsC = (float) (grenzwertC*faktorLSProt);
			grenzwertlsD = (float) (grenzwertD*faktorLSProt);
			grenzwertlsZ = (float) (grenzwertZ*faktorLSProt);

			prefs.setGrenzwertlsKlasseA(grenzwertlsA);
			prefs.setGrenzwertlsKlasseB(grenzwertlsB);
			prefs.setGrenzwertlsKlasseC(grenzwertlsC);
			prefs.setGrenzwertlsKlasseD(grenzwertlsD);
			prefs.setGrenzwertlsKlasseZ(grenzwertlsZ);

			grenzwertMhA = umrechnungKubikmeter * grenzwertlsA;
			grenzwertMhB = umrechnungKubikmeter * grenzwertlsB;
			grenzwertMhC = umrechnungKubikmeter * grenzwertlsC;
			grenzwertMhD = umrechnungKubikmeter * grenzwertlsD;
			grenzwertMhZ = umrechnungKubikmeter * grenzwertlsZ;

			prefs.setGrenzwertmhKlasseA(grenzwertMhA);
			prefs.setGrenzwertmhKlasseB(grenzwertMhB);
			prefs.setGrenzwertmhKlasseC(grenzwertMhC);
			prefs.setGrenzwertmhKlasseD(grenzwertMhD);
			prefs.setGrenzwertmhKlasseZ(grenzwertMhZ);

			grenzwertMsA = calcCubicmeterHour2Second(grenzwertMhA);
			grenzwertMsB= calcCubicmeterHour2Second(grenzwertMhB);
			grenzwertMsC= calcCubicmeterHour2Second(grenzwertMhC);
			grenzwertMsD= calcCubicmeterHour2Second(grenzwertMhD);
			grenzwertMsZ= calcCubicmeterHour2Second(grenzwertMhZ);

			prefs.setGrenzwertmsKlasseA(grenzwertMsA);
			prefs.setGrenzwertmsKlasseB(grenzwertMsB);
			prefs.setGrenzwertmsKlasseC(grenzwertMsC);
			prefs.setGrenzwertmsKlasseD(grenzwertMsD);
			prefs.setGrenzwertmsKlasseZ(grenzwertMsZ);
		}
		else  {//<---- NEW PROTOCOL
			// New layout: seven limits at indexes 4 to 10, so the array needs at least 11 entries;
			// values are in units of 0.001.
			float grenzwertATC1 = data[4];
			float grenzwertATC2 = data[5];
			float grenzwertATC3 = data[6];
			float grenzwertATC4 = data[7];
			float grenzwertATC5 = data[8];
			float grenzwertATC6 = data[9];
			float grenzwertATCZ = data[10];

			//durchS - TestDruck
			durchsPruefdruckb = pruefdruck - calcPressure;
			//durchS - LecklsMh Vars
			double faktorLSProt = 0.001;
			// Same example with the finer factor: 250 gives 0.25 l/s, 0.9 m³/h and 0.00025 per
			// second.
			durchsLeckvolumenls = (float) (testergebnis * faktorLSProt);
			durchsLeckvolumenMh = umrechnungKubikmeter * durchsLeckvolumenls;
			durchsLeckvolumenMs = calcCubicmeterHour2Second(durchsLeckvolumenMh);


			//Status0 -->Test nicht ok
			if (status == 0) {
				testAuswertung1 = getResources().getString(R.string.testNotOk);
				testAuswertung2 = getResources().getString(R.string.testNotOk2);
			}

			//Status1 -->Test ok
			if (status == 1) {
				testAuswertung1 = getResources().getString(R.string.testOk);
				testAuswertung2 = getResources().getString(R.string.testOk2);
			}


			//Status2 -->Test kurz
			if (status == 2) {
				testAuswertung1 = getResources().getString(R.string.testShort);
				testAuswertung2 = getResources().getString(R.string.testShort2);
			}

			//Status3 -->FlowSensor defekt
			if (status == 3) {
				testAuswertung1 = getResources().getString(R.string.testFlowsensor);
				testAuswertung2 = "";
			}

			//Status4 -->Test abgebrochen
			if (status == 4) {
				testAuswertung1 = getResources().getString(R.string.testCanceled);
				testAuswertung2 = getResources().getString(R.string.testCanceled2);
			}


			//Store Data in Prefs
			prefs.setTestAuswertung1(testAuswertung1 + " " + testAuswertung2);

			prefs.setDurchsPruefdruckAuswertung((int) durchsPruefdruckb);
			prefs.setDurchsLeckvolumenlsAuswertung(durchsLeckvolumenls);
			prefs.setDurchsLeckvolumenmhAuswertung(durchsLeckvolumenMh);
			prefs.setDurchsLeckvolumenmsAuswertung(durchsLeckvolumenMs);

			prefs.setTestdauerAuswertung(testdauer);

			//Grenzwert Berechnungen
			float grenzwertlsATC1 = (float) (grenzwertATC1*faktorLSProt);
			float grenzwertlsATC2= (float) (grenzwertATC2*faktorLSProt);
			float grenzwertlsATC3= (float) (grenzwertATC3*faktorLSProt);
			float grenzwertlsATC4 = (float) (grenzwertATC4*faktorLSProt);
			float grenzwertlsATC5 = (float) (grenzwertATC5*faktorLSProt);
			float grenzwertlsATC6 = (float) (grenzwertATC6*faktorLSProt);
			float grenzwertlsATCZ = (float) (grenzwertATCZ*faktorLSProt);

			prefs.setGrenzwertlsKlasseATC1(grenzwertlsATC1);
			prefs.setGrenzwertlsKlasseATC2(grenzwertlsATC2);
			prefs.setGrenzwertlsKlasseATC3(grenzwertlsATC3);
			prefs.setGrenzwertlsKlasseATC4(grenzwertlsATC4);
			prefs.setGrenzwertlsKlasseATC5(grenzwertlsATC5);
			prefs.setGrenzwertlsKlasseATC6(grenzwertlsATC6);
			prefs.setGrenzwertlsKlasseATCZ(grenzwertlsATCZ);

			float grenzwertMhATC1= umrechnungKubikmeter * grenzwertlsATC1;
			float grenzwertMhATC2= umrechnungKubikmeter * grenzwertlsATC2;
			float grenzwertMhATC3= umrechnungKubikmeter * grenzwertlsATC3;
			float grenzwertMhATC4= umrechnungKubikmeter * grenzwertlsATC4;
			float grenzwertMhATC5= umrechnungKubikmeter * grenzwertlsATC5;
			float grenzwertMhATC6= umrechnungKubikmeter * grenzwertlsATC6;
			float grenzwertMhATCZ= umrechnungKubikmeter * grenzwertlsATCZ;

			prefs.setGrenzwertmhKlasseATC1(grenzwertMhATC1);
			prefs.setGrenzwertmhKlasseATC2(grenzwertMhATC2);
			prefs.setGrenzwertmhKlasseATC3(grenzwertMhATC3);
			prefs.setGrenzwertmhKlasseATC4(grenzwertMhATC4);
			prefs.setGrenzwertmhKlasseATC5(grenzwertMhATC5);
			prefs.setGrenzwertmhKlasseATC6(grenzwertMhATC6);
			prefs.setGrenzwertmhKlasseATCZ(grenzwertMhATCZ);

			float grenzwertMsATC1= calcCubicmeterHour2Second(grenzwertMhATC1);
			float grenzwertMsATC2= calcCubicmeterHour2Second(grenzwertMhATC2);
			float grenzwertMsATC3= calcCubicmeterHour2Second(grenzwertMhATC3);
			float grenzwertMsATC4= calcCubicmeterHour2Second(grenzwertMhATC4);
			float grenzwertMsATC5= calcCubicmeterHour2Second(grenzwertMhATC5);
			float grenzwertMsATC6= calcCubicmeterHour2Second(grenzwertMhATC6);
			float grenzwertMsATCZ= calcCubicmeterHour2Second(grenzwertMhATCZ);

			prefs.setGrenzwertmsKlasseATC1(grenzwertMsATC1);
			prefs.setGrenzwertmsKlasseATC2(grenzwertMsATC2);
			prefs.setGrenzwertmsKlasseATC3(grenzwertMsATC3);
			prefs.setGrenzwertmsKlasseATC4(grenzwertMsATC4);
			prefs.setGrenzwertmsKlasseATC5(grenzwertMsATC5);
			prefs.setGrenzwertmsKlasseATC6(grenzwertMsATC6);
			prefs.setGrenzwertmsKlasseATCZ(grenzwertMsATCZ);
		}

		// Clears the bytes of the result just handled so the next parse starts empty.
		ringBuffer.clearRingBuffer();

		// ResultActivity is opened only while AUSWERTUNG is set; it gets oldProtocol to choose
		// which stored keys to show.
		if(AUSWERTUNG) {

			Intent i = new Intent(MainActivity.this, ResultActivity.class);
			i.putExtra("oldProtocol", oldProtocol);
			startActivity(i);

			FACTOR_Z=false;
		}
	}

	private float calcCubicmeterHour2Second(float cubicMeterHour) {
		// Divides by the seconds in an hour: 9.0 m³/h gives 0.0025.
		return cubicMeterHour / 3600;
	}

	/**
	 * Send Kommandos to the uC to get HomepageData.
	 */
	public void getHomepageData() {

		// Clears old bytes so the answers to this request set are parsed from a clean buffer.
		ringBuffer.clearRingBuffer();
		// Each query command is sent twice in a row: company name, serial number, hardware and
		// software versions, test results, last service, Z factor and total test count.
		sendBytes(btConnection.dict.get(mKommandos.nameFirma));
		sendBytes(btConnection.dict.get(mKommandos.nameFirma));
		sendBytes(btConnection.dict.get(mKommandos.serienNummer));
		sendBytes(btConnection.dict.get(mKommandos.serienNummer));
		sendBytes(btConnection.dict.get(mKommandos.hardwareVersion));
		sendBytes(btConnection.dict.get(mKommandos.hardwareVersion));
		sendBytes(btConnection.dict.get(mKommandos.softwareVersion));
		sendBytes(btConnection.dict.get(mKommandos.softwareVersion));
		sendBytes(btConnection.dict.get(mKommandos.testResults));
		sendBytes(btConnection.dict.get(mKommandos.testResults));
		sendBytes(btConnection.dict.get(mKommandos.lastService));
		sendBytes(btConnection.dict.get(mKommandos.lastService));
		sendBytes(btConnection.dict.get(mKommandos.faktorLdkZ));
		sendBytes(btConnection.dict.get(mKommandos.faktorLdkZ));
		sendBytes(btConnection.dict.get(mKommandos.anzTestGesamt));
		sendBytes(btConnection.dict.get(mKommandos.anzTestGesamt));

		// Test mode 0 tells the parser threads that homepage answers are expected.
		prefs.setTestMode(0);
		// The timer is created and started only while the field is null; nothing shown here resets
		// it, so it starts once per activity instance.
		if(homepageDataTimer == null) {
			homepageDataTimer = new HomepageDataTimer(MainActivity.this);
			homepageDataTimer.start();
		}

		// The device clock is set to the phone's time after each homepage request.
		setDateTime();

	}

	/**
	 * Sends the serial number command to the uC.
	 * @param fromBtTransmission -> if true, the TimerFaktorZ is started additionally
	 */

	public void getFaktorLdkZ(boolean fromBtTransmission) {

		// Requests the serial number; the optional TimerFaktorZ is started only when the call
		// comes from a Bluetooth transfer.
		sendBytes(btConnection.dict.get(mKommandos.serienNummer));

		if(fromBtTransmission) {
			TimerFaktorZ mTimerFaktorZ = new TimerFaktorZ(MainActivity.this);
			mTimerFaktorZ.start();
		}
	}

	public boolean isConnected(){

		// Reports connected only when a service is bound and its state is STATE_CONNECTED.
		if(mService!=null) {
			return mService.getState() == MyService.STATE_CONNECTED;
		}

		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public HomepageFragment getHomepageFragment(){
		// These getters return the stored fields, which onPostResume replaces with new instances.
		return homepageFragment;
	}

	public AutoModeFragment getAutoModeFragment(){
		return autoModeFragment;
	}

	public ManuModeFragment getManuModeFragment(){
		return manuModeFragment;
	}

	public LeakModeFragment getLeakModeFragment(){
		return leakModeFragment;
	}

	public SetupFragment getSetupFragment(){
		return setupFragment;
	}

	public void initModeLayout() {
					// Returns the active mode to its starting layout: clears the buffer, marks no
					// test active, and resets the fragment for test modes 1 to 3.
					ringBuffer.clearRingBuffer();
					int mode= prefs.getTestMode();
					prefs.setTestActive(0);

					// Mode 0, the homepage, and any other value skip the layout reset, but the
					// finish command is sent in every case.
					if(mode == 1){
						autoModeFragment.initLayout();
					}
					if(mode == 2){
						manuModeFragment.initLayout();
					}
					if(mode == 3){
						leakModeFragment.initLayout();
					}

					sendBytes(btConnection.dict.get(mKommandos.finishTest));
	}


	private void setDateTime() {
		// ------------get System date-------------------------
		SimpleDateFormat day        = new SimpleDateFormat("dd", Locale.getDefault());
		// Each field is formatted as two digits and parsed into a byte; the largest value, 59,
		// fits in a signed byte.
		String           dateString = day.format(Calendar.getInstance().getTime());
		SimpleDateFormat month      = new SimpleDateFormat("MM",Locale.getDefault());
		String           monthString = month.format(Calendar.getInstance().getTime());
		SimpleDateFormat year       = new SimpleDateFormat("yy",Locale.getDefault());
		String           yearString = year.format(Calendar.getInstance().getTime());
		SimpleDateFormat hour       = new SimpleDateFormat("HH",Locale.getDefault());
		String           hourString = hour.format(Calendar.getInstance().getTime());
		SimpleDateFormat minute     = new SimpleDateFormat("mm",Locale.getDefault());
		String           minuteString = minute.format(Calendar.getInstance().getTime());
		SimpleDateFormat second     = new SimpleDateFormat("ss",Locale.getDefault());
		String           secondString = second.format(Calendar.getInstance().getTime());

		byte y = Byte.parseByte(yearString);
		byte m = Byte.parseByte(monthString);
		byte d = Byte.parseByte(dateString);
		byte h = Byte.parseByte(hourString);
		byte min = Byte.parseByte(minuteString);
		byte s = Byte.parseByte(secondString);

		// Order on the wire is year (last two digits), month, day, hour, minute, second.
		byte[] timeDatePacked = {y,m,d,h,min,s};

		//---------------Pars this to TX-Buffer-----------------------------
		byte[] snTX = new byte[9];
		// The frame is a start byte, the date-time command byte, six data bytes, then an end byte,
		// giving 9 bytes without escaping.
		snTX[0] = btConnection.dictE.get(mKommandos.kommandoStart).byteValue();
		snTX[1] = btConnection.dictE.get(mKommandos.dateTime).byteValue();
		int     tx_offset_i = 2;
		// Steuerzeichen (0x02, 0x03, 0x10, 0x15) werden mit 0x10 maskiert
		for (int i = 0; i < 6; i++) {
			// A data byte that equals a control value gets a 0x10 byte before it. For example,
			// month 3, hour 16 (0x10) and hour 21 (0x15) each make the frame one byte longer.
			if ((timeDatePacked[i] == 0x02) || (timeDatePacked[i] == 0x03)
					|| (timeDatePacked[i] == 0x10) || (timeDatePacked[i] == 0x15)) {
				snTX[tx_offset_i] = (byte) 0x10;
				tx_offset_i++;
				snTX[tx_offset_i] = timeDatePacked[i];
				// Grows the array by one for each escape, so the end byte still has a slot after
				// all data bytes.
				snTX = Arrays.copyOf(snTX, snTX.length + 1);
			} else {
				snTX[tx_offset_i] = timeDatePacked[i];
			}
			tx_offset_i++;
		}
		// tx_offset_i now points just past the last data byte, where the end marker goes.
		snTX[tx_offset_i] = btConnection.dictE.get(mKommandos.kommandoEnde).byteValue();
		sendBytes(snTX);
	}

	public void setSwipeEnabled(boolean enabled){
		// One switch controls both pager swiping and the changeTab lock checked by tabs and the
		// drawer.
		mViewPager.setSwipeable(enabled);
		changeTab = enabled;
	}

	public void useOldProtocolVersion() {

		// An unknown serial number or software version selects the new protocol.
		if(SERIAL_NUMBER == -1|| SOFTWARE_VERSION == -1){
			oldProtocol = false;
			return;
		}

		// Serial numbers from 3000 up select the new protocol whatever the software version.
		if(SERIAL_NUMBER >= 3000){
			oldProtocol = false;
			return;
		}

		// Below serial 3000, software 150 or higher still selects the new protocol; for example,
		// serial 2500 with software 140 falls through to the old one.
		if(SOFTWARE_VERSION >= 150){
			oldProtocol = false;
			return;
		}

		// Reached only with a known serial below 3000 and software below 150.
		oldProtocol = true;
	}
}
