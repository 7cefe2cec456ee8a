/*
 * Renders every page of the PDF into a bitmap of its own, shown in an ImageView stacked in
 * pdfPages. Each page is closed before the next one is opened. If opening or rendering throws an
 * IOException, an error toast is shown and the activity finishes.
 */
package com.welredor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.airleben.airlpt216.R;

import java.io.File;
import java.io.IOException;

/**
 * Shows the PDF that MainActivity names with the extras "Path" (folder) and "FileName", page by
 * page, each page rendered to the width of the screen.
 */
public class PdfActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_view);

        LinearLayout pages = (LinearLayout) findViewById(R.id.pdfPages);
        File file = new File(getIntent().getStringExtra("Path"), getIntent().getStringExtra("FileName"));
        setTitle(file.getName());

        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            int width = getResources().getDisplayMetrics().widthPixels;
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // The height keeps the page's aspect ratio in integer pixels: a width of 800
                    // and a 595 × 842 page give 800 × 842 / 595 = 1132.
                    Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(),
                            Bitmap.Config.ARGB_8888);
                    // A new bitmap starts transparent, so it is painted white first to give the
                    // page a white background wherever the page draws nothing.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView image = new ImageView(this);
                    // adjustViewBounds lets the view take on the bitmap's aspect ratio in the
                    // layout.
                    image.setAdjustViewBounds(true);
                    image.setImageBitmap(bitmap);
                    pages.addView(image);
                }
            }
        } catch (IOException e) {
            Toast.makeText(this, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
