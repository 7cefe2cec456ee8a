/*
 * Stand-in for the leak tester, the device that the app drives over Bluetooth SPP. The device
 * itself is not rebuilt: this plain stand-in only lets the app's own code run under Robolectric.
 *
 * It is a bonded device with a name and an address, and it serves the other end of the RFCOMM
 * socket that Robolectric's ShadowBluetoothDevice hands to the app, on a thread of its own; after
 * each connection it puts a fresh socket there, so the app can connect again. The frames are those
 * that the app's senders build and its parsers (com.jalrimex) read: 0x02, command, payload, 0x03;
 * 0x02 0x03 0x10 0x15 in a payload preceded by 0x10; 16-bit values low byte first. Each write of
 * the app is taken as one frame. Each reply is one write, and the next one waits until the app
 * has read it and pauseMillis have passed, as from a serial device: the app parses only the front
 * frame of its buffer per read.
 *
 * Use (the app needs BLUETOOTH_CONNECT granted and Bluetooth on: bluetoothOn()):
 *   LeakTester tester = new LeakTester("AirLPT 216", "00:11:22:33:44:55"); // pairs, serves
 *   tester.serial = 2500; tester.leak = 0.8; tester.tickMillis = 100;      // what it knows
 *   tester.connectFrom(mainActivity);              // as a user: Bluetooth icon, list, tap
 *   LeakTester.runUntil(() -> ...);                // runs the app until then (10 s at most)
 *   tester.testPressure; tester.last(0x46); tester.frames;                  // what the app sent
 *   tester.drop(); tester.refuse();                // link lost; connections refused from now on
 *   tester.close();                                // always, e.g. in @After: ends the thread
 * runUntil and run idle the main looper with its clock kept in step with real time, so the app's
 * CountDownTimers (ConnectionStartTimer 2 s, ConnectionTestTimer 5 s) see the device's pace.
 *
 * Queries answered: 0x31 btTest -> 0x06 alone; 0x36 error bits, 0x3C test count, 0x48 factor Z,
 * 0x4E hardware and 0x4F software version, 0x50 serial (16-bit each); 0x51 name code (one byte);
 * 0x3E last service (day, month, two-digit year, three zero bytes); 0x57-0x5D log header lines
 * (CP1252 text escaped, 0x00). With a payload, 0x48 and 0x57-0x5D set the value instead. Kept
 * from the app: clock 0x46, language 0x47, test duration 0x4D, factor Z, header lines, mode
 * 0x32/0x33/0x34, test pressure 0x38, surface 0x39, class 0x37, leak-test pressure 0x3A and
 * duration 0x4C, motor speed 0x41; every frame is logged in frames.
 *
 * startTest 0x42 runs a test in ticks of tickMillis, one device second each: motor speed (manual
 * mode only), seconds left, pressure and volume flow (the leak); in leak mode seconds left and
 * pressure. One tick after the last comes the result block as one write: 0x4D duration, 0x4A
 * pressure, 0x49 leak, 0x44 status, then the limit of every class, factor x p^0.65 x A in l/s
 * (p the received pressure less 3500, A the surface in m^2) with the factors of
 * com.helper.Constants, and factor Z (ten-thousandths) for Z and ATC Z. Old protocol, chosen as
 * MainActivity.useOldProtocolVersion does (serial < 3000 and software < 150): 0x52-0x56 (A-D, Z),
 * hundredths of l/s; new: 0x5E-0x64 (ATC1-6, ATC Z), thousandths; volume flow and leak in the
 * same unit. Status is 1 when the leak is within the limit of the received class, else 0. An empty
 * factor (ATC1 in Constants) counts as limit 0. A leak-mode test ends with the frame 0x43
 * instead. finishTest 0x43 stops a running test.
 */
package com.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.airleben.airlpt216.R;
import com.connection.DeviceListActivity;
import com.helper.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public class LeakTester implements AutoCloseable {

    // What the device knows; set it before the app asks.
    public volatile int nameCode = 0;              // 0-5, HomepageFragment.updateName
    public volatile int serial = 3100;
    public volatile int hardwareVersion = 216;     // hundredths
    public volatile int softwareVersion = 216;     // hundredths
    public volatile int errorBits = 0;
    public volatile int testCount = 0;             // one more after each auto or manual test
    public volatile LocalDate lastService = LocalDate.now().minusMonths(1);
    public volatile int factorZ = 100;             // ten-thousandths
    public final String[] header = {"", "", "", "", "", "", ""};
    public volatile int testDuration = 10;         // s, auto and manual test
    public volatile double leak = 0.5;             // l/s, the duct under test
    public volatile long tickMillis = 1000;
    public volatile long pauseMillis = 20;

    // What the app sent (raw: pressures are Pa + 3500, surface tenths of m^2).
    public volatile int[] clock;                   // year (two digits), month, day, hour, min, s
    public volatile int language = -1;
    public volatile int mode;                      // 0x32 auto, 0x33 manual, 0x34 leak
    public volatile int testPressure = 3500;
    public volatile int surface;
    public volatile int densityClass;              // old 1-5 (A-D, Z), new 1-6 (ATC), 7 (ATC Z)
    public volatile int leakPressure = 3500;
    public volatile int leakDuration;              // s
    public volatile int motorSpeed;
    /** Every frame received, unescaped: command, payload. */
    public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());

    public final String name;
    public final String address;
    public final BluetoothDevice device;

    private static final Charset TEXT = Charset.forName("windows-1252");
    private final BlockingQueue<byte[]> fromApp = new LinkedBlockingQueue<>();
    private final Thread thread;
    private volatile boolean closed, dropping, refusing;
    private volatile BluetoothSocket armed;
    private BluetoothSocket linked;
    private boolean running;
    private int secondsLeft;
    private long nextTick;

    /** Pairs the tester (the only bonded device then) and starts serving. */
    public LeakTester(String name, String address) {
        this.name = name;
        this.address = address;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);  // the adapter keeps this instance
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        armed = arm();
        thread = new Thread(this::serve, "LeakTester " + address);
        thread.start();
    }

    /** Bluetooth on, and the app's Bluetooth permissions granted, as on a phone that is set up. */
    public static void bluetoothOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * What a user does: the Bluetooth icon of the activity, then a tap on this tester in the
     * device list, whose result goes back to the activity. Returns at once; see runUntil.
     */
    public void connectFrom(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.bluetooth);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<DeviceListActivity> list =
                Robolectric.buildActivity(DeviceListActivity.class, request).setup();
        ListView paired = list.get().findViewById(R.id.paired_devices);
        for (int i = 0; i < paired.getCount(); i++) {
            View item = paired.getAdapter().getView(i, null, paired);
            if (((TextView) item).getText().toString().endsWith(address)) {
                paired.performItemClick(item, i, i);
            }
        }
        shadowOf(activity).receiveResult(request, shadowOf(list.get()).getResultCode(),
                shadowOf(list.get()).getResultIntent());
        list.pause().stop().destroy();
    }

    /** Runs the main looper, its clock in step with real time, for millis. */
    public static void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Runs the main looper, its clock in step with real time, until done holds (10 s at most). */
    public static boolean runUntil(BooleanSupplier done) {
        return runUntil(done, 10000);
    }

    public static boolean runUntil(BooleanSupplier done, long millis) {
        long start = System.nanoTime(), last = start;
        while (true) {
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            if (done.getAsBoolean()) {
                return true;
            }
            if (now - start > millis * 1000000) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Payload of the last frame received with this command, or null. */
    public byte[] last(int command) {
        synchronized (frames) {
            for (int i = frames.size() - 1; i >= 0; i--) {
                byte[] f = frames.get(i);
                if ((f[0] & 0xFF) == command) {
                    return Arrays.copyOfRange(f, 1, f.length);
                }
            }
        }
        return null;
    }

    /** Ends the link from the device's side: the app reads the end of the stream. */
    public void drop() {
        dropping = true;
    }

    /** From now on every connection attempt fails. */
    public void refuse() {
        refusing = true;
        try {
            shadowOf(armed).setConnectException(new IOException("refused"));
            armed.close();
        } catch (IOException e) {
            // geschlossen
        }
    }

    @Override
    public void close() {
        closed = true;
        thread.interrupt();
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- the device's side -------------------------------------------------------------

    /**
     * A fresh socket that the app's next createRfcommSocketToServiceRecord returns; what the app
     * writes into it lands in fromApp, one entry per write.
     */
    private BluetoothSocket arm() {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) {
                fromApp.add(new byte[]{(byte) b});
            }

            @Override
            public void write(byte[] b, int off, int len) {
                fromApp.add(Arrays.copyOfRange(b, off, off + len));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        synchronized (ShadowBluetoothDevice.class) {
            ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", socket);
        }
        return socket;
    }

    private void serve() {
        try {
            while (!closed) {
                long wait = running ? Math.max(1, nextTick - System.currentTimeMillis()) : 20;
                byte[] frame = fromApp.poll(wait, TimeUnit.MILLISECONDS);
                checkLink();
                if (frame != null) {
                    handle(frame);
                }
                if (running && System.currentTimeMillis() >= nextTick) {
                    tick();
                }
            }
        } catch (InterruptedException e) {
            // beendet
        } finally {
            unlink();
        }
    }

    private void checkLink() {
        if (!refusing && armed.isConnected()) {
            unlink();
            linked = armed;
            armed = arm();
        }
        if (linked != null && (dropping || !linked.isConnected())) {
            unlink();
        }
        dropping = false;
    }

    private void unlink() {
        running = false;
        if (linked != null) {
            try {
                shadowOf(linked).getInputStreamFeeder().close();
            } catch (IOException e) {
                // schon zu
            }
            linked = null;
        }
    }

    private void handle(byte[] chunk) throws InterruptedException {
        int n = chunk.length;
        while (n > 0 && chunk[n - 1] == 0) {
            n--;  // the motor speed frames carry zeros after the ETX
        }
        if (n < 3 || chunk[0] != 0x02 || chunk[n - 1] != 0x03) {
            return;
        }
        int command = chunk[1] & 0xFF;
        byte[] raw = Arrays.copyOfRange(chunk, 2, n - 1);
        byte[] p = unescape(raw);
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        logged.write(command);
        logged.write(p, 0, p.length);
        frames.add(logged.toByteArray());

        switch (command) {
            case 0x31: send(new byte[]{0x06}); break;
            case 0x32: case 0x33: case 0x34: mode = command; break;
            case 0x36: send(value(command, errorBits)); break;
            case 0x37: densityClass = p[0] & 0xFF; break;
            case 0x38: testPressure = word(p); break;
            case 0x39: surface = word(p); break;
            case 0x3A: leakPressure = word(p); break;
            case 0x3C: send(value(command, testCount)); break;
            case 0x3E: send(frame(command, escape(lastService.getDayOfMonth(), lastService.getMonthValue(),
                    lastService.getYear() % 100), new byte[3])); break;
            case 0x41: motorSpeed = word(p); break;
            case 0x42: start(); break;
            case 0x43: running = false; break;
            case 0x46: clock = new int[]{p[0], p[1], p[2], p[3], p[4], p[5]}; break;
            case 0x47: language = p[0]; break;
            case 0x48:
                if (p.length == 0) {
                    send(value(command, factorZ));
                } else {
                    factorZ = word(p);
                }
                break;
            case 0x4C: leakDuration = word(p); break;
            case 0x4D: testDuration = word(p); break;
            case 0x4E: send(value(command, hardwareVersion)); break;
            case 0x4F: send(value(command, softwareVersion)); break;
            case 0x50: send(value(command, serial)); break;
            case 0x51: send(frame(command, escape(nameCode))); break;
            default:
                if (command >= 0x57 && command <= 0x5D) {
                    int line = command - 0x57;
                    if (p.length == 0) {
                        byte[] text = header[line].getBytes(TEXT);
                        int[] chars = new int[text.length];
                        for (int i = 0; i < text.length; i++) {
                            chars[i] = text[i] & 0xFF;
                        }
                        send(frame(command, escape(chars), new byte[1]));
                    } else {
                        int end = 0;
                        while (end < p.length && p[end] != 0) {
                            end++;
                        }
                        header[line] = new String(p, 0, end, TEXT);
                    }
                }
        }
    }

    private void start() {
        running = true;
        secondsLeft = mode == 0x34 ? leakDuration : testDuration;
        nextTick = System.currentTimeMillis();
    }

    private void tick() throws InterruptedException {
        nextTick += tickMillis;
        if (secondsLeft < 0) {
            running = false;
            if (mode == 0x34) {
                send(new byte[]{0x02, 0x43, 0x03});
            } else {
                testCount++;
                send(result());
            }
            return;
        }
        if (mode == 0x33) {
            send(value(0x41, motorSpeed));
        }
        send(value(0x4B, secondsLeft));
        if (mode == 0x34) {
            send(value(0x4A, leakPressure));
        } else {
            send(value(0x4A, testPressure));
            send(value(0x49, (int) Math.round(leak * unit())));
        }
        secondsLeft--;
    }

    private boolean oldProtocol() {
        return serial < 3000 && softwareVersion < 150;
    }

    private int unit() {
        return oldProtocol() ? 100 : 1000;
    }

    private byte[] result() {
        String z = String.valueOf(factorZ / 10000.0);
        String[] factors = oldProtocol()
                ? new String[]{Constants.faktorDichtheitsklasseA, Constants.faktorDichtheitsklasseB,
                Constants.faktorDichtheitsklasseC, Constants.faktorDichtheitsklasseD, z}
                : new String[]{Constants.faktorDichtheitsklasseATC1, Constants.faktorDichtheitsklasseATC2,
                Constants.faktorDichtheitsklasseATC3, Constants.faktorDichtheitsklasseATC4,
                Constants.faktorDichtheitsklasseATC5, Constants.faktorDichtheitsklasseATC6, z};
        double spread = Math.pow(Math.abs(testPressure - 3500), 0.65) * surface / 10.0;
        int leakUnits = (int) Math.round(leak * unit());
        ByteArrayOutputStream limits = new ByteArrayOutputStream();
        int status = 0;
        for (int i = 0; i < factors.length; i++) {
            double factor = factors[i].isEmpty() ? 0 : Double.parseDouble(factors[i].replace(',', '.'));
            int limit = (int) Math.round(factor * spread * unit());
            if (i == densityClass - 1 && leakUnits <= limit) {
                status = 1;
            }
            byte[] f = value((oldProtocol() ? 0x52 : 0x5E) + i, limit);
            limits.write(f, 0, f.length);
        }
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        for (byte[] f : new byte[][]{value(0x4D, testDuration), value(0x4A, testPressure),
                value(0x49, leakUnits), frame(0x44, escape(status)), limits.toByteArray()}) {
            block.write(f, 0, f.length);
        }
        return block.toByteArray();
    }

    /** One reply, then wait until the app has read it and the pause has passed. */
    private void send(byte[] bytes) throws InterruptedException {
        if (linked == null) {
            return;
        }
        try {
            shadowOf(linked).getInputStreamFeeder().write(bytes);
            shadowOf(linked).getInputStreamFeeder().flush();
            long end = System.currentTimeMillis() + 1000;
            while (linked.getInputStream().available() > 0 && System.currentTimeMillis() < end) {
                Thread.sleep(1);
            }
        } catch (IOException e) {
            linked = null;  // the app's end is gone
            running = false;
        }
        Thread.sleep(pauseMillis);
    }

    // ---- frames ----

    private static byte[] value(int command, int value) {
        return frame(command, escape(value & 0xFF, (value >> 8) & 0xFF));
    }

    private static byte[] frame(int command, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x02);
        out.write(command);
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        out.write(0x03);
        return out.toByteArray();
    }

    private static byte[] escape(int... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int v : values) {
            if (v == 0x02 || v == 0x03 || v == 0x10 || v == 0x15) {
                out.write(0x10);
            }
            out.write(v);
        }
        return out.toByteArray();
    }

    private static byte[] unescape(byte[] raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < raw.length; i++) {
            if (raw[i] == 0x10 && i + 1 < raw.length) {
                i++;
            }
            out.write(raw[i]);
        }
        return out.toByteArray();
    }

    private static int word(byte[] p) {
        return (p[0] & 0xFF) | (p.length > 1 ? (p[1] & 0xFF) << 8 : 0);
    }
}
