package com.welredor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.airleben.airlpt216.R;
import com.standin.LeakTester;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;

/**
 * The start: runs the real MainActivity under Robolectric with Bluetooth on, pairs and runs the
 * leak tester stand-in (com.standin.LeakTester), connects to it as a user would (Bluetooth icon,
 * device list, tap on the tester) and writes a screenshot of the homepage filled from the device
 * to target/start.png. Run it with "mvn -Pstart test".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        LeakTester.bluetoothOn();
        try (LeakTester tester = new LeakTester("AirLPT 216", "00:0B:CE:21:60:01")) {
            tester.serial = 2164;
            tester.hardwareVersion = 105;
            tester.softwareVersion = 216;
            tester.testCount = 128;
            tester.lastService = LocalDate.now().minusMonths(3);

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            tester.connectFrom(activity);
            TextView testCount = activity.findViewById(R.id.tvTestCount);
            TextView nextInspection = activity.findViewById(R.id.tvnextInspection);
            // The test waits until the count shows the tester's 128 and the inspection field is no
            // longer empty, which shows that the homepage data has arrived.
            LeakTester.runUntil(() -> testCount.getText().toString().equals("128")
                    && nextInspection.getText().length() > 0);
            LeakTester.run(500);

            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, which the screen qualifiers set.
            // Native graphics mode makes draw() produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so under Maven the file lands in the
            // module's target folder.
            File file = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        }
    }
}
