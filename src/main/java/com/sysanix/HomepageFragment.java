/*
 * Android fragment for the home screen that shows device data: company label, serial number,
 * hardware and software versions, Bluetooth state, test result, total test count, app version and
 * next inspection date. Each update method, called by the activity as values arrive, writes its
 * value to a text view and to the settings preferences. onCreateView reloads them from the
 * preferences, and onResume puts them back into the views. The views, activity and preferences are
 * static fields set in onCreateView, so every update method needs onCreateView to have run first.
 */
package com.sysanix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welredor.MainActivity;
import com.airleben.airlpt216.R;
import com.helper.SettingsPreferences;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HomepageFragment extends Fragment   {

	//Variablen 
	private static MainActivity activity;
	private SharedPreferences sharedPreferences;

	private static SettingsPreferences prefs;
	
	/**
	 * Static views are reassigned on every onCreateView, so they always refer to the most recently
	 * inflated layout.
	 */
	private static TextView tvBT, tvSWVers, tvHWVers, tvSrNr, tvCompany, tvTestResult, tvAppVersion, tvTestCount, tvnextInspectionTitle;
	private static TextView tvNextInspection;
	/**
	 * Cached display strings, filled from the preferences and pushed to the views in onResume.
	 */
	private String btState, swVersion, hwVersion, serialNr, company, testErrors, testCount;
	private int testErrorValue;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.homepage, container, false);  
		prefs = new SettingsPreferences(getActivity());
		// Requires the host to be MainActivity; any other host throws a ClassCastException here.
		activity = (MainActivity) getActivity();
		sharedPreferences = activity.getSharedPreferences("mainPrefs", Context.MODE_PRIVATE);
		

		tvCompany = (TextView) mView.findViewById(R.id.tvCompany);
		tvSrNr = (TextView) mView.findViewById(R.id.tvDeviceName);
		tvHWVers = (TextView) mView.findViewById(R.id.tvHWVersion);
		tvSWVers = (TextView) mView.findViewById(R.id.tvSWVersion);
		tvBT = (TextView) mView.findViewById(R.id.tvBT);
		tvTestResult = (TextView) mView.findViewById(R.id.tvTestReuslt);
		tvAppVersion = (TextView) mView.findViewById(R.id.appVersionNr);
		tvNextInspection = (TextView) mView.findViewById(R.id.tvnextInspection);
		tvnextInspectionTitle = (TextView) mView.findViewById(R.id.tvnextInspectionTitle);
		tvTestCount = (TextView) mView.findViewById(R.id.tvTestCount);

		company = prefs.getCompany();
		serialNr = prefs.getSerialNr();
		hwVersion = prefs.getHWVersion();
		swVersion = prefs.getSWVersion();
		btState = prefs.getBtDeviceStatus();
		testErrors = prefs.getTestErrors();
		// A total of zero or less is shown as an empty field, e.g. 0 gives "" and 12 gives "12".
		testCount = (prefs.getAnzTestGesamt() > 0) ? String.valueOf(prefs.getAnzTestGesamt()) : "";
		
		// Runs after the views are bound, because it writes directly into the inspection date
		// view.
		updateNextInspectionAndHighlight(prefs.getInspectionsDate());

		//Version of app
		PackageManager manager = activity.getPackageManager();
		PackageInfo info;
		try {
			// The app's own package is always installed, so a NameNotFoundException is rethrown
			// unchecked instead of being handled.
			info = manager.getPackageInfo(activity.getPackageName(), 0);
			String version = info.versionName;
			tvAppVersion.setText("Vers " + version);
		} catch (PackageManager.NameNotFoundException e1) {
			throw new RuntimeException(e1);
		}

		System.out.println("OnCreateView");
		return mView;
	}

	/**
	 * Try to set all Data
	 */
	public void trySetData(){
		company = prefs.getCompany();
		serialNr = prefs.getSerialNr();
		hwVersion = prefs.getHWVersion();
		swVersion = prefs.getSWVersion();
		btState = prefs.getBtDeviceStatus();
		testErrors = prefs.getTestErrors();
		// Unlike onCreateView, a zero count becomes the text "0" here.
		testCount = String.valueOf(prefs.getAnzTestGesamt());

		// The fields above reach their views only in the next onResume; the inspection date and
		// colour are written to the views immediately.
		updateNextInspectionAndHighlight(prefs.getInspectionsDate());
	}

	/**
	 * Update the next Inspection (last inspection plus one year) and highlight it if it has passed
	 * @param dateStr
	 */
	public void updateNextInspectionAndHighlight(String dateStr){

		// Lenient two-digit-year pattern; e.g. "5.3.24" parses to 5 March 2024 and the next
		// inspection is written as "05.03.25".
		SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy");
		Date date = null;
		Calendar nextInspection = null;
		try {
			// An empty or malformed string (as after resetTv) throws ParseException; the view
			// keeps its text and nextInspection stays null.
			date = formatter.parse(dateStr);

			nextInspection = Calendar.getInstance();
			nextInspection.setTime(date); 
			nextInspection.add(Calendar.YEAR, 1);

			String newDate = formatter.format(nextInspection.getTime());
			tvNextInspection.setText(newDate);

		} catch (ParseException e) {
			e.printStackTrace();
		} 

		// Separate try block so a failed parse cannot skip the highlight step; with nextInspection
		// null the resulting exception is caught and the colour stays as it was.
		try {
			Calendar rightNow = Calendar.getInstance();
			Date date2 = new Date();
			rightNow.setTime(date2); 
			
			// Today is truncated to midnight, the same time a parsed date carries, so an
			// inspection due today is not yet passed; only an earlier day turns yellow.
			rightNow.set(Calendar.HOUR_OF_DAY, 0);
			rightNow.set(Calendar.MINUTE, 0);
			rightNow.set(Calendar.SECOND, 0);
			rightNow.set(Calendar.MILLISECOND, 0);

			boolean inspectionPassed = nextInspection.before(rightNow);
			highlight(inspectionPassed);
		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	/**
	 * Colours both the date and its title, yellow when overdue and white otherwise.
	 */
	public void highlight(boolean passed){
		if(passed){
			tvNextInspection.setTextColor(Color.YELLOW);
			tvnextInspectionTitle.setTextColor(Color.YELLOW);
		}
		else{
			tvNextInspection.setTextColor(Color.WHITE);
			tvnextInspectionTitle.setTextColor(Color.WHITE);
		}
	}

	/**
	 * Resets all Textviews for new initialising
	 */
	public void resetTv(){

		// Blanks the stored values so a later onCreateView or onResume shows empty fields.
		prefs.setCompany("");
		prefs.setSerialNr("");
		prefs.setHWVersion("");
		prefs.setSWVersion("");
		prefs.setTestErrors("");
		// Index -1 makes updateTestResult return early, so the cleared result text is not rebuilt.
		prefs.setTestErrorsIndex(-1);
		prefs.setBtDeviceStatus("");
		prefs.setTestActive(0);
		prefs.setAnzTestGesamt(0);
		prefs.setInspectionsDate("");

		tvCompany.setText("");
		tvSrNr.setText("");
		tvSWVers.setText("");
		tvHWVers.setText("");
		tvTestCount.setText("");
		tvTestResult.setText("");
		
		prefs.setTestErrorsIndex(-1);

		// Cleared directly and forced white, because the empty stored date would not parse.
		tvNextInspection.setText("");
		highlight(false);
	}

	/**
	 * To update the Bluetooth Status 
	 * @param BT_state
	 */
	public void updateBt(String BT_state) {
		btState = BT_state;
		tvBT.setText(btState);
		// Stored so the state is restored when the fragment is recreated.
		prefs.setBtDeviceStatus(btState);
	}
	
	/**
	 * To update the Company and Devicname
	 */
	public void updateName(){
		// Values 0, 3, 4 and 5 each pick the first of two strings when the activity's
		// SERIAL_NUMBER is 3000 or more, e.g. value 3 with serial 3100. Values 1 and 2 have a
		// single string. Any other value leaves the company empty.
		int devicenameValue = activity.DEVICENAME_VALUE;

		if(devicenameValue == 0){
			company = (activity.SERIAL_NUMBER >= 3000 )? activity.getResources().getString(R.string.airleben321) :  activity.getResources().getString(R.string.airleben216);
		}
		else{
			company = "";
		}

		if(devicenameValue == 1){
			company = activity.getResources().getString(R.string.felderer);
		}

		if(devicenameValue == 2){
			company = activity.getResources().getString(R.string.metz);
		}

		if(devicenameValue == 3){
			company = (activity.SERIAL_NUMBER >= 3000 )? activity.getResources().getString(R.string.stahl321) :  activity.getResources().getString(R.string.stahl216);
		}

		if(devicenameValue == 4){
			company = (activity.SERIAL_NUMBER >= 3000 )? activity.getResources().getString(R.string.ets321) :  activity.getResources().getString(R.string.ets216);
		}

		if(devicenameValue == 5){
			company = (activity.SERIAL_NUMBER >= 3000 )? activity.getResources().getString(R.string.karpol321) :  activity.getResources().getString(R.string.karpol216);
		}

		tvCompany.setText(company);
		prefs.setCompany(company);
	}

	/**
	 * To update the Serialnumber
	 * @param sNr
	 */
	public void updateSNR (int sNr){
		// updateName reads the activity's SERIAL_NUMBER, not sNr, so sNr only affects the
		// displayed and stored number.
		serialNr = String.valueOf(sNr);
		tvSrNr.setText(serialNr);
		prefs.setSerialNr(serialNr);
		updateName();
	}

	/**
	 * To update Hardwareversion
	 * @param hwVers
	 */
	public void updateHWVers (float hwVers){
		DecimalFormatSymbols decSymbols = DecimalFormatSymbols.getInstance();
		decSymbols.setDecimalSeparator('.');
		// The value arrives in hundredths: 215 gives "2.15". The "#.00" pattern drops a leading
		// zero, so 50 gives ".50". The separator is forced to '.' whatever the locale.
		hwVersion = new DecimalFormat("#.00", decSymbols).format((float) (hwVers * 0.01));
		tvHWVers.setText(hwVersion);
		prefs.setHWVersion(hwVersion);
	}

	/**
	 * To update Softwareversion
	 * @param swVers
	 */
	public void updateSWVers (float swVers){
		DecimalFormatSymbols decSymbols = DecimalFormatSymbols.getInstance();
		decSymbols.setDecimalSeparator('.');
		// Same scaling and format as the hardware version, e.g. 103 gives "1.03".
		swVersion = new DecimalFormat("#.00", decSymbols).format((float) (swVers * 0.01));
		tvSWVers.setText(swVersion);
		prefs.setSWVersion(swVersion);
	}

	/**
	 * To update the test result text from the error bits
	 * @param byte26
	 */
	public void updateTestResult(int byte26){
		
		// -1 marks no result (after reset or never received), leaving the current text untouched.
		if(byte26 == -1)
			return;
		
		// The raw value is stored so onResume can rebuild the text through this method.
		prefs.setTestErrorsIndex(byte26);

		int byte26In = byte26; 
		String errStringBegin = activity.getResources().getString(R.string.existingErrors);

		int errors = 0;
		// One slot for each bit value 16, 8, 4, 2 and 1; the loop below zeroes every slot.
		int[] errArray = { -1, -1, -1, -1 , -1, };

		for(int i = 0; i < errArray.length; i++){
			errArray[i] = 0;
		}


		// Splits the value into bits from the highest down, keeping the remainder at each step.
		// Example: 13 gives 8 (rest 5), then 4 (rest 1), then 1, so the slots are [8, 4, 1] and
		// the count is 3. Values from 0 to 31 map to their five low bits.
		if(byte26In != 0){
			if(byte26In >= 16){

				byte26In = byte26In % 16;
				errArray[errors] = 16;
				errors++;
			}
			if(byte26In >= 8){
				byte26In = byte26In % 8;
				errArray[errors] = 8;
				errors++;
			}
			if(byte26In >= 4){
				byte26In = byte26In % 4;
				errArray[errors] = 4;
				errors++;
			}
			if(byte26In >= 2){
				byte26In = byte26In % 2;
				errArray[errors] = 2;
				errors++;
			}
			if(byte26In == 1){
				errArray[errors] = 1;
				errors++;
			}

			// The header ends with the number of errors, e.g. " (3): ".
			errStringBegin = errStringBegin.concat(" (" + errors + "): ");
		}
		else{
			errStringBegin = activity.getResources().getString(R.string.noError);
		}

		// kommaZ counts separators added; one follows every entry except the last, so three
		// entries get two ", ".
		int kommaZ = 0;
		for(int j = 0; j < errors; j++){
			if(errArray[j] == 1){
				errStringBegin = errStringBegin.concat(activity.getResources().getString(R.string.errorFram));

			}
			if(errArray[j] == 2){
				errStringBegin = errStringBegin.concat(activity.getResources().getString(R.string.errorFlow));

			}
			if(errArray[j] == 4){
				errStringBegin = errStringBegin.concat(activity.getResources().getString(R.string.errorDruck));

			}
			if(errArray[j] == 8){
				errStringBegin = errStringBegin.concat(activity.getResources().getString(R.string.errorMotor));

			}
			// Bit value 16 appends the digit 5 instead of a resource string.
			if(errArray[j] == 16){
				errStringBegin = errStringBegin.concat(String.valueOf(5));

			}

			if(errors > 0){
				if(kommaZ < errors - 1){
					errStringBegin = errStringBegin.concat(", ");
					kommaZ++;
				}
			}
		}

		testErrors = errStringBegin;
		tvTestResult.setText(testErrors);
		// Stored so the text can be read back in later sessions.
		prefs.setTestErrors(testErrors);

	}

	/**
	 * To set the Testcount
	 * @param anzTests
	 */
	public void setAnzahlTestGesamt(int anzTests){
		testCount = String.valueOf(anzTests);
		prefs.setAnzTestGesamt(anzTests);

		tvTestCount.setText(testCount);
	}

	/**
	 * To set the FaktorLDK(Z)
	 * @param ldkzFactor
	 */
	public void setFaktorLdkZ(int ldkzFactor){
		// The factor is stored as the raw integer, which is in units of 0.0001.
		prefs.setFactorLdkZInt(ldkzFactor);
		DecimalFormatSymbols decSymbols = DecimalFormatSymbols.getInstance();
		decSymbols.setDecimalSeparator('.');
		DecimalFormat fiveDez = new DecimalFormat("#0.0000", decSymbols);
		fiveDez.format(ldkzFactor * 0.0001);

		// When the evaluation flag is set, receiving the factor opens the result screen with the
		// stored data array.
		if(MainActivity.AUSWERTUNG == true)
		{
			int ldkData[] = prefs.getDataArray();

			activity.startResultActivity(ldkData);
		}
	}

	/**
	 * To set last Inspection and get the nextInspection
	 * @param day
	 * @param month
	 * @param year
	 */
	public void setLastInspection(int day, int month, int year){

		// Day and month are not zero-padded, e.g. (5, 3, 24) gives "5.3.24", which the lenient
		// "dd.MM.yy" parser still accepts.
		String dateInspection = String.valueOf(day) + '.' + String.valueOf(month)+ '.' + String.valueOf(year);

		prefs.setInspectionsDate(dateInspection);
		updateNextInspectionAndHighlight(dateInspection);
	}

	/**
	 * To Update the strings with the new values
	 */
	@Override
	public void onResume(){
		super.onResume();
		tvCompany.setText(company);
		tvSrNr.setText(serialNr);
		tvHWVers.setText(hwVersion);
		tvSWVers.setText(swVersion);
		tvBT.setText(btState);
		// The result text is rebuilt from the stored index instead of the cached string.
		updateTestResult(prefs.getTestErrorsIndex());
		tvTestCount.setText(testCount);
		
		updateNextInspectionAndHighlight(prefs.getInspectionsDate());
		
		System.out.println("onResume");

	}

	/**
	 * To parse the value into this fragment 
	 * @param strArg
	 * @return
	 */
	public static HomepageFragment newInstance(String strArg) {
		HomepageFragment fragment = new HomepageFragment();
		// Arguments set through a Bundle are kept by the system when it recreates the fragment.
		Bundle args = new Bundle();
		args.putString("name", strArg);
		fragment.setArguments(args);
		return fragment;
	}

}
