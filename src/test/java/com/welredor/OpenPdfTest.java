/*
 * Tests the drawer's open-PDF path. Before each test, drawer position 5 starts a document picker
 * for application/pdf, and its intent is kept. The Documents provider plays the picker's side by
 * serving files from the cache folder. In the main test a two-page PDF built with PDFBox is
 * returned as the picker's result. The test then expects a copy in the app's external files folder
 * and a PdfActivity start, and that activity shows one image per page with the red half of page
 * one where it was drawn. A cancelled picker must start nothing.
 */
package com.welredor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.airleben.airlpt216.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Drawer "open PDF": document picker → copy into the app's files → PdfActivity shows the pages. */
@RunWith(RobolectricTestRunner.class)
public class OpenPdfTest {

    /** The picker's side: serves the files of the cache folder as content://docs/<name>. */
    public static class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "application/pdf"; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the file of that name read-only from the app's cache folder, where the test
            // saved the PDF.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Insert, delete and update do nothing, because the path tested only reads.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private MainActivity main;
    private Intent pick;

    @Before
    public void openPicker() {
        // Granted before setup so startup does not stop at a Bluetooth permission refusal.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities(); // the permission request
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 5, 5);
        pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("application/pdf", pick.getType());
    }

    @Test
    public void pickedPdfIsCopiedAndShown() throws Exception {
        // two A4 pages, the lower half of the first one red
        try (PDDocument document = new PDDocument()) {
            PDPage first = new PDPage(PDRectangle.A4);
            document.addPage(first);
            document.addPage(new PDPage(PDRectangle.A4));
            try (PDPageContentStream content = new PDPageContentStream(document, first)) {
                content.setNonStrokingColor(1f, 0f, 0f);
                // PDF coordinates start at the bottom left, so a rectangle from y = 0 up to half
                // the height fills the lower half of the page.
                content.addRect(0, 0, PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight() / 2);
                content.fill();
            }
            document.save(new File(main.getCacheDir(), "report.pdf"));
        }
        Robolectric.setupContentProvider(Documents.class, "docs");

        // Delivers the picker's result as if it had come back for the stored pick intent.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://docs/report.pdf")));

        // The copy lands in the external files folder under the provider's display name.
        assertTrue(new File(main.getExternalFilesDir(null), "report.pdf").isFile());
        Intent show = shadowOf(main).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), show.getComponent().getClassName());
        // PdfActivity is built from the intent MainActivity started, so it receives whatever that
        // intent carries.
        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, show).setup().get();
        LinearLayout pages = pdf.findViewById(R.id.pdfPages);
        assertEquals(2, pages.getChildCount());
        Bitmap page = ((BitmapDrawable) ((ImageView) pages.getChildAt(0)).getDrawable()).getBitmap();
        // In the bitmap, rows start at the top. A quarter of the way down is the white upper half,
        // and three quarters down is the red lower half.
        assertEquals(Color.WHITE, page.getPixel(page.getWidth() / 2, page.getHeight() / 4));
        assertEquals(Color.RED, page.getPixel(page.getWidth() / 2, page.getHeight() * 3 / 4));
    }

    @Test
    public void cancelledPickerStartsNothing() {
        // A cancelled picker result carries no data intent, and must start nothing and leave the
        // activity open.
        shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }
}
