package com.sysanix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.airleben.airlpt216.R;
import com.welredor.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutoModeFragmentTest {

    private MainActivity activity;
    private View page;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.mViewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AutoModeFragment && fragment.getView() != null) {
                page = fragment.getView();
            }
        }
    }

    private void type(int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    @Test
    public void surfaceCalculatorFillsTheSurfaceField() {
        type(R.id.etHeight, "0.5");
        page.findViewById(R.id.btn_calculate).performClick();
        assertEquals(activity.getString(R.string.giveMissingValues), ShadowToast.getTextOfLatestToast());

        type(R.id.etWidth, "0.3");
        type(R.id.etLength, "10");
        page.findViewById(R.id.btn_calculate).performClick();
        assertEquals("16.0 m\u00B2", ((EditText) page.findViewById(R.id.etAirPipeSurface)).getText().toString());
    }
}
