/*
 * Feeds raw frames into the application's handler as a MESSAGE_READ, the way MyService posts them,
 * and checks what the homepage shows. A frame is STX 0x02, a command byte, the value low byte
 * first, and ETX 0x03, with control bytes escaped by 0x10. waitUntil both advances the main looper
 * and sleeps in real time, so other threads get time as well.
 */
package com.jalrimex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.airleben.airlpt216.R;
import com.application.MyApplication;
import com.helper.Constants;
import com.helper.RingBuffer;
import com.welredor.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Bytes from the device, handed to MainActivity's handler as MyService does, reach the homepage. */
@RunWith(RobolectricTestRunner.class)
public class ReceivedFrameTest {

    private MainActivity activity;
    private Handler handler;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        handler = ((MyApplication) activity.getApplication()).getHandler();
        // the device's acknowledgement makes the app ask for (and read) the homepage data
        receive(new byte[]{0x06});
        // Each test starts only once the test mode reads 0.
        waitUntil(() -> MainActivity.prefs.getTestMode() == 0);
    }

    private void receive(byte[] bytes) {
        // clone() gives the message its own array, as MyService's copy does.
        handler.obtainMessage(Constants.MESSAGE_READ, bytes.length, -1, bytes.clone()).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitUntil(java.util.function.BooleanSupplier condition) {
        // Runs at most 100 rounds of 20 ms looper time plus a 10 ms sleep. On timeout it returns
        // quietly, leaving the assertion after it to report the failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private String serial() {
        return ((TextView) activity.findViewById(R.id.tvDeviceName)).getText().toString();
    }

    @Test
    public void serialNumberFrameLandsOnTheHomepage() {
        // Read low byte first, 0xD2 and 0x04 give 0x04D2 = 1234.
        receive(new byte[]{0x02, 'P', (byte) 0xD2, 0x04, 0x03});
        waitUntil(() -> serial().equals("1234"));
        assertEquals("1234", serial());
        assertEquals(1234, activity.SERIAL_NUMBER);
        // 40000 = 0x9C40: the high byte has its top bit set
        receive(new byte[]{0x02, 'P', 0x40, (byte) 0x9C, 0x03});
        waitUntil(() -> serial().equals("40000"));
        assertEquals("40000", serial());
    }

    @Test
    public void framesWithoutValueAreDroppedAndTheNextIsRead() {
        RingBuffer ring = activity.ringBuffer;
        // motor speed (live), duration (result) and serial (homepage), each with no value
        for (byte command : new byte[]{'A', 'M', 'P'}) {
            receive(new byte[]{0x02, command, 0x03});
            // Each empty frame must be fully consumed from the ring before the next one is sent.
            waitUntil(() -> ring.getFront() == ring.getAnz());
        }
        receive(new byte[]{0x02, 'P', (byte) 0xD2, 0x04, 0x03});
        waitUntil(() -> serial().equals("1234"));
        assertEquals("1234", serial());
    }

    @Test
    public void frameSplitOverTwoReadsIsReadWhenComplete() {
        // The value's high byte arrives only in the second read. 0x0BB8 = 3000 is expected once
        // the ETX has come.
        receive(new byte[]{0x02, 'P', (byte) 0xB8});
        receive(new byte[]{0x0B, 0x03});
        waitUntil(() -> serial().equals("3000"));
        assertEquals("3000", serial());
    }

    @Test
    public void escapedFrameWrappingPastTheRingsEndIsReadRight() {
        RingBuffer ring = activity.ringBuffer;
        // Writing and deleting 509 bytes one by one moves both front and the write position to
        // slot 509. The seven-byte frame therefore fills slots 509 to 511 and wraps to slots 0 to
        // 3.
        int filler = ring.getLength() - 3;
        for (int i = 0; i < filler; i++) {
            ring.enQueue((byte) 0x55);
            ring.deleteValue(i);
        }
        // 784 = 0x0310: both bytes are control characters and come escaped with 0x10
        receive(new byte[]{0x02, 'P', 0x10, 0x10, 0x10, 0x03, 0x03});
        waitUntil(() -> serial().equals("784"));
        assertEquals("784", serial());
        // Equal indices mean every byte of the frame, escapes included, was consumed.
        assertEquals(ring.getAnz(), ring.getFront());
    }
}
