/*
 * Runs one dispatch pass over the ring buffer's front value: a 6 is removed and homepage data is
 * requested, a 0 is left as is, and any other value but 2 is removed. For a 2 the next value is
 * read as the command and a matching runnable is posted to the UI thread, where it reads the
 * buffer again itself. This thread deletes nothing on that path.
 */
package com.jalrimex;

import android.app.Activity;

import com.welredor.MainActivity;
import com.helper.RingBuffer;

public class CheckDataThread extends Thread {

    private Activity activity;
    private RingBuffer ringBuffer;
    private int testMode;
    private MainActivity mainActivity;

    public CheckDataThread(MainActivity mainActivity, Activity activity, RingBuffer ringBuffer, int testMode) {
        this.activity = activity;
        this.ringBuffer = ringBuffer;
        this.mainActivity = mainActivity;
        this.testMode = testMode;
    }

    @Override
    public void run() {
        int frontIndex = this.ringBuffer.getFront();
        int length = this.ringBuffer.getLength();
        int startValue = this.ringBuffer.showValue(frontIndex);
        if (startValue == 6) {
            this.ringBuffer.deleteValue(frontIndex);
            this.mainActivity.getHomepageData();
            return;
        }
        if (startValue == 2) {
            frontIndex++;
            // Wraps past the buffer end: with front 9 and length 10 the command is read at 0.
            int index = frontIndex % length;
            int command = this.ringBuffer.showValue(index);
            // These five commands go to DataModeRunnable; a command in none of the lists below
            // posts nothing.
            if ((command != 73) && (command != 74) && (command != 75) && (command != 65) && (command != 59)) {
                if ((command == 54) || (command == 72) || (command == 78) || (command == 79) || (command == 80) || (command == 81) || (command == 60) || (command == 62)) {
                    HomepageDataRunnable runnHomepage = new HomepageDataRunnable(this.mainActivity, this.ringBuffer, this.testMode);
                    this.activity.runOnUiThread(runnHomepage);
                } else if ((command == 67) || (command == 77)) {
                    ResultDataRunnable runnResult = new ResultDataRunnable(this.mainActivity, this.ringBuffer, this.testMode);
                    this.activity.runOnUiThread(runnResult);
                } else if ((command == 87) || (command == 88) || (command == 89) || (command == 90) || (command == 91) || (command == 92) || (command == 93)) {
                    LogHeaderRunnable runnLogHeader = new LogHeaderRunnable(this.mainActivity, this.ringBuffer, this.testMode);
                    this.activity.runOnUiThread(runnLogHeader);
                }
            } else {
                DataModeRunnable runnableDataMode = new DataModeRunnable(this.mainActivity, this.ringBuffer, this.testMode);
                this.activity.runOnUiThread(runnableDataMode);
            }
            // A pending result frame (2, 67, 3) at the end of the buffer is handled as well
            if (index + 10 < this.ringBuffer.getAnz()) {
                int count = this.ringBuffer.getAnz() - index;
                int[] values = new int[count];
                int i = 0;
                // i reaches count when index reaches getAnz, so each pass of the loop copies one
                // value.
                while (index < this.ringBuffer.getAnz()) {
                    if (i < count) {
                        values[i] = this.ringBuffer.showValue(index);
                        index++;
                        i++;
                    }
                }
                // With the numbers above this checks positions 17, 18 and 19; the runnable is
                // posted in addition to any posted earlier in this pass.
                if ((values[count - 3] == 2) && (values[count - 2] == 67) && (values[(count - 1)] == 3)) {
                    ResultDataRunnable runnableResultData = new ResultDataRunnable(this.mainActivity, this.ringBuffer, this.testMode);
                    this.activity.runOnUiThread(runnableResultData);
                    return;
                }
            }
        } else if (startValue != 0) {
            this.ringBuffer.deleteValue(frontIndex);
            return;
        }
    }
}
