/*
 * Shared helpers for the fragment tests. show selects a pager page and finds its fragment's view,
 * and connect pairs a LeakTester with the activity and waits for the link. Both idle or run the
 * loopers, so callers can query views right away.
 */
package com.sysanix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.standin.LeakTester;
import com.welredor.MainActivity;

/** Test help: the main screen's pages, and connecting to the stand-in as a user does. */
public final class Pages {

    private Pages() {
    }

    /** Shows the pager's page at position and gives the view of its fragment (ids repeat across pages). */
    public static View show(MainActivity activity, int position, Class<? extends Fragment> type) {
        // setCurrentItem only schedules the page, and idling the looper creates its fragment's
        // view.
        activity.mViewPager.setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Searches by fragment type because view ids repeat across pages. The result is null when
        // no fragment of that type has a view yet.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return fragment.getView();
            }
        }
        return null;
    }

    /** Connects through the device list and lets the homepage exchange (asked again after 1.5 s) settle. */
    public static void connect(LeakTester tester, MainActivity activity) {
        tester.connectFrom(activity);
        assertTrue(LeakTester.runUntil(activity::isConnected));
        // The 2 s wait covers the homepage's second request at 1.5 s, so its answers do not arrive
        // during the caller's test.
        LeakTester.run(2000);
    }
}
