/*
 * Reads one log header line from the front of a RingBuffer and hands it to the setup fragment. The
 * byte after the front selects one of seven lines, Z1 to Z7, by the characters 'W', 'X', 'Y', 'Z',
 * '[', '\\' and ']'. The bytes that follow are copied up to a zero byte, at most 32 of them, or 33
 * for Z5. Parsing then moves on to the first byte 3 and deletes everything from the front through
 * it, so each run consumes one frame; any other command byte leaves the buffer as it was.
 */
package com.jalrimex;

import com.welredor.MainActivity;
import com.helper.RingBuffer;
import com.sysanix.SetupFragment;

public class LogHeaderRunnable implements Runnable {

    /**
     * run keeps scanning this buffer until it meets a byte 3, so the frame's ETX has to be in the
     * buffer before run is called.
     */
    private RingBuffer ringBuffer;
    private MainActivity mainActivity;
    private SetupFragment setupFragment;
    /**
     * Front slot read at the start of run; deleteData sets it to the slot after the frame.
     */
    private int frontIndex;
    /**
     * Only a value of 0 makes run fetch the setup fragment; otherwise the fragment stays null on a
     * new instance, no line is passed on, and the frame is still deleted.
     */
    private int testMode;

    LogHeaderRunnable(MainActivity mainActivity, RingBuffer ringBuffer, int testMode){
        this.mainActivity = mainActivity;
        this.ringBuffer = ringBuffer;
        this.testMode = testMode;
    }

    @Override
    public void run() {
        if(testMode == 0)
        {
            setupFragment = mainActivity.getSetupFragment();
        }
        frontIndex = ringBuffer.getFront();
        int length = ringBuffer.getLength();
        int i = frontIndex;
        int endIndex;
        int value;

        // The command is one slot past the front; value is not reassigned below, so at most one of
        // the seven blocks runs.
        i++;
        endIndex = i % length;
        value = ringBuffer.showValue(endIndex);

        /***************************** Z1 *************************************/
        if(value == 'W')
        {
            byte[] buffer = new byte[32];
            int counter;
            // Copies bytes until a zero byte, which is not copied; for example A, B, C, 0 yields
            // counter 3 and a three-byte line. The cast to byte keeps the low eight bits of each
            // value.
            for(counter = 0; counter < 32; counter++)
            {
                i++;
                endIndex = i%length;
                int save = ringBuffer.showValue(endIndex);
                if(save == 0)
                {
                    break;
                }
                buffer[counter] = (byte)save;
            }
            // The empty array that results is still sent to the fragment, and the frame is still
            // deleted.
            if(counter == 32)//ohne Nullterminator wird die Zeile verworfen
            {
                counter = 0;
            }
            // The search starts at the last slot read, the zero terminator when one was found, and
            // stops at the first byte 3, so any bytes between terminator and ETX are skipped and
            // deleted.
            while(ringBuffer.showValue(endIndex) != 3)
            {
                i++;
                endIndex = i%length;
            }

            // Trims the 32-byte scratch buffer to the bytes actually read; with counter 0 this is
            // an empty array.
            byte[] lineBytes = new byte[counter];
            System.arraycopy(buffer, 0, lineBytes, 0, counter);
            if(setupFragment !=null)
            {

                setupFragment.updateLogHeaderZ1(lineBytes);
            }
            // Deletes from the front through the ETX. For example, with front 0 and ETX at 20,
            // slots 0 to 20 are deleted and frontIndex becomes 21.
            deleteData(frontIndex, i % length, length);
        }



        /***************************** Z2 *************************************/
        if(value == 'X')
        {
            byte[] buffer = new byte[32];
            int counter;
            for(counter = 0; counter < 32; counter++)
            {
                i++;
                endIndex = i%length;
                int save = ringBuffer.showValue(endIndex);
                if(save == 0)
                {
                    break;
                }
                buffer[counter] = (byte)save;
            }
            if(counter == 32)//ohne Nullterminator wird die Zeile verworfen
            {
                counter = 0;
            }
            while(ringBuffer.showValue(endIndex) != 3)
            {
                i++;
                endIndex = i%length;
            }

            byte[] lineBytes = new byte[counter];
            System.arraycopy(buffer, 0, lineBytes, 0, counter);

            if(setupFragment != null)
            {

                setupFragment.updateLogHeaderZ2(lineBytes);
            }
            deleteData(frontIndex, i % length, length);

        }

        /***************************** Z3 *************************************/
        if(value == 'Y')
        {
            byte[] buffer = new byte[32];
            int counter;
            for(counter = 0; counter < 32; counter++)
            {
                i++;
                endIndex = i%length;
                int save = ringBuffer.showValue(endIndex);
                if(save == 0)
                {
                    break;
                }
                buffer[counter] = (byte)save;
            }
            if(counter == 32)//ohne Nullterminator wird die Zeile verworfen
            {
                counter = 0;
            }
            while(ringBuffer.showValue(endIndex) != 3)
            {
                i++;
                endIndex = i%length;
            }

            byte[] lineBytes = new byte[counter];
            System.arraycopy(buffer, 0, lineBytes, 0, counter);
            if(setupFragment !=null)
            {

                setupFragment.updateLogHeaderZ3(lineBytes);
            }
            deleteData(frontIndex, i % length, length);

        }

        /***************************** Z4 *************************************/
        if(value == 'Z')
        {
            byte[] buffer = new byte[32];
            int counter;
            for(counter = 0; counter < 32; counter++)
            {
                i++;
                endIndex = i%length;
                int save = ringBuffer.showValue(endIndex);
                if(save == 0)
                {
                    break;
                }
                buffer[counter] = (byte)save;
            }
            if(counter == 32)//ohne Nullterminator wird die Zeile verworfen
            {
                counter = 0;
            }
            while(ringBuffer.showValue(endIndex) != 3)
            {
                i++;
                endIndex = i%length;
            }

            byte[] lineBytes = new byte[counter];
            System.arraycopy(buffer, 0, lineBytes, 0, counter);
            if(setupFragment !=null)
            {
                setupFragment.updateLogHeaderZ4(lineBytes);
            }
            deleteData(frontIndex, i % length, length);

        }

        /***************************** Z5 *************************************/
        if(value == '[')
        {
            // Z5 differs from the other lines only in allowing up to 33 bytes before the zero byte
            // instead of 32.
            byte[] buffer = new byte[33];
            int counter;
            for(counter = 0; counter < 33; counter++)
            {
                i++;
                endIndex = i%length;
                int save = ringBuffer.showValue(endIndex);
                if(save == 0)
                {
                    break;
                }
                buffer[counter] = (byte)save;
            }
            if(counter == 33)//ohne Nullterminator wird die Zeile verworfen
            {
                counter = 0;
            }
            while(ringBuffer.showValue(endIndex) != 3)
            {
                i++;
                endIndex = i%length;
            }

            byte[] lineBytes = new byte[counter];
            System.arraycopy(buffer, 0, lineBytes, 0, counter);
            if(setupFragment !=null)
            {

                setupFragment.updateLogHeaderZ5(lineBytes);
            }
            deleteData(frontIndex, i % length, length);

        }

        /***************************** Z6 *************************************/
        if(value == '\\')
        {
            byte[] buffer = new byte[32];
            int counter;
            for(counter = 0; counter < 32; counter++)
            {
                i++;
                endIndex = i%length;
                int save = ringBuffer.showValue(endIndex);
                if(save == 0)
                {
                    break;
                }
                buffer[counter] = (byte)save;
            }
            if(counter == 32)//ohne Nullterminator wird die Zeile verworfen
            {
                counter = 0;
            }
            while(ringBuffer.showValue(endIndex) != 3)
            {
                i++;
                endIndex = i%length;
            }

            byte[] lineBytes = new byte[counter];
            System.arraycopy(buffer, 0, lineBytes, 0, counter);
            if(setupFragment !=null)
            {

                setupFragment.updateLogHeaderZ6(lineBytes);
            }
            deleteData(frontIndex, i % length, length);

        }

        /***************************** Z7 *************************************/
        if(value == ']')
        {
            byte[] buffer = new byte[32];
            int counter;
            for(counter = 0; counter < 32; counter++)
            {
                i++;
                endIndex = i%length;
                int save = ringBuffer.showValue(endIndex);
                if(save == 0)
                {
                    break;
                }
                buffer[counter] = (byte)save;
            }
            if(counter == 32)//ohne Nullterminator wird die Zeile verworfen
            {
                counter = 0;
            }
            while(ringBuffer.showValue(endIndex) != 3)
            {
                i++;
                endIndex = i%length;
            }

            byte[] lineBytes = new byte[counter];
            System.arraycopy(buffer, 0, lineBytes, 0, counter);
            if(setupFragment !=null)
            {

                setupFragment.updateLogHeaderZ7(lineBytes);
            }
            deleteData(frontIndex, i % length, length);

        }

    }

    /**
     * Deletes startIndex through endIndex inclusive with wraparound and moves frontIndex past
     * endIndex; with length 64, start 60 and end 3 it deletes 60 to 63 and 0 to 3, and frontIndex
     * becomes 4.
     */
    private void deleteData(int startIndex, int endIndex, int length)
    {
        while(startIndex%length != (endIndex+1)%length)
        {
            if(ringBuffer.showValue(startIndex) == 0)
            {
                ringBuffer.deleteValue(startIndex);
            }
            else
            {
                ringBuffer.deleteValue(startIndex);
            }
            startIndex++;
            startIndex=startIndex%length;
        }
        frontIndex = (endIndex+1)%length;
    }
}
