package com.sysanix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.airleben.airlpt216.R;
import com.helper.SettingsPreferences;
import com.welredor.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SetupFragmentTest {

    private MainActivity activity;
    private View page;

    /** The gallery: answers the app's query for the picked image's file path. */
    public static class Gallery extends ContentProvider {
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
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
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.mViewPager.setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SetupFragment && fragment.getView() != null) {
                page = fragment.getView();
            }
        }
        shadowOf(activity).clearNextStartedActivities();
    }

    @Test
    public void logoPickedFromTheGalleryIsCopiedAndShown() throws Exception {
        File picked = new File(activity.getCacheDir(), "logo.png");
        Bitmap logo = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        logo.eraseColor(0xFFCC0000);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.path = picked.getPath();
        Robolectric.setupContentProvider(Gallery.class, "media");

        page.findViewById(R.id.btnSearchLogo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri image = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));

        File copy = new File(new File(Environment.getExternalStorageDirectory(),
                activity.getString(R.string.directoryName)), "logo.png");
        assertTrue(copy.isFile());
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(copy.toPath()));
        SettingsPreferences prefs = new SettingsPreferences(activity);
        assertTrue(prefs.getIsLogoSaved());
        assertEquals(copy.getPath(), prefs.getLogoName());
        Bitmap shown = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        assertEquals(20, shown.getWidth());
        assertEquals(0xFFCC0000, shown.getPixel(5, 5));
    }
}
