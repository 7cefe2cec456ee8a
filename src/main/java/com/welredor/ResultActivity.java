/*
 * Shows the result screen after a leak test. On creation it reads the averaged measurements, the
 * result text and the per-class limit values from SettingsPreferences, formats them with a comma
 * as the decimal separator and fills a table of up to seven rows. The oldProtocol extra chooses
 * between two layouts: five classes (A-D, Z) with rows six and seven blanked, or seven ATC
 * classes. From onStart until onDestroy the activity is bound to MyService, and the bound instance
 * decides the Bluetooth icon in the action bar. Buttons lead back to MainActivity at a chosen tab,
 * print a PDF through the system print service, or send a print command through the service.
 */
package com.welredor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.airleben.airlpt216.R;
import com.connection.BtConnection;
import com.helper.SettingsPreferences;
import com.pelveno.PrintDocAdapter;
import com.service.MyService;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class ResultActivity extends BaseActivity {

    /**
     * Set from the launching intent. True selects the five-class layout and limits, false the
     * seven-class ATC ones. It is also passed on to MainActivity and to the PDF adapter, so they
     * use the same scheme.
     */
    private boolean oldProtocol;

    /**
     * Set by serviceConnection once the bind from onStart completes, and reset to null on
     * disconnect. It is null before that, which isConnected treats as not connected.
     */
    private MyService mService;
    /**
     * Used only for its command dictionary, from which the start-print command bytes are looked
     * up.
     */
    private BtConnection btConnection = new BtConnection();
    private MainActivity mainActivity = new MainActivity();
    /**
     * Created in onCreate. Every value shown here, and every setting cleared by the home button,
     * goes through it.
     */
    private SettingsPreferences prefs;

    /**
     * Copied from the preferences at the end of onCreate. A value of 1 sends the test button to
     * tab 1 of MainActivity and 2 sends it to tab 2; any other value only closes this screen.
     */
    private int testMode;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.result);

        final Bundle extras = this.getIntent().getExtras();
        if(extras != null) {
            // Without an extras bundle the flag keeps its default of false, so the ATC layout is
            // shown.
            this.oldProtocol = (boolean) extras.get("oldProtocol");
        }

        // Static flags on MainActivity, shared with it through the class and set on every creation
        // of this screen.
        MainActivity.START_RESULTACTIVITY = true;
        MainActivity.AUSWERTUNG = false;

        // Variable initialisation
        this.prefs = new SettingsPreferences(this);    // Zugriff auf sharedPreferences

        // UI elements
        TextView textView_AverageTestPress = (TextView) findViewById(R.id.tvAverageTestPressure);
        TextView textView_AverageVolflow = (TextView) findViewById(R.id.tvAverageVolumeflow);
        TextView textView_AverageVolflowMH = (TextView) findViewById(R.id.tvAverageVolumeflowMH);
        TextView textView_AverageVolflowMS = (TextView) findViewById(R.id.tvAverageVolumeflowMS);
        TextView textView_ClassDescription1 = (TextView) findViewById(R.id.tvClassDescr1);
        TextView textView_ClassDescription2 = (TextView) findViewById(R.id.tvClassDescr2);
        TextView textView_ClassDescription3 = (TextView) findViewById(R.id.tvClassDescr3);
        TextView textView_ClassDescription4 = (TextView) findViewById(R.id.tvClassDescr4);
        TextView textView_ClassDescription5 = (TextView) findViewById(R.id.tvClassDescr5);
        TextView textView_ClassDescription6 = (TextView) findViewById(R.id.tvClassDescr6);
        TextView textView_ClassDescription7 = (TextView) findViewById(R.id.tvClassDescr7);
        TextView textView_LVolflowClass1 = (TextView) findViewById(R.id.tvVolumeflowLS1);
        TextView textView_LVolflowClass2 = (TextView) findViewById(R.id.tvVolumeflowLS2);
        TextView textView_LVolflowClass3 = (TextView) findViewById(R.id.tvVolumeflowLS3);
        TextView textView_LVolflowClass4 = (TextView) findViewById(R.id.tvVolumeflowLS4);
        TextView textView_LVolflowClass5 = (TextView) findViewById(R.id.tvVolumeflowLS5);
        TextView textView_LVolflowClass6 = (TextView) findViewById(R.id.tvVolumeflowLS6);
        TextView textView_LVolflowClass7 = (TextView) findViewById(R.id.tvVolumeflowLS7);
        TextView textView_MHVolflowClass1 = (TextView) findViewById(R.id.tvVolumeflowMH1);
        TextView textView_MHVolflowClass2 = (TextView) findViewById(R.id.tvVolumeflowMH2);
        TextView textView_MHVolflowClass3 = (TextView) findViewById(R.id.tvVolumeflowMH3);
        TextView textView_MHVolflowClass4 = (TextView) findViewById(R.id.tvVolumeflowMH4);
        TextView textView_MHVolflowClass5 = (TextView) findViewById(R.id.tvVolumeflowMH5);
        TextView textView_MHVolflowClass6 = (TextView) findViewById(R.id.tvVolumeflowMH6);
        TextView textView_MHVolflowClass7 = (TextView) findViewById(R.id.tvVolumeflowMH7);
        TextView textView_MSVolflowClass1 = (TextView) findViewById(R.id.tvVolumeflowMS1);
        TextView textView_MSVolflowClass2 = (TextView) findViewById(R.id.tvVolumeflowMS2);
        TextView textView_MSVolflowClass3 = (TextView) findViewById(R.id.tvVolumeflowMS3);
        TextView textView_MSVolflowClass4 = (TextView) findViewById(R.id.tvVolumeflowMS4);
        TextView textView_MSVolflowClass5 = (TextView) findViewById(R.id.tvVolumeflowMS5);
        TextView textView_MSVolflowClass6 = (TextView) findViewById(R.id.tvVolumeflowMS6);
        TextView textView_MSVolflowClass7 = (TextView) findViewById(R.id.tvVolumeflowMS7);
        TextView textView_Result = (TextView) findViewById(R.id.tvResult);

        // Test auswertungen holen
        String testAuswertung = this.prefs.getTestAuswertung1();        // Auswertung Ergebnis

        // Averages of the finished test as stored in the preferences. The pressure is an int and
        // is shown unformatted; the l/s leak volume is a float that is checked against a lower
        // bound further down.
        int durchsPruefdruckAuswertung = this.prefs.getDurchsPruefdruckAuswertung();
        float durchsLeckvolumenlsAuswertung = this.prefs.getDurchsLeckvolumenlsAuswertung();

        // Komma als Dezimaltrenner
        final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        // Only the decimal separator is replaced; the other default-locale symbols stay. None of
        // the three patterns uses grouping, so only the comma shows: for example, 2.5 becomes
        // "2,50" with myFormat1.
        symbols.setDecimalSeparator(',');

        // Each pattern fixes the number of decimals: two here, three for l/s and six for the third
        // unit. The leading 0 keeps a digit before the comma for values below one, so 0.0042 gives
        // "0,004" with myFormat2 and "0,004200" with myFormat3.
        final DecimalFormat myFormat1 = new DecimalFormat("#0.00", symbols);		// für Klasse MH
        final DecimalFormat myFormat2 = new DecimalFormat("#0.000", symbols);	// für Klasse LS
        final DecimalFormat myFormat3 = new DecimalFormat("#0.000000", symbols);	// für Klasse MS

        // Altes Protokoll (Klassen A-D, Z)
        if(this.oldProtocol) {
          // Old scheme: only the first five rows carry a class name, A to D and Z.
          textView_ClassDescription1.setText(R.string.classA);
          textView_ClassDescription2.setText(R.string.classB);
          textView_ClassDescription3.setText(R.string.classC);
          textView_ClassDescription4.setText(R.string.classD);
          textView_ClassDescription5.setText(R.string.classZ);
          // Rows six and seven are emptied in every column, so no text from the layout remains in
          // the unused rows.
          textView_ClassDescription6.setText("");
          textView_ClassDescription7.setText("");

          // Grenzwerte für LS holen
          float grenzwertLS1 = this.prefs.getGrenzwertlsKlasseA();
          float grenzwertLS2 = this.prefs.getGrenzwertlsKlasseB();
          float grenzwertLS3 = this.prefs.getGrenzwertlsKlasseC();
          float grenzwertLS4 = this.prefs.getGrenzwertlsKlasseD();
          float grenzwertLS5 = this.prefs.getGrenzwertlsKlasseZ();

          // Formatierung für LS
          String strLSvolumeflowClass1 = myFormat2.format(grenzwertLS1);
          String strLSvolumeflowClass2 = myFormat2.format(grenzwertLS2);
          String strLSvolumeflowClass3 = myFormat2.format(grenzwertLS3);
          String strLSvolumeflowClass4 = myFormat2.format(grenzwertLS4);
          String strLSvolumeflowClass5 = myFormat2.format(grenzwertLS5);

          // LS Grenzwerte setzen
          textView_LVolflowClass1.setText(strLSvolumeflowClass1);
          textView_LVolflowClass2.setText(strLSvolumeflowClass2);
          textView_LVolflowClass3.setText(strLSvolumeflowClass3);
          textView_LVolflowClass4.setText(strLSvolumeflowClass4);
          textView_LVolflowClass5.setText(strLSvolumeflowClass5);
          textView_LVolflowClass6.setText("");
          textView_LVolflowClass7.setText("");

          // Grenzwerte bei Klasse MH holen
          float grenzwertMH1 = this.prefs.getGrenzwertmhKlasseA();
          float grenzwertMH2 = this.prefs.getGrenzwertmhKlasseB();
          float grenzwertMH3 = this.prefs.getGrenzwertmhKlasseC();
          float grenzwertMH4 = this.prefs.getGrenzwertmhKlasseD();
          float grenzwertMH5 = this.prefs.getGrenzwertmhKlasseZ();

          // Formatierung von MH
          String strMHvolumeflowClass1 = myFormat1.format(grenzwertMH1);
          String strMHvolumeflowClass2 = myFormat1.format(grenzwertMH2);
          String strMHvolumeflowClass3 = myFormat1.format(grenzwertMH3);
          String strMHvolumeflowClass4 = myFormat1.format(grenzwertMH4);
          String strMHvolumeflowClass5 = myFormat1.format(grenzwertMH5);

          // MH setzen
          textView_MHVolflowClass1.setText(strMHvolumeflowClass1);
          textView_MHVolflowClass2.setText(strMHvolumeflowClass2);
          textView_MHVolflowClass3.setText(strMHvolumeflowClass3);
          textView_MHVolflowClass4.setText(strMHvolumeflowClass4);
          textView_MHVolflowClass5.setText(strMHvolumeflowClass5);
          textView_MHVolflowClass6.setText("");
          textView_MHVolflowClass7.setText("");

          // Grenzwerte bei Klasse MS holen
          float grenzwertMS1 = this.prefs.getGrenzwertmsKlasseA();
          float grenzwertMS2 = this.prefs.getGrenzwertmsKlasseB();
          float grenzwertMS3 = this.prefs.getGrenzwertmsKlasseC();
          float grenzwertMS4 = this.prefs.getGrenzwertmsKlasseD();
          float grenzwertMS5 = this.prefs.getGrenzwertmsKlasseZ();

          // Formatierung von MS
          String strMSvolumeflowClass1 = myFormat3.format(grenzwertMS1);
          String strMSvolumeflowClass2 = myFormat3.format(grenzwertMS2);
          String strMSvolumeflowClass3 = myFormat3.format(grenzwertMS3);
          String strMSvolumeflowClass4 = myFormat3.format(grenzwertMS4);
          String strMSvolumeflowClass5 = myFormat3.format(grenzwertMS5);

          // MS setzen
          textView_MSVolflowClass1.setText(strMSvolumeflowClass1);
          textView_MSVolflowClass2.setText(strMSvolumeflowClass2);
          textView_MSVolflowClass3.setText(strMSvolumeflowClass3);
          textView_MSVolflowClass4.setText(strMSvolumeflowClass4);
          textView_MSVolflowClass5.setText(strMSvolumeflowClass5);
          textView_MSVolflowClass6.setText("");
          textView_MSVolflowClass7.setText("");

        } else {
            // New scheme: seven rows named ATC1 to ATC6 and ATCZ, with all three columns filled,
            // so nothing is blanked in this branch.
            textView_ClassDescription1.setText(R.string.classATC1);
            textView_ClassDescription2.setText(R.string.classATC2);
            textView_ClassDescription3.setText(R.string.classATC3);
            textView_ClassDescription4.setText(R.string.classATC4);
            textView_ClassDescription5.setText(R.string.classATC5);
            textView_ClassDescription6.setText(R.string.classATC6);
            textView_ClassDescription7.setText(R.string.classATCZ);

            // ATC Grenzwerte holen
            float grenzwertLS1ATC = this.prefs.getGrenzwertlsKlasseATC1();
            float grenzwertLS2ATC = this.prefs.getGrenzwertlsKlasseATC2();
            float grenzwertLS3ATC = this.prefs.getGrenzwertlsKlasseATC3();
            float grenzwertLS4ATC = this.prefs.getGrenzwertlsKlasseATC4();
            float grenzwertLS5ATC = this.prefs.getGrenzwertlsKlasseATC5();
            float grenzwertLS6ATC = this.prefs.getGrenzwertlsKlasseATC6();
            // The Z class limit goes into the seventh row, after the six numbered classes; the
            // other two columns keep the same order.
            float grenzwertLS7ATC = this.prefs.getGrenzwertlsKlasseATCZ();

            // ATC Formatierung
            String strLSvolumeflowClass1 = myFormat2.format(grenzwertLS1ATC);
            String strLSvolumeflowClass2 = myFormat2.format(grenzwertLS2ATC);
            String strLSvolumeflowClass3 = myFormat2.format(grenzwertLS3ATC);
            String strLSvolumeflowClass4 = myFormat2.format(grenzwertLS4ATC);
            String strLSvolumeflowClass5 = myFormat2.format(grenzwertLS5ATC);
            String strLSvolumeflowClass6 = myFormat2.format(grenzwertLS6ATC);
            String strLSvolumeflowClass7 = myFormat2.format(grenzwertLS7ATC);

            // ATC Grenzwerte setzen
            textView_LVolflowClass1.setText(strLSvolumeflowClass1);
            textView_LVolflowClass2.setText(strLSvolumeflowClass2);
            textView_LVolflowClass3.setText(strLSvolumeflowClass3);
            textView_LVolflowClass4.setText(strLSvolumeflowClass4);
            textView_LVolflowClass5.setText(strLSvolumeflowClass5);
            textView_LVolflowClass6.setText(strLSvolumeflowClass6);
            textView_LVolflowClass7.setText(strLSvolumeflowClass7);

            // Grenzwerte bei Klasse MH holen
            float grenzwertMH1ATC = this.prefs.getGrenzwertmhKlasseATC1();
            float grenzwertMH2ATC = this.prefs.getGrenzwertmhKlasseATC2();
            float grenzwertMH3ATC = this.prefs.getGrenzwertmhKlasseATC3();
            float grenzwertMH4ATC = this.prefs.getGrenzwertmhKlasseATC4();
            float grenzwertMH5ATC = this.prefs.getGrenzwertmhKlasseATC5();
            float grenzwertMH6ATC = this.prefs.getGrenzwertmhKlasseATC6();
            // The Z class of this column also lands in row seven, matching the class names set
            // above.
            float grenzwertMH7ATC = this.prefs.getGrenzwertmhKlasseATCZ();

            // Formatierung von MH
            String strMHvolumeflowClass1ATC = myFormat1.format(grenzwertMH1ATC);
            String strMHvolumeflowClass2ATC = myFormat1.format(grenzwertMH2ATC);
            String strMHvolumeflowClass3ATC = myFormat1.format(grenzwertMH3ATC);
            String strMHvolumeflowClass4ATC = myFormat1.format(grenzwertMH4ATC);
            String strMHvolumeflowClass5ATC = myFormat1.format(grenzwertMH5ATC);
            String strMHvolumeflowClass6ATC = myFormat1.format(grenzwertMH6ATC);
            String strMHvolumeflowClass7ATC = myFormat1.format(grenzwertMH7ATC);

            // ATC setzen
            textView_MHVolflowClass1.setText(strMHvolumeflowClass1ATC);
            textView_MHVolflowClass2.setText(strMHvolumeflowClass2ATC);
            textView_MHVolflowClass3.setText(strMHvolumeflowClass3ATC);
            textView_MHVolflowClass4.setText(strMHvolumeflowClass4ATC);
            textView_MHVolflowClass5.setText(strMHvolumeflowClass5ATC);
            textView_MHVolflowClass6.setText(strMHvolumeflowClass6ATC);
            textView_MHVolflowClass7.setText(strMHvolumeflowClass7ATC);

            // Grenzwerte bei Klasse MS holen
            float grenzwertMS1ATC = this.prefs.getGrenzwertmsKlasseATC1();
            float grenzwertMS2ATC = this.prefs.getGrenzwertmsKlasseATC2();
            float grenzwertMS3ATC = this.prefs.getGrenzwertmsKlasseATC3();
            float grenzwertMS4ATC = this.prefs.getGrenzwertmsKlasseATC4();
            float grenzwertMS5ATC = this.prefs.getGrenzwertmsKlasseATC5();
            float grenzwertMS6ATC = this.prefs.getGrenzwertmsKlasseATC6();
            float grenzwertMS7ATC = this.prefs.getGrenzwertmsKlasseATCZ();

            // ATC Formatierung von MS
            String strMSvolumeflowClass1ATC = myFormat3.format(grenzwertMS1ATC);
            String strMSvolumeflowClass2ATC = myFormat3.format(grenzwertMS2ATC);
            String strMSvolumeflowClass3ATC = myFormat3.format(grenzwertMS3ATC);
            String strMSvolumeflowClass4ATC = myFormat3.format(grenzwertMS4ATC);
            String strMSvolumeflowClass5ATC = myFormat3.format(grenzwertMS5ATC);
            String strMSvolumeflowClass6ATC = myFormat3.format(grenzwertMS6ATC);
            String strMSvolumeflowClass7ATC = myFormat3.format(grenzwertMS7ATC);

            // ATC setzen
            textView_MSVolflowClass1.setText(strMSvolumeflowClass1ATC);
            textView_MSVolflowClass2.setText(strMSvolumeflowClass2ATC);
            textView_MSVolflowClass3.setText(strMSvolumeflowClass3ATC);
            textView_MSVolflowClass4.setText(strMSvolumeflowClass4ATC);
            textView_MSVolflowClass5.setText(strMSvolumeflowClass5ATC);
            textView_MSVolflowClass6.setText(strMSvolumeflowClass6ATC);
            textView_MSVolflowClass7.setText(strMSvolumeflowClass7ATC);
        }
        // ENDE: Protokoll abfrage

        // Textviews bekommen ihre Werte
        textView_AverageTestPress.setText(String.valueOf(durchsPruefdruckAuswertung));

        // Leckvolumen unter 0,080 l/s wird nicht genau angezeigt
        if(durchsLeckvolumenlsAuswertung < 0.08) {
          // For example, an average of 0.05 shows the fixed text "<0,080", while 0.125 goes
          // through myFormat2 and shows "0,125". Only this column has a lower bound; the other two
          // units are always formatted.
          textView_AverageVolflow.setText("<0,080");
        } else {
          textView_AverageVolflow.setText(myFormat2.format(durchsLeckvolumenlsAuswertung));
        }

        textView_AverageVolflowMH.setText(myFormat1.format(this.prefs.getDurchsLeckvolumenmhAuswertung()));
        textView_AverageVolflowMS.setText(myFormat3.format(this.prefs.getDurchsLeckvolumenmsAuswertung()));

        // The result text is shown exactly as stored, with no formatting.
        textView_Result.setText(testAuswertung);

        final Button button_toTest = (Button) findViewById(R.id.btn_toTest);
        // All four buttons share one listener, which dispatches on the view id.
        button_toTest.setOnClickListener(this.buttonOnClickListener);
        final Button btn_toHomepage = (Button) findViewById(R.id.btn_toHomepage);
        btn_toHomepage.setOnClickListener(this.buttonOnClickListener);
        final Button btn_printPDF = (Button) findViewById(R.id.btn_printPDF);
        btn_printPDF.setOnClickListener(this.buttonOnClickListener);
        final Button btn_printProtocol = (Button) findViewById(R.id.btn_printProtocol);
        btn_printProtocol.setOnClickListener(this.buttonOnClickListener);
        
        // Reading this after the listeners are attached is enough, because clicks are handled only
        // after onCreate has returned.
        this.testMode = this.prefs.getTestMode();
    } // onCreate

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.menu_main, menu);

      // Ändert das Aussehen des Icons
      if (this.isConnected()) {
        // Item 0 of menu_main is taken to be the Bluetooth item. Its icon reflects the service
        // state at the moment the menu is built, so before onServiceConnected has run it shows the
        // plain icon.
        menu.getItem(0).setIcon(this.getResources().getDrawable(R.drawable.ic_bluetooth_connected_white_24dp));
      } else {
        menu.getItem(0).setIcon(this.getResources().getDrawable(R.drawable.ic_bluetooth_white_24dp));
      }

      return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // BIND_AUTO_CREATE starts MyService if it is not running. The connection result arrives
        // later in serviceConnection, not during this call.
        Intent intentService = new Intent(this, MyService.class);
        bindService(intentService, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Releases the binding of onStart; binding the same connection again adds no second one.
        unbindService(this.serviceConnection);
        super.onDestroy();
    }

    // ServiceConnection Callback
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder servicre) {
            // The cast relies on MyService handing out its LocalBinder within the same process;
            // the binder is used only to obtain the service object.
            MyService.LocalBinder binder = (MyService.LocalBinder) servicre;
            mService = binder.getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service connection is lost, not on unbindService.
            // Clearing the reference makes isConnected report false.
            mService = null;
        }
    };

    // OnClickListener für Navigation und Drucken
    View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
      public void onClick(View view) {

        // Each case is keyed by one button id from onCreate; any other view falls through to
        // default and does nothing.
        switch (view.getId()) {
          case R.id.btn_toTest:
            // Navigation zum Test
            MainActivity.FIRST_REQUEST = true;

            if (testMode == 1) {
              final Intent intentToAutoTest = new Intent(ResultActivity.this, MainActivity.class);
              intentToAutoTest.putExtra("TabPosition", 1);
              intentToAutoTest.putExtra("oldProtocol", oldProtocol);
              // With CLEAR_TOP, any activities above an existing MainActivity in the task are
              // finished, so leaving a result does not keep stacking screens.
              intentToAutoTest.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              startActivity(intentToAutoTest);

              // The activity state flag is set only when one of the two modes matched and
              // MainActivity was started.
              prefs.setActivityState(true);
            }

            if (testMode == 2) {
              final Intent intentToManuTest = new Intent(ResultActivity.this, MainActivity.class);
              intentToManuTest.putExtra("TabPosition", 2);
              intentToManuTest.putExtra("oldProtocol", oldProtocol);
              intentToManuTest.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              startActivity(intentToManuTest);

              prefs.setActivityState(true);
            }

            // This screen closes even when testMode is neither 1 nor 2; in that case no other
            // screen is started here.
            finish();
            break;
          case R.id.btn_toHomepage:
            // Settings löschen

            prefs.setPressureAutoTest("");
            prefs.setSurfaceAutoTest("");
            prefs.setDensityClassAutoTest(-1);
            prefs.setPressureManuTest("");
            prefs.setSurfaceManuTest("");
            prefs.setDensityClassManuTest(-1);

            // Navigation zur Homepage
            MainActivity.FIRST_REQUEST = true;

            final Intent intentToHomepage = new Intent(ResultActivity.this, MainActivity.class);
            intentToHomepage.putExtra("TabPosition", 0);	// Wo soll MainActivity starten
            intentToHomepage.putExtra("oldProtocol", oldProtocol);
            intentToHomepage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentToHomepage);
            finish();
            break;

          case R.id.btn_printPDF:
            createPDF();
            break;

          case R.id.btn_printProtocol:
            // Only the new protocol sends the start command; the old protocol shows a warning
            // toast and sends nothing.
            if (!oldProtocol) {
              // The command bytes come from the dictionary in btConnection and are written through
              // the static writeBytes, not through the bound mService.
              MyService.writeBytes(btConnection.dict.get(BtConnection.mKommandos.startPrint));
            } else {
              Toast.makeText(ResultActivity.this, getResources().getString(R.string.warningPrintProtocol), Toast.LENGTH_SHORT).show();
            }
            break;
          default:
            break;
        }
      }
    };

    private void createPDF(){
      // The adapter receives the activity, the preferences and the protocol flag. Passing null
      // print attributes leaves page size and the other options to the system print dialog.
      PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
      // The job name is the app name followed by " Document"; it names the job in the print dialog
      // and queue.
      String jobName = getString(R.string.app_name) + " Document";
      PrintDocumentAdapter printAdapter = new PrintDocAdapter(ResultActivity.this,prefs, oldProtocol);
      printManager.print(jobName, printAdapter, null);
    }

    /* **** FUNKTION: abfrage ob connection steht (State 3 = verbunden) **** */
    private boolean isConnected(){
        // Both checks are needed, because mService is null before the bind completes and again
        // after a disconnect.
        return ((mService != null) && (mService.getState() == MyService.STATE_CONNECTED));
    }

  @Override
  public void onBackPressed() {
    // The back key does not call super, so this screen is not simply finished. It returns to tab 0
    // of MainActivity like the home button, but without clearing the test settings and without the
    // oldProtocol extra.
    MainActivity.FIRST_REQUEST = true;

    final Intent intentToHomepage = new Intent(this, MainActivity.class);
    intentToHomepage.putExtra("TabPosition", 0);	// Where to start mainactivity
    intentToHomepage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intentToHomepage);
  }
}
