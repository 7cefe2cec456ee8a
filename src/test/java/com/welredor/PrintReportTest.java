/*
 * Checks the printed report end to end. print opens MainActivity, starts the result screen with a
 * given result array and presses the print-PDF button. It then loads the PDF that
 * ShadowPrintManager writes, using PDFBox, and keeps the page text and the colour of one rendered
 * pixel in fields for the tests to check. Each test chooses a protocol and a data array, and the
 * logo test also saves a red logo. The logo field has to be set before print runs, because print
 * copies its path into the settings only when it is not null.
 */
package com.welredor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.airleben.airlpt216.R;
import com.helper.SettingsPreferences;
import com.shadows.ShadowPrintManager;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Result screen → "print PDF": the report goes through PrintDocAdapter into a one-page PDF. */
@RunWith(RobolectricTestRunner.class)
public class PrintReportTest {

    /**
     * Text that PDFTextStripper pulls from the single page, so numbers appear as the report prints
     * them, with decimal commas.
     */
    private String text;
    /**
     * ARGB colour of the rendered page at (170, 80), the spot the tests treat as lying inside the
     * logo.
     */
    private int logoPixel;
    /**
     * Null unless a test sets it before print; JUnit makes a new instance for every test method,
     * so it never carries over to another test.
     */
    private File logo;

    /** Fills the result as the app does, opens the result screen and presses "print PDF". */
    private void print(boolean oldProtocol, int... data) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (logo != null) {
            SettingsPreferences prefs = new SettingsPreferences(main);
            prefs.setIsLogoSaved(true);
            prefs.setLogoName(logo.getPath());
        }
        main.oldProtocol = oldProtocol;
        // A static flag, so it stays true after this test ends; ResultActivityTest sets it back to
        // false in its setUp.
        MainActivity.AUSWERTUNG = true;
        main.startResultActivity(data);
        // Under Robolectric, startResultActivity only records the intent, so the result screen is
        // built from that intent here.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        result.findViewById(R.id.btn_printPDF).performClick();

        // ShadowPrintManager names the file after the print job, so the job name must be the app
        // name followed by " Document".
        File pdf = new File(ShadowPrintManager.printFolder(), result.getString(R.string.app_name) + " Document.pdf");
        try (PDDocument document = Loader.loadPDF(pdf)) {
            assertEquals(1, document.getNumberOfPages());
            text = new PDFTextStripper().getText(document);
            // renderImage draws at scale 1 (72 dpi), so image pixels map one to one onto PDF
            // points, counted from the top-left corner.
            logoPixel = new PDFRenderer(document).renderImage(0).getRGB(170, 80);
        }
    }

    @Test
    public void oldProtocolReport() throws Exception {
        // The expected strings follow from these numbers: 3750 less 3500 gives 250 Pa, and 1234
        // hundredths give 12.34 l/s, shown as 12,340, which times 3.6 is 44.42 m³/h. 500 gives
        // 5,00 l/s, or 0,005 m³/s, and 50 gives 0,50 l/s; with 1 the report reads "Test passed.".
        print(true, 120, 3750, 1234, 1, 500, 300, 200, 100, 50);
        for (String value : new String[] {"Test passed.", "250 Pa", "120 s", "12,340 l/s", "44,42 m³/h", "5,00 l/s", "0,50 l/s", "0,005000 m³/s"}) {
            assertTrue(value, text.contains(value));
        }
        // no logo saved: the placeholder logo (dark blue)
        assertTrue(Integer.toHexString(logoPixel), Color.blue(logoPixel) > Color.red(logoPixel) + 50);
    }

    @Test
    public void newProtocolReport() throws Exception {
        // Now in thousandths: 3700 gives 200 Pa, 1234 gives 1,234 l/s, and 100 and 700 give 0,100
        // and 0,700 l/s; with 0 the report reads "Test failed.".
        print(false, 90, 3700, 1234, 0, 100, 200, 300, 400, 500, 600, 700);
        for (String value : new String[] {"Test failed.", "200 Pa", "90 s", "1,234 l/s", "0,100 l/s", "0,700 l/s"}) {
            assertTrue(value, text.contains(value));
        }
    }

    @Test
    public void printsTheSavedLogo() throws Exception {
        logo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logo.png");
        // A solid red image, so (170, 80) is red wherever it falls in the logo. The PNG file and
        // the lossless image that ShadowPdfDocument puts in the PDF keep that pixel exactly
        // 0xFFFF0000.
        Bitmap red = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(logo)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print(false, 90, 3700, 1234, 1, 100, 200, 300, 400, 500, 600, 700);
        assertEquals(Integer.toHexString(logoPixel), 0xFFFF0000, logoPixel);
    }
}
