/*
 * Builds a one-page PDF report for Android's print framework from values stored in
 * SettingsPreferences. The page holds a logo, a seven-line address header beside device and test
 * identifiers, the test parameters and the measured average leakage. It then shows the permitted
 * leakage for the selected class, a table of limits for every class, and signature lines. The
 * framework calls onLayout first, which creates the PrintedPdfDocument kept in pdfDocument;
 * onWrite then draws the page through drawFirstPage and streams the document to the given
 * descriptor, and onFinish closes it. The oldProtocol flag switches every class-dependent part
 * between the A..D/Z codes and the ATC1..ATC6/ATC(Z) codes.
 */
package com.pelveno;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;

import com.welredor.MainActivity;
import com.airleben.airlpt216.R;
import com.helper.SettingsPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Holds one document at a time in pdfDocument. onWrite depends on a preceding successful onLayout,
 * because it draws into the document that onLayout created and never creates one itself.
 */
public class PrintDocAdapter extends PrintDocumentAdapter {

    /**
     * Created in onLayout, filled and written in onWrite, and closed and set to null by
     * disposePdf. It is null before the first layout and after a cancelled layout or write.
     */
    private PrintedPdfDocument pdfDocument;
    /**
     * Supplies the resources, the font assets and the context for the PrintedPdfDocument.
     */
    private Activity context;
    private SettingsPreferences prefs;
    /**
     * Set to 1 in onLayout to match the single page that onWrite draws.
     */
    private int numPages;
    /**
     * Assigned from context.getResources() inside drawFirstPage before any string lookup, so it is
     * only valid once drawing has started.
     */
    private Resources res;
    /**
     * Text sizes are in PDF points. The row spacing in drawFirstPage is derived from
     * textSizeNormal, so changing it moves every row of the page.
     */
    private int textSizeNormal = 11;
    private int textSizeLarge = 15;

    //true für alten Protokollausdruck, false für neuen
    private boolean oldProtocol;

    /**
     * oldProtocol = true selects the class codes from getDenClass() (A, B, C, D, Z). false selects
     * getDenClassATC() (ATC1..ATC6, ATC(Z)) and the matching ATC limit getters.
     */
    public PrintDocAdapter(Activity context, SettingsPreferences prefs, boolean oldProtocol) {
        this.context = context;
        this.prefs = prefs;
        this.oldProtocol = oldProtocol;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
        // onLayout can be called again whenever print settings change, so the previous document is
        // closed before a new one is created for the new attributes.
        disposePdf();

        prepareFontsAndStrings();

        // The document is built from newAttributes. However, onWrite builds its own PageInfo with
        // a fixed size, so the drawn page does not take its size from these attributes.
        pdfDocument = new PrintedPdfDocument(context, newAttributes);

        // On cancellation the framework is told the layout was cancelled, and the freshly created
        // document is closed so pdfDocument is null again.
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            disposePdf();
            return;
        }
        numPages = 1;
        // The job name joins a prefix, the device serial number and the total test count with
        // hyphens. For example, serial "S1" and count 57 give "airLPT-S1-57".
        String name = "airLPT-"+prefs.getSerialNr()+"-"+String.valueOf(prefs.getAnzTestGesamt());
        final PrintDocumentInfo info = new PrintDocumentInfo.Builder(name)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(numPages)
                .build();

        // On the first layout oldAttributes can be null, and equals(null) is false, so the layout
        // is reported as changed. On later layouts it is reported as changed only if the
        // attributes differ.
        final boolean changed = !newAttributes.equals(oldAttributes);

        callback.onLayoutFinished(info, changed);
    }

    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {

        // If the job is cancelled before drawing, the document is closed and nothing is written. A
        // later onWrite would then find pdfDocument null unless onLayout runs again.
        if (cancellationSignal.isCanceled()) {
            callback.onWriteCancelled();
            disposePdf();
            return;
        }

        //print first page
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder((int) (595.224), (int) (841.824), 1).create();
        // The PageInfo built above truncates its size to integers, 595 by 841 points, and numbers
        // the page 1. startPage, the draw and finishPage must stay in this order: drawing is only
        // valid between startPage and finishPage, and writeTo needs the page finished.
        PdfDocument.Page page = pdfDocument.startPage(pageInfo);
        drawFirstPage(page);
        pdfDocument.finishPage(page);

        try {
            // The whole document is written to the descriptor supplied by the framework. An
            // IOException is reported through onWriteFailed with the exception text, and the
            // method returns without reporting success.
            pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
        } catch (IOException e) {
            callback.onWriteFailed(e.toString());
            return;
        }
        // Reports back exactly the page ranges the framework requested.
        callback.onWriteFinished(pageRanges);
    }

    @Override
    public void onFinish() {
        // Called once the print job ends; it releases the document whatever state the layout or
        // write left it in.
        disposePdf();
    }

    /**
     * Draws the whole report top to bottom on one canvas. A single running posY coordinate is
     * advanced after every row, so inserting or removing a row shifts everything below it. For the
     * new protocol the last labels land at y = 824, close to the 841-point page height set in
     * onWrite; for the old protocol they land at y = 792.
     */
    private void drawFirstPage(PdfDocument.Page page) {

        Canvas canvas = page.getCanvas();
        int drawingPageWidth = canvas.getWidth();
        // With the 595-point page from onWrite: middleWidth = 297, offsetX = 49, firstColX = 148,
        // secondColX = 445, and later thirdColX = 396.
        int middleWidth = drawingPageWidth / 2;
        int offsetX = middleWidth / 6;
        // With textSizeNormal = 11, normal rows are 16 points apart and the gap after large text
        // is 21 points.
        int rowDistance = textSizeNormal+5;
        int rowDistanceMax = textSizeNormal+10;
        int firstColX = middleWidth / 2;
        int secondColX = middleWidth + (middleWidth / 2);
        // posY is a text baseline, starting below the logo box, which ends at y = 150.
        int posY = 180;
        Paint tmpPaint = new Paint();

        // Definiert die Anzahl der Dezimalstellen und das verwendete Dezimaltrennzeichen
        final DecimalFormatSymbols symbole = DecimalFormatSymbols.getInstance();
        // The symbols come from the default locale but the decimal separator is forced to a comma.
        // The formats round to 2, 3 and 6 decimals: df2 gives 1.5 as "1,50", df3 gives 0.125 as
        // "0,125", and df6 gives 0.0002 as "0,000200".
        symbole.setDecimalSeparator(',');
        DecimalFormat df2 = new DecimalFormat("#0.00", symbole);
        DecimalFormat df3 = new DecimalFormat("#0.000", symbole);
        DecimalFormat df6 = new DecimalFormat("#0.000000", symbole);


        // Fetched here because every label below is a string resource looked up through res.
        res = context.getResources();

        tmpPaint.setStrokeWidth(3);
        tmpPaint.setColor(Color.BLACK);
        // Black size-11 paint shared by almost every draw call. Its size and stroke width are
        // changed and restored further down, so later draws inherit whatever was set last.
        tmpPaint.setTextSize(textSizeNormal);

        //draw logo
        int logoPosX = offsetX;
        int logoPosY = 10;
        int logoRight = 300;
        int logoBottom = 150;
        // The logo box runs from x = offsetX to 300 and from y = 10 to 150, which is 251 by 140
        // points on the 595-point page.
        Rect logoRect = new Rect(logoPosX, logoPosY, logoRight, logoBottom);
        Bitmap logoBmp;
        // A saved logo is loaded from the file path stored in the preferences. decodeFile yields
        // null when the file is missing or cannot be decoded, and that null is carried forward to
        // fall back to the bundled logo.
        if (prefs.getIsLogoSaved()) {
            File imgFile = new File(prefs.getLogoName());
            Bitmap tmpBmp;
            tmpBmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            // The resize target is the full box size; getResizedBitmap then shrinks one side to
            // keep the image's aspect ratio.
            int tmpBmpWdt = logoRight - logoPosX;
            int tmpBmpHeight = logoBottom - logoPosY;
            // nicht lesbare Logodatei -> Standardlogo
            logoBmp = tmpBmp != null ? getResizedBitmap(tmpBmp, tmpBmpWdt, tmpBmpHeight) : null;
            // the box shrinks to the resized logo, so its aspect ratio stays
            if (logoBmp != null) {
                // For example, a 1000x500 image becomes 251x125, so the box becomes (49, 10, 300,
                // 135).
                logoRect.set(logoPosX, logoPosY, logoPosX + logoBmp.getWidth(), logoPosY + logoBmp.getHeight());
            }
        } else {
            // With no saved logo, the bundled drawable is stretched to the full 251x140 box, since
            // the box is not adjusted here.
            logoBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.airleben_logo_2019_g);
        }
        // logoBmp is null only when a saved logo could not be decoded; the bundled drawable is
        // then drawn into the unchanged full box.
        if (logoBmp != null) {
            canvas.drawBitmap(logoBmp, null, logoRect, tmpPaint);
        } else {
            logoBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.airleben_logo_2019_g);
            canvas.drawBitmap(logoBmp, null, logoRect, tmpPaint);
        }
        canvas.drawBitmap(logoBmp, null, logoRect, tmpPaint);

        //get actual test date als string
        SimpleDateFormat dFormat = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
        // The date is taken from the device clock when the page is drawn, in
        // day/month/two-digit-year form, for example "05/03/24".
        String dateString = dFormat.format(Calendar.getInstance().getTime());

        //get actual test time als string
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // Also read from the clock at drawing time, as 24-hour hours and minutes.
        String timeString = timeFormat.format(Calendar.getInstance().getTime());

        //Header only if no logParameter
        boolean noLogHeader = false;
        for (int i = 0; i < 7; i++) {
            if (!MainActivity.getLogHeader(i).isEmpty()) {
                noLogHeader = false;
                break;
            } else {
                noLogHeader = true;
            }
        }

        canvas.drawText(noLogHeader ? "Example GmbH" : MainActivity.getLogHeader(0), offsetX, posY, tmpPaint);
        canvas.drawText(res.getString(R.string.leakProofTest), middleWidth, posY, tmpPaint);
        posY = posY + rowDistance;
        canvas.drawText(noLogHeader ? "Musterstrasse 1" : MainActivity.getLogHeader(1), offsetX, posY, tmpPaint);
        canvas.drawText(prefs.getCompany(), middleWidth, posY, tmpPaint);
        posY = posY + rowDistance;
        canvas.drawText(noLogHeader ? "D-00000 Musterstadt" : MainActivity.getLogHeader(2), offsetX, posY, tmpPaint);
        canvas.drawText(res.getString(R.string.serialNr), middleWidth, posY, tmpPaint);
        canvas.drawText(prefs.getSerialNr(), secondColX, posY, tmpPaint);
        posY = posY + rowDistance;
        canvas.drawText(noLogHeader ? "E-Mail: info@company.example" : MainActivity.getLogHeader(3), offsetX, posY, tmpPaint);
        canvas.drawText(res.getString(R.string.hWVersion), middleWidth, posY, tmpPaint);
        canvas.drawText(prefs.getHWVersion(), secondColX, posY, tmpPaint);
        posY = posY + rowDistance;
        canvas.drawText(noLogHeader ? "Internet: www.company.example" : MainActivity.getLogHeader(4), offsetX, posY, tmpPaint);
        canvas.drawText(res.getString(R.string.sWVersion), middleWidth, posY, tmpPaint);
        canvas.drawText(prefs.getSWVersion(), secondColX, posY, tmpPaint);
        posY = posY + rowDistance;
        canvas.drawText(noLogHeader ? "Tel.: 0000/00000-0" : MainActivity.getLogHeader(5), offsetX, posY, tmpPaint);
        canvas.drawText(res.getString(R.string.testNo), middleWidth, posY, tmpPaint);
        // The total test count is printed as a plain integer; the same number appears in the job
        // name from onLayout.
        canvas.drawText(String.valueOf(prefs.getAnzTestGesamt()) , secondColX, posY, tmpPaint);
        posY = posY + rowDistance;
        canvas.drawText(noLogHeader ? "Fax: 0000/00000-1" : MainActivity.getLogHeader(6), offsetX, posY, tmpPaint);
        // The date goes in the middle column and the time at secondColX, on the same row as the
        // last header line.
        canvas.drawText(dateString, middleWidth, posY, tmpPaint);
        canvas.drawText(timeString, secondColX, posY, tmpPaint);
        // Adding rowDistance twice leaves one empty row before the two norm text lines; the same
        // spacing is used before the test data heading.
        posY = posY + rowDistance + rowDistance;
        canvas.drawText(res.getString(R.string.leakproofNormTxt1), offsetX, posY, tmpPaint);
        posY = posY + rowDistance;
        canvas.drawText(res.getString(R.string.leakproofNormTxt2), offsetX, posY, tmpPaint);
        posY = posY + rowDistance + rowDistance;
        canvas.drawText(res.getString(R.string.testData), offsetX, posY, tmpPaint);

        String tmpTestMode = "";
        // Test mode 1 and 2 map to the two mode strings. Any other value leaves tmpTestMode empty,
        // so an empty row is drawn.
        if (prefs.getTestMode() == 1)
            tmpTestMode = res.getString(R.string.test_auto);
        if (prefs.getTestMode() == 2)
            tmpTestMode = res.getString(R.string.test_manu);
        posY = posY + rowDistance + rowDistance;
        canvas.drawText(tmpTestMode, offsetX, posY, tmpPaint);

        // Anzeige je nachdem ob alter oder neuer Prüfprotokollausdruck gewählt wurde
        posY = posY + rowDistance;
        // The class code is printed exactly as stored in the preferences, from the getter chosen
        // by oldProtocol.
        canvas.drawText(res.getString(R.string.leakproofClass), offsetX, posY, tmpPaint);
        if (oldProtocol) {
            canvas.drawText(prefs.getDenClass(), middleWidth, posY, tmpPaint);
        } else {
            canvas.drawText(prefs.getDenClassATC(), middleWidth, posY, tmpPaint);
        }
        String denClassATC;
        String tmpDenClass = "";
        posY = posY + rowDistance;

        // Anzeige je nachdem ob alter oder neuer Prüfprotkollausdruck gewählt wurde
        if (oldProtocol) {
            String denClass = prefs.getDenClass();
            // Each line tests one code and otherwise keeps the previous result. Because the codes
            // are distinct, at most one line matches, and an unknown code leaves the factor as an
            // empty string. The factors are stored as text that already uses a comma.
            tmpDenClass = denClass.equals("A") ? "0,027" : "";
            tmpDenClass = denClass.equals("B") ? "0,009" : tmpDenClass;
            tmpDenClass = denClass.equals("C") ? "0,003" : tmpDenClass;
            tmpDenClass = denClass.equals("D") ? "0,001" : tmpDenClass;
            // Class Z takes its factor from an integer setting scaled by 0.0001 and printed with
            // four decimals. For example, 150 gives 0.015, printed "0,0150".
            if (denClass.equals("Z")) {
                final DecimalFormatSymbols symbol = DecimalFormatSymbols.getInstance();
                symbol.setDecimalSeparator(',');
                DecimalFormat df = new DecimalFormat("#0.0000", symbol);
                tmpDenClass = df.format(prefs.getFactorLdkZInt() * 0.0001);
            }
            canvas.drawText(res.getString(R.string.leakfactor), offsetX, posY, tmpPaint);
            canvas.drawText(tmpDenClass, middleWidth, posY, tmpPaint);

        } else {
            // Same chain for the ATC codes. The codes must match these strings exactly, including
            // the parentheses in "ATC2(D)" and "ATC(Z)".
            denClassATC = prefs.getDenClassATC();
            tmpDenClass = denClassATC.equals("ATC1") ? "0,00033" : "";
            tmpDenClass = denClassATC.equals("ATC2(D)") ? "0,001" : tmpDenClass;
            tmpDenClass = denClassATC.equals("ATC3(C)") ? "0,003" : tmpDenClass;
            tmpDenClass = denClassATC.equals("ATC4(B)") ? "0,009" : tmpDenClass;
            tmpDenClass = denClassATC.equals("ATC5(A)") ? "0,027" : tmpDenClass;
            tmpDenClass = denClassATC.equals("ATC6") ? "0,0675" : tmpDenClass;
            // ATC(Z) uses the same integer-times-0.0001 formula and four-decimal format as class Z
            // above.
            if (denClassATC.equals("ATC(Z)")) {
                final DecimalFormatSymbols symbol = DecimalFormatSymbols.getInstance();
                symbol.setDecimalSeparator(',');
                DecimalFormat df = new DecimalFormat("#0.0000", symbol);
                tmpDenClass = df.format(prefs.getFactorLdkZInt() * 0.0001);
            }
            canvas.drawText(res.getString(R.string.leakfactor), offsetX, posY, tmpPaint);
            canvas.drawText(tmpDenClass, middleWidth, posY, tmpPaint);

        }
        posY = posY + rowDistance;
        canvas.drawText(res.getString(R.string.investSurface), offsetX, posY, tmpPaint);
        // Surface, target pressure, average pressure and measuring time are concatenated from the
        // preference values as returned, with a unit string appended; they pass through no
        // DecimalFormat.
        canvas.drawText(prefs.getPrueflingsOberflaeche() + res.getString(R.string.unitQuadM), middleWidth, posY, tmpPaint);
        posY = posY + rowDistance;
        canvas.drawText(res.getString(R.string.targetPresure), offsetX, posY, tmpPaint);
        canvas.drawText(prefs.getSollPruefdruck() + res.getString(R.string.unitPa), middleWidth, posY, tmpPaint);
        posY = posY + rowDistance;
        canvas.drawText(res.getString(R.string.averagePressure), offsetX, posY, tmpPaint);
        canvas.drawText(prefs.getDurchsPruefdruckAuswertung() + res.getString(R.string.unitPa), middleWidth, posY, tmpPaint);
        posY = posY + rowDistance;
        canvas.drawText(res.getString(R.string.measureTime), offsetX, posY, tmpPaint);
        canvas.drawText(prefs.getTestdauerAuswertung() + res.getString(R.string.unitSec), middleWidth, posY, tmpPaint);

        //erstelle Text für die durchschnittliche Gesamtleckage
        float gesamtLeckageLs = prefs.getDurchsLeckvolumenlsAuswertung();
        float gesamtLeckageMh = prefs.getDurchsLeckvolumenmhAuswertung();
        float gesamtLeckageMs = prefs.getDurchsLeckvolumenmsAuswertung();
        // The three average leakage values get 3, 2 and 6 decimals respectively, so 0.125 prints
        // as "0,125" in the first column.
        String strGesamtLeckageLs = df3.format(gesamtLeckageLs);
        String strGesamtLeckageMh = df2.format(gesamtLeckageMh);
        String strGesamtLeckageMs = df6.format(gesamtLeckageMs);

        // The comparison uses the raw float before rounding, so 0.05 or 0.0799 print as "<0,080"
        // instead of the formatted value.
        if (gesamtLeckageLs < 0.080) {
            strGesamtLeckageLs = "<0,080";
        }

        posY = posY + rowDistance;
        canvas.drawText(res.getString(R.string.averageLeakageV), offsetX, posY, tmpPaint);
        // The three measured values are drawn in the large size; the paint is switched back to the
        // normal size right after them.
        tmpPaint.setStrokeWidth(5);
        tmpPaint.setColor(Color.BLACK);
        tmpPaint.setTextSize(textSizeLarge);
        // thirdColX is 396 on a 595-point page. It is used for the third value column here and for
        // the signature label at the bottom.
        int thirdColX =  middleWidth+(middleWidth/3);
        posY = posY + rowDistanceMax;
        canvas.drawText(strGesamtLeckageLs + res.getString(R.string.unitLS), firstColX, posY, tmpPaint);
        canvas.drawText(strGesamtLeckageMh + res.getString(R.string.unitCubmH), middleWidth, posY, tmpPaint);
        canvas.drawText(strGesamtLeckageMs + res.getString(R.string.unitCubmS), thirdColX, posY, tmpPaint);
        // Back to size 11 for the rest of the page, with stroke 2 for the rule under the measured
        // values.
        tmpPaint.setStrokeWidth(2);
        tmpPaint.setColor(Color.BLACK);
        tmpPaint.setTextSize(textSizeNormal);
        // The rule sits 3 points below the baseline of the large values and spans the page between
        // the two side margins.
        canvas.drawLine(offsetX, posY + 3, drawingPageWidth - offsetX, posY + 3, tmpPaint);
        // Stroke 3 stays in effect until the signature lines at the bottom, which are drawn with
        // it.
        tmpPaint.setStrokeWidth(3);

        //Zeile mit den zulässigen Leckagen
        // alter Ausdruck: Ka..Kd = Klasse A..D, Kz = Klasse Z
        // neuer Ausdruck: Ka..Kf = ATC1..ATC6, Kz = ATC(Z)
        String strleckageGrenzwertKaLs = "";
        String strleckageGrenzwertKbLs = "";
        String strleckageGrenzwertKcLs = "";
        String strleckageGrenzwertKdLs = "";
        String strleckageGrenzwertKeLs = "";
        String strleckageGrenzwertKfLs = "";
        String strleckageGrenzwertKzLs = "";

        // All slots start empty, so any slot the chosen protocol does not fill prints as just its
        // unit text.
        String strleckageGrenzwertKaMh = "";
        String strleckageGrenzwertKbMh = "";
        String strleckageGrenzwertKcMh = "";
        String strleckageGrenzwertKdMh = "";
        String strleckageGrenzwertKeMh = "";
        String strleckageGrenzwertKfMh = "";
        String strleckageGrenzwertKzMh = "";

        String strleckageGrenzwertKaMs = "";
        String strleckageGrenzwertKbMs = "";
        String strleckageGrenzwertKcMs = "";
        String strleckageGrenzwertKdMs = "";
        String strleckageGrenzwertKeMs = "";
        String strleckageGrenzwertKfMs = "";
        String strleckageGrenzwertKzMs = "";

        // Old protocol: only classes A..D and Z are formatted, in l/s and m³/h with two decimals.
        // The m³/s slots and the Ke/Kf slots stay empty here.
        if (oldProtocol) {

            strleckageGrenzwertKaLs = df2.format(prefs.getGrenzwertlsKlasseA());
            strleckageGrenzwertKbLs = df2.format(prefs.getGrenzwertlsKlasseB());
            strleckageGrenzwertKcLs = df2.format(prefs.getGrenzwertlsKlasseC());
            strleckageGrenzwertKdLs = df2.format(prefs.getGrenzwertlsKlasseD());
            strleckageGrenzwertKzLs = df2.format(prefs.getGrenzwertlsKlasseZ());

            strleckageGrenzwertKaMh = df2.format(prefs.getGrenzwertmhKlasseA());
            strleckageGrenzwertKbMh = df2.format(prefs.getGrenzwertmhKlasseB());
            strleckageGrenzwertKcMh = df2.format(prefs.getGrenzwertmhKlasseC());
            strleckageGrenzwertKdMh = df2.format(prefs.getGrenzwertmhKlasseD());
            strleckageGrenzwertKzMh = df2.format(prefs.getGrenzwertmhKlasseZ());

        } else {

            // New protocol: all seven ATC classes are formatted, with 3 decimals for the first
            // unit, 2 for the second and 6 for the third, matching the measured-value formats
            // above.
            strleckageGrenzwertKaLs = df3.format(prefs.getGrenzwertlsKlasseATC1());
            strleckageGrenzwertKbLs = df3.format(prefs.getGrenzwertlsKlasseATC2());
            strleckageGrenzwertKcLs = df3.format(prefs.getGrenzwertlsKlasseATC3());
            strleckageGrenzwertKdLs = df3.format(prefs.getGrenzwertlsKlasseATC4());
            strleckageGrenzwertKeLs = df3.format(prefs.getGrenzwertlsKlasseATC5());
            strleckageGrenzwertKfLs = df3.format(prefs.getGrenzwertlsKlasseATC6());
            strleckageGrenzwertKzLs = df3.format(prefs.getGrenzwertlsKlasseATCZ());

            strleckageGrenzwertKaMh = df2.format(prefs.getGrenzwertmhKlasseATC1());
            strleckageGrenzwertKbMh = df2.format(prefs.getGrenzwertmhKlasseATC2());
            strleckageGrenzwertKcMh = df2.format(prefs.getGrenzwertmhKlasseATC3());
            strleckageGrenzwertKdMh = df2.format(prefs.getGrenzwertmhKlasseATC4());
            strleckageGrenzwertKeMh = df2.format(prefs.getGrenzwertmhKlasseATC5());
            strleckageGrenzwertKfMh = df2.format(prefs.getGrenzwertmhKlasseATC6());
            strleckageGrenzwertKzMh = df2.format(prefs.getGrenzwertmhKlasseATCZ());

            strleckageGrenzwertKaMs = df6.format(prefs.getGrenzwertmsKlasseATC1());
            strleckageGrenzwertKbMs = df6.format(prefs.getGrenzwertmsKlasseATC2());
            strleckageGrenzwertKcMs = df6.format(prefs.getGrenzwertmsKlasseATC3());
            strleckageGrenzwertKdMs = df6.format(prefs.getGrenzwertmsKlasseATC4());
            strleckageGrenzwertKeMs = df6.format(prefs.getGrenzwertmsKlasseATC5());
            strleckageGrenzwertKfMs = df6.format(prefs.getGrenzwertmsKlasseATC6());
            strleckageGrenzwertKzMs = df6.format(prefs.getGrenzwertmsKlasseATCZ());
        }

        // Zeile mit den zulässigen Leckagen je nach Klasse
        String tmpLeakageLs;
        String tmpLeakageMh;
        String tmpLeakageMs;
        // Picks the limit strings for the selected class with the same last-match chain as the
        // factor row. Unknown codes give empty strings.
        if (oldProtocol) {
            String denClass = prefs.getDenClass();
            tmpLeakageLs = denClass.equals("A") ? strleckageGrenzwertKaLs : "";
            tmpLeakageLs = denClass.equals("B") ? strleckageGrenzwertKbLs : tmpLeakageLs;
            tmpLeakageLs = denClass.equals("C") ? strleckageGrenzwertKcLs : tmpLeakageLs;
            tmpLeakageLs = denClass.equals("D") ? strleckageGrenzwertKdLs : tmpLeakageLs;
            tmpLeakageLs = denClass.equals("Z") ? strleckageGrenzwertKzLs : tmpLeakageLs;
            tmpLeakageMh = denClass.equals("A") ? strleckageGrenzwertKaMh : "";
            tmpLeakageMh = denClass.equals("B") ? strleckageGrenzwertKbMh : tmpLeakageMh;
            tmpLeakageMh = denClass.equals("C") ? strleckageGrenzwertKcMh : tmpLeakageMh;
            tmpLeakageMh = denClass.equals("D") ? strleckageGrenzwertKdMh : tmpLeakageMh;
            tmpLeakageMh = denClass.equals("Z") ? strleckageGrenzwertKzMh : tmpLeakageMh;
            // The old protocol shows no permitted value in the third column, so that column prints
            // only its unit.
            tmpLeakageMs = "";
        } else {
            denClassATC = prefs.getDenClassATC();
            // Mapping follows the slot letters: ATC1 uses Ka, ATC2(D) Kb, ATC3(C) Kc, ATC4(B) Kd,
            // ATC5(A) Ke, ATC6 Kf, and ATC(Z) Kz.
            tmpLeakageLs = denClassATC.equals("ATC1") ? strleckageGrenzwertKaLs : "";
            tmpLeakageLs = denClassATC.equals("ATC2(D)") ? strleckageGrenzwertKbLs : tmpLeakageLs;
            tmpLeakageLs = denClassATC.equals("ATC3(C)") ? strleckageGrenzwertKcLs : tmpLeakageLs;
            tmpLeakageLs = denClassATC.equals("ATC4(B)") ? strleckageGrenzwertKdLs : tmpLeakageLs;
            tmpLeakageLs = denClassATC.equals("ATC5(A)") ? strleckageGrenzwertKeLs : tmpLeakageLs;
            tmpLeakageLs = denClassATC.equals("ATC6") ? strleckageGrenzwertKfLs : tmpLeakageLs;
            tmpLeakageLs = denClassATC.equals("ATC(Z)") ? strleckageGrenzwertKzLs : tmpLeakageLs;
            tmpLeakageMh = denClassATC.equals("ATC1") ? strleckageGrenzwertKaMh : "";
            tmpLeakageMh = denClassATC.equals("ATC2(D)") ? strleckageGrenzwertKbMh : tmpLeakageMh;
            tmpLeakageMh = denClassATC.equals("ATC3(C)") ? strleckageGrenzwertKcMh : tmpLeakageMh;
            tmpLeakageMh = denClassATC.equals("ATC4(B)") ? strleckageGrenzwertKdMh : tmpLeakageMh;
            tmpLeakageMh = denClassATC.equals("ATC5(A)") ? strleckageGrenzwertKeMh : tmpLeakageMh;
            tmpLeakageMh = denClassATC.equals("ATC6") ? strleckageGrenzwertKfMh : tmpLeakageMh;
            tmpLeakageMh = denClassATC.equals("ATC(Z)") ? strleckageGrenzwertKzMh : tmpLeakageMh;
            tmpLeakageMs = denClassATC.equals("ATC1") ? strleckageGrenzwertKaMs : "";
            tmpLeakageMs = denClassATC.equals("ATC2(D)") ? strleckageGrenzwertKbMs : tmpLeakageMs;
            tmpLeakageMs = denClassATC.equals("ATC3(C)") ? strleckageGrenzwertKcMs : tmpLeakageMs;
            tmpLeakageMs = denClassATC.equals("ATC4(B)") ? strleckageGrenzwertKdMs : tmpLeakageMs;
            tmpLeakageMs = denClassATC.equals("ATC5(A)") ? strleckageGrenzwertKeMs : tmpLeakageMs;
            tmpLeakageMs = denClassATC.equals("ATC6") ? strleckageGrenzwertKfMs : tmpLeakageMs;
            tmpLeakageMs = denClassATC.equals("ATC(Z)") ? strleckageGrenzwertKzMs : tmpLeakageMs;
        }

        // textSizeNormal / 2 is integer division, 11 / 2 = 5, so the gap after the large values is
        // 16 + 5 = 21 points.
        posY = posY + rowDistance + textSizeNormal / 2;
        canvas.drawText(res.getString(R.string.permitLeakageV), offsetX, posY, tmpPaint);

        posY= posY+rowDistance;
        // The permitted values are drawn at normal size in the same three columns as the measured
        // values above, so the two rows line up.
        canvas.drawText(tmpLeakageLs + res.getString(R.string.unitLS), firstColX, posY, tmpPaint);
        canvas.drawText(tmpLeakageMh + res.getString(R.string.unitCubmH), middleWidth, posY, tmpPaint);
        canvas.drawText(tmpLeakageMs + res.getString(R.string.unitCubmS), thirdColX, posY, tmpPaint);

        // Leckageausgabe aller Klassen
        secondColX = middleWidth + (middleWidth / 15);
        // Just above, secondColX was moved to 297 + 19 = 316 for the class table below, so its
        // second column sits closer to the middle than in the header rows.
        res = context.getResources();

        // For the old protocol the limits are formatted again, now including the m³/s slots, so
        // the table shows a third column for every class even though the permitted row above left
        // it empty.
        if (oldProtocol) {
            strleckageGrenzwertKaLs  =df2.format(prefs.getGrenzwertlsKlasseA());
            strleckageGrenzwertKbLs  =df2.format(prefs.getGrenzwertlsKlasseB());
            strleckageGrenzwertKcLs  =df2.format(prefs.getGrenzwertlsKlasseC());
            strleckageGrenzwertKdLs  =df2.format(prefs.getGrenzwertlsKlasseD());
            strleckageGrenzwertKzLs  =df2.format(prefs.getGrenzwertlsKlasseZ());

            strleckageGrenzwertKaMh = df2.format(prefs.getGrenzwertmhKlasseA());
            strleckageGrenzwertKbMh = df2.format(prefs.getGrenzwertmhKlasseB());
            strleckageGrenzwertKcMh = df2.format(prefs.getGrenzwertmhKlasseC());
            strleckageGrenzwertKdMh = df2.format(prefs.getGrenzwertmhKlasseD());
            strleckageGrenzwertKzMh = df2.format(prefs.getGrenzwertmhKlasseZ());

            // m³/s limits for classes A..D and Z, six decimals, for example 0.0002 as "0,000200".
            strleckageGrenzwertKaMs = df6.format(prefs.getGrenzwertmsKlasseA());
            strleckageGrenzwertKbMs = df6.format(prefs.getGrenzwertmsKlasseB());
            strleckageGrenzwertKcMs = df6.format(prefs.getGrenzwertmsKlasseC());
            strleckageGrenzwertKdMs = df6.format(prefs.getGrenzwertmsKlasseD());
            strleckageGrenzwertKzMs = df6.format(prefs.getGrenzwertmsKlasseZ());

            tmpPaint.setTextSize(textSizeLarge);

            // tmpDenClass is reused here to hold the evaluation text from the preferences, drawn
            // in the large size.
            tmpDenClass=prefs.getTestAuswertung1();
            // Each step of rowDistanceMax + rowDistance adds 21 + 16 = 37 points. With the running
            // total this puts the evaluation text at y = 595 and the first class row at y = 632.
            posY= posY + rowDistanceMax +rowDistance;
            canvas.drawText(tmpDenClass,offsetX,posY,tmpPaint);
            tmpPaint.setTextSize(textSizeNormal);
            posY= posY + rowDistanceMax +rowDistance;
            // Five rows follow, A, B, C, D and Z, 16 points apart. Each has a class label and its
            // limits at firstColX, secondColX and thirdColX.
            canvas.drawText(res.getString(R.string.classA),offsetX,posY,tmpPaint);

            canvas.drawText(strleckageGrenzwertKaLs+ res.getString(R.string.unitLS), firstColX, posY, tmpPaint);
            canvas.drawText(strleckageGrenzwertKaMh+ res.getString(R.string.unitCubmH), secondColX, posY, tmpPaint);
            canvas.drawText(strleckageGrenzwertKaMs + res.getString(R.string.unitCubmS), thirdColX, posY, tmpPaint);

            posY= posY + rowDistance;
            canvas.drawText(res.getString(R.string.classB),offsetX,posY,tmpPaint);
            canvas.drawText(strleckageGrenzwertKbLs+ res.getString(R.string.unitLS), firstColX, posY, tmpPaint);
            canvas.drawText(strleckageGrenzwertKbMh+ res.getString(R.string.unitCubmH), secondColX, posY, tmpPaint);
            canvas.drawText(strleckageGrenzwertKbMs + res.getString(R.string.unitCubmS), thirdColX, posY, tmpPaint);

            posY= posY + rowDistance;
            canvas.drawText(res.getString(R.string.classC),offsetX,posY,tmpPaint);
            canvas.drawText(strleckageGrenzwertKcLs+ res.getString(R.string.unitLS), firstColX, posY, tmpPaint);
            canvas.drawText(strleckageGrenzwertKcMh+ res.getString(R.string.unitCubmH), secondColX, posY, tmpPaint);
            canvas.drawText(strleckageGrenzwertKcMs + res.getString(R.string.unitCubmS), thirdColX, posY, tmpPaint);

            posY= posY + rowDistance;
            canvas.drawText(res.getString(R.string.classD),offsetX,posY,tmpPaint);
            canvas.drawText(strleckageGrenzwertKdLs+ res.getString(R.string.unitLS), firstColX, posY, tmpPaint);
            canvas.drawText(strleckageGrenzwertKdMh+ res.getString(R.string.unitCubmH), secondColX, posY, tmpPaint);
            canvas.drawText(strleckageGrenzwertKdMs + res.getString(R.string.unitCubmS), thirdColX, posY, tmpPaint);

            posY= posY + rowDistance;
            canvas.drawText(res.getString(R.string.classZ),offsetX,posY,tmpPaint);
            canvas.drawText(strleckageGrenzwertKzLs+ res.getString(R.string.unitLS), firstColX, posY, tmpPaint);
            canvas.drawText(strleckageGrenzwertKzMh+ res.getString(R.string.unitCubmH), secondColX, posY, tmpPaint);
            canvas.drawText(strleckageGrenzwertKzMs + res.getString(R.string.unitCubmS), thirdColX, posY, tmpPaint);

        } else {
            // These recompute the same ATC strings as the earlier branch from the same getters.
            strleckageGrenzwertKaLs = df3.format(prefs.getGrenzwertlsKlasseATC1());
            strleckageGrenzwertKbLs = df3.format(prefs.getGrenzwertlsKlasseATC2());
            strleckageGrenzwertKcLs = df3.format(prefs.getGrenzwertlsKlasseATC3());
            strleckageGrenzwertKdLs = df3.format(prefs.getGrenzwertlsKlasseATC4());
            strleckageGrenzwertKeLs = df3.format(prefs.getGrenzwertlsKlasseATC5());
            strleckageGrenzwertKfLs = df3.format(prefs.getGrenzwertlsKlasseATC6());
            strleckageGrenzwertKzLs = df3.format(prefs.getGrenzwertlsKlasseATCZ());

            strleckageGrenzwertKaMh = df2.format(prefs.getGrenzwertmhKlasseATC1());
            strleckageGrenzwertKbMh = df2.format(prefs.getGrenzwertmhKlasseATC2());
            strleckageGrenzwertKcMh = df2.format(prefs.getGrenzwertmhKlasseATC3());
            strleckageGrenzwertKdMh = df2.format(prefs.getGrenzwertmhKlasseATC4());
            strleckageGrenzwertKeMh = df2.format(prefs.getGrenzwertmhKlasseATC5());
            strleckageGrenzwertKfMh = df2.format(prefs.getGrenzwertmhKlasseATC6());
            strleckageGrenzwertKzMh = df2.format(prefs.getGrenzwertmhKlasseATCZ());

            strleckageGrenzwertKaMs = df6.format(prefs.getGrenzwertmsKlasseATC1());
            strleckageGrenzwertKbMs = df6.format(prefs.getGrenzwertmsKlasseATC2());
            strleckageGrenzwertKcMs = df6.format(prefs.getGrenzwertmsKlasseATC3());
            strleckageGrenzwertKdMs = df6.format(prefs.getGrenzwertmsKlasseATC4());
            strleckageGrenzwertKeMs = df6.format(prefs.getGrenzwertmsKlasseATC5());
            strleckageGrenzwertKfMs = df6.format(prefs.getGrenzwertmsKlasseATC6());
            strleckageGrenzwertKzMs = df6.format(prefs.getGrenzwertmsKlasseATCZ());

            tmpPaint.setTextSize(textSizeLarge);
            // The evaluation text and spacing match the old-protocol branch, so both layouts start
            // their class table at the same height.
            tmpDenClass = prefs.getTestAuswertung1();
            posY= posY + rowDistanceMax +rowDistance;
            canvas.drawText(tmpDenClass,offsetX,posY,tmpPaint);
            tmpPaint.setTextSize(textSizeNormal);
            posY= posY + rowDistanceMax +rowDistance;
            // Seven rows follow, ATC1 to ATC6 and ATC(Z), in slot order Ka..Kf then Kz. The table
            // ends at y = 728, below the five-row old layout.
            canvas.drawText(res.getString(R.string.classATC1),offsetX,posY,tmpPaint);
            canvas.drawText(strleckageGrenzwertKaLs+ res.getString(R.string.unitLS), firstColX, posY, tmpPaint);
            canvas.drawText(strleckageGrenzwertKaMh+ res.getString(R.string.unitCubmH), secondColX, posY, tmpPaint);
            canvas.drawText(strleckageGrenzwertKaMs + res.getString(R.string.unitCubmS), thirdColX, posY, tmpPaint);

            posY= posY + rowDistance;
            canvas.drawText(res.getString(R.string.classATC2),offsetX,posY,tmpPaint);
            canvas.drawText(strleckageGrenzwertKbLs+ res.getString(R.string.unitLS), firstColX, posY, tmpPaint);
            canvas.drawText(strleckageGrenzwertKbMh+ res.getString(R.string.unitCubmH), secondColX, posY, tmpPaint);
            canvas.drawText(strleckageGrenzwertKbMs + res.getString(R.string.unitCubmS), thirdColX, posY, tmpPaint);

            posY= posY + rowDistance;
            canvas.drawText(res.getString(R.string.classATC3),offsetX,posY,tmpPaint);
            canvas.drawText(strleckageGrenzwertKcLs+ res.getString(R.string.unitLS), firstColX, posY, tmpPaint);
            canvas.drawText(strleckageGrenzwertKcMh+ res.getString(R.string.unitCubmH), secondColX, posY, tmpPaint);
            canvas.drawText(strleckageGrenzwertKcMs + res.getString(R.string.unitCubmS), thirdColX, posY, tmpPaint);

            posY= posY + rowDistance;
            canvas.drawText(res.getString(R.string.classATC4),offsetX,posY,tmpPaint);
            canvas.drawText(strleckageGrenzwertKdLs+ res.getString(R.string.unitLS), firstColX, posY, tmpPaint);
            canvas.drawText(strleckageGrenzwertKdMh+ res.getString(R.string.unitCubmH), secondColX, posY, tmpPaint);
            canvas.drawText(strleckageGrenzwertKdMs + res.getString(R.string.unitCubmS), thirdColX, posY, tmpPaint);

            posY= posY + rowDistance;
            canvas.drawText(res.getString(R.string.classATC5),offsetX,posY,tmpPaint);
            canvas.drawText(strleckageGrenzwertKeLs+ res.getString(R.string.unitLS), firstColX, posY, tmpPaint);
            canvas.drawText(strleckageGrenzwertKeMh+ res.getString(R.string.unitCubmH), secondColX, posY, tmpPaint);
            canvas.drawText(strleckageGrenzwertKeMs + res.getString(R.string.unitCubmS), thirdColX, posY, tmpPaint);

            posY= posY + rowDistance;
            canvas.drawText(res.getString(R.string.classATC6),offsetX,posY,tmpPaint);
            canvas.drawText(strleckageGrenzwertKfLs+ res.getString(R.string.unitLS), firstColX, posY, tmpPaint);
            canvas.drawText(strleckageGrenzwertKfMh+ res.getString(R.string.unitCubmH), secondColX, posY, tmpPaint);
            canvas.drawText(strleckageGrenzwertKfMs + res.getString(R.string.unitCubmS), thirdColX, posY, tmpPaint);

            posY= posY + rowDistance;
            // The last table row; the signature block is placed 80 points below it.
            canvas.drawText(res.getString(R.string.classATCZ),offsetX,posY,tmpPaint);
            canvas.drawText(strleckageGrenzwertKzLs+ res.getString(R.string.unitLS), firstColX, posY, tmpPaint);
            canvas.drawText(strleckageGrenzwertKzMh+ res.getString(R.string.unitCubmH), secondColX, posY, tmpPaint);
            canvas.drawText(strleckageGrenzwertKzMs + res.getString(R.string.unitCubmS), thirdColX, posY, tmpPaint);

        }

        //Unterschriftenzeile
        posY = posY +80;
        // Two lines split at the page middle with a 10-point gap on each side: from 49 to 287 and
        // from 307 to 546 on a 595-point page.
        canvas.drawLine(offsetX, posY, middleWidth - 10, posY, tmpPaint);
        canvas.drawLine(middleWidth + 10, posY, drawingPageWidth - offsetX, posY, tmpPaint);
        // The labels sit one row below the lines, the first at the left margin and the second at
        // thirdColX, which lies within the right-hand line.
        canvas.drawText(res.getString(R.string.signatureInspector), offsetX, posY + rowDistance, tmpPaint);
        canvas.drawText(res.getString(R.string.signatureClient), thirdColX, posY + rowDistance, tmpPaint);
    }


    /**
     * Can be called repeatedly: it closes only a non-null document and clears the reference, so
     * later calls do nothing.
     */
    private void disposePdf() {
        if (pdfDocument != null) {
            pdfDocument.close();
            pdfDocument = null;
        }
    }

    /**
     * Called at the start of every onLayout. It loads the arial.ttf and Tahoma.ttf assets and
     * configures local Paint objects in normal and bold weights at several sizes and colours.
     */
    private void prepareFontsAndStrings() {
        // Typeface.createFromAsset throws a RuntimeException when the named font asset cannot be
        // found, which would end onLayout before the document is created.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "arial.ttf");
        Typeface arailNormal = Typeface.create(tf, Typeface.NORMAL);

        Paint pdfPaintArialNormal8 = new Paint();
        pdfPaintArialNormal8.setTextAlign(Paint.Align.LEFT);
        pdfPaintArialNormal8.setColor(Color.BLACK);
        pdfPaintArialNormal8.setTextSize(8);
        pdfPaintArialNormal8.setTypeface(arailNormal);
        pdfPaintArialNormal8.setFlags(Paint.ANTI_ALIAS_FLAG);

        Paint pdfPaintArialNormal6 = new Paint();
        pdfPaintArialNormal6.setTextAlign(Paint.Align.LEFT);
        pdfPaintArialNormal6.setColor(Color.BLACK);
        pdfPaintArialNormal6.setTextSize(6);
        pdfPaintArialNormal6.setTypeface(arailNormal);
        pdfPaintArialNormal6.setFlags(Paint.ANTI_ALIAS_FLAG);

        Paint pdfPaintArialNormalGray6 = new Paint();
        pdfPaintArialNormalGray6.setTextAlign(Paint.Align.LEFT);
        pdfPaintArialNormalGray6.setColor(Color.GRAY);
        pdfPaintArialNormalGray6.setTextSize(6);
        pdfPaintArialNormalGray6.setTypeface(arailNormal);
        pdfPaintArialNormalGray6.setFlags(Paint.ANTI_ALIAS_FLAG);

        Paint pdfPaintArialNormal10 = new Paint();
        pdfPaintArialNormal10.setTextAlign(Paint.Align.LEFT);
        pdfPaintArialNormal10.setColor(Color.BLACK);
        pdfPaintArialNormal10.setTextSize(10);
        pdfPaintArialNormal10.setTypeface(arailNormal);
        pdfPaintArialNormal10.setFlags(Paint.ANTI_ALIAS_FLAG);

        Typeface arailBold = Typeface.create(tf, Typeface.BOLD);
        Paint pdfPaintArialBold18 = new Paint();
        pdfPaintArialBold18.setTextAlign(Paint.Align.LEFT);
        pdfPaintArialBold18.setColor(Color.BLACK);
        pdfPaintArialBold18.setTextSize(18);
        pdfPaintArialBold18.setTypeface(arailBold);
        pdfPaintArialBold18.setFlags(Paint.ANTI_ALIAS_FLAG);

        Paint pdfPaintArialBold10 = new Paint();
        pdfPaintArialBold10.setTextAlign(Paint.Align.LEFT);
        pdfPaintArialBold10.setColor(Color.BLACK);
        pdfPaintArialBold10.setTextSize(10);
        pdfPaintArialBold10.setTypeface(arailBold);
        pdfPaintArialBold10.setFlags(Paint.ANTI_ALIAS_FLAG);

        Paint pdfPaintArialBold10White = new Paint();
        pdfPaintArialBold10White.setTextAlign(Paint.Align.LEFT);
        pdfPaintArialBold10White.setColor(Color.WHITE);
        pdfPaintArialBold10White.setTextSize(textSizeNormal);
        pdfPaintArialBold10White.setTypeface(arailBold);
        pdfPaintArialBold10White.setFlags(Paint.ANTI_ALIAS_FLAG);

        Typeface tahoma = Typeface.createFromAsset(context.getAssets(), "Tahoma.ttf");
        Typeface tahomaBold = Typeface.create(tahoma, Typeface.BOLD);
        Paint pdfPaintTahomaBold10 = new Paint();
        pdfPaintTahomaBold10.setColor(Color.BLACK);
        pdfPaintTahomaBold10.setTextSize(textSizeNormal);
        pdfPaintTahomaBold10.setTypeface(tahomaBold);
    }

    /**
     * reDraw Bitmap to smaler size, keeping the aspect ratio
     * @param bm          old bitmap parameter
     * @param newWidth   new width of bitmap
     * @param newHeight new height of bitmap
     * @return new Bitmapt
     */
    private Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        // The ratio is width over height, so above 1 means a landscape image. The larger side
        // keeps its requested length and the other side is derived from the ratio.
        float ratio = (float) bm.getWidth()/(float) bm.getHeight();

        // Landscape: the width stays and the height shrinks. For example, a 1000x500 image with a
        // target of 251x140 has ratio 2.0, so the height becomes (int)(251 / 2.0) = 125, giving
        // 251x125.
        if (ratio > 1) {
            newHeight = (int) (newWidth / ratio);
        } else {
            // Portrait or square: the height stays and the width is derived. For example, 400x800
            // has ratio 0.5, giving (int)(140 * 0.5) = 70, so 70x140; a square image gives
            // 140x140.
            newWidth = (int)(newHeight * ratio);
        }

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(
                bm, newWidth, newHeight, true);

        // createScaledBitmap was called with filtering enabled, so the result is bilinearly
        // smoothed rather than nearest-neighbour sampled.
        return resizedBitmap;
    }

}
