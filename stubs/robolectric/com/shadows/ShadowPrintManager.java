/*
 * Stand-in for Android's print spooler, for Robolectric runs (tests and the start): Robolectric's
 * PrintManager.print returns null and never calls the adapter. Here print does with the adapter
 * what the print service does: onStart, onLayout with A4 attributes, onWrite of all pages into
 * "<job name>.pdf" in the app's cache folder "prints" (where a run reads it back), onFinish.
 * robolectric.properties registers it.
 */
package com.shadows;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

@Implements(PrintManager.class)
public class ShadowPrintManager {

    /** The folder the printed files go to. */
    public static File printFolder() {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "prints");
    }

    @Implementation
    protected PrintJob print(String jobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        PrintAttributes a4 = attributes != null ? attributes : new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "PDF", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .build();
        CancellationSignal signal = new CancellationSignal();
        boolean[] laidOut = {false};

        adapter.onStart();
        adapter.onLayout(null, a4, signal, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                laidOut[0] = true;
            }
        }, new Bundle());
        if (laidOut[0]) {
            File dir = printFolder();
            dir.mkdirs();
            try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(new File(dir, jobName + ".pdf"),
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE)) {
                // The empty callback ignores the write result, so onFinish follows whether the
                // adapter finished, failed or cancelled.
                adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, destination, signal,
                        new PrintDocumentAdapter.WriteResultCallback() { });
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        adapter.onFinish();
        // Always null, whereas the platform returns the PrintJob it created.
        return null;
    }
}
