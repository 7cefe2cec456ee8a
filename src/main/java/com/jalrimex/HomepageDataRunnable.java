/*
 * Parses one framed message from the front of a RingBuffer and passes the decoded value to the
 * home page fragment and to fields on MainActivity. run reads a command byte one slot past the
 * front. It then walks forward slot by slot, wrapping with modulo length, through one byte, two
 * bytes or a date, and expects the byte 3 (ETX) at a fixed position. When the ETX is found, the
 * frame from the front through the ETX is removed by deleteData; when it is not, the buffer is
 * left as it was. A payload byte preceded by 0x10 is read from the slot after the 0x10.
 */
package com.jalrimex;

import com.welredor.MainActivity;
import com.helper.RingBuffer;
import com.sysanix.HomepageFragment;

public class HomepageDataRunnable implements Runnable {

    /**
     * Buffer passed in by the creator; run reads from its front and deletes the slots of each
     * frame it accepts.
     */
    private RingBuffer ringBuffer;
    /**
     * Slot of the frame's first byte, read from the buffer at the start of run; deleteData moves
     * it to the slot after the deleted ETX.
     */
    private int frontIndex;
    /**
     * Compared only with 0 in run: with 0 the fragment is fetched from mainActivity on each run.
     */
    private int testMode;
    /**
     * Receiver of decoded values; while it is null every update is skipped, but an accepted frame
     * is still deleted.
     */
    private HomepageFragment homepageFragment;
    private MainActivity mainActivity;

    /**
     * Stores the references only; the fragment is looked up later, in run.
     */
    HomepageDataRunnable(MainActivity mainActivity, RingBuffer ringBuffer, int testMode)
    {
        this.ringBuffer = ringBuffer;
        this.testMode = testMode;
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        // The fragment is fetched when testMode is 0 or MainActivity.AUSWERTUNG is true; otherwise
        // the field keeps its previous value, which is null on a new instance, so all updates are
        // skipped.
        if(testMode == 0)
        {
            homepageFragment = mainActivity.getHomepageFragment();
        }
        if(MainActivity.AUSWERTUNG)
        {
            homepageFragment = mainActivity.getHomepageFragment();
        }
        // Front and length are read once, and every later index is i % length, so a frame that
        // runs past the last slot continues at slot 0; for example, with length 64 and front 63
        // the command is read from slot 0.
        frontIndex = ringBuffer.getFront();
        int length = ringBuffer.getLength();
        int i = frontIndex;
        int endIndex;
        int value;

        // The command sits one slot after the front; run never examines the front slot itself.
        i++;
        endIndex = i % length;
        value = ringBuffer.showValue(endIndex);
        // command keeps this byte because value is overwritten as parsing goes on; since command
        // never changes, at most one of the three blocks below matches, so each run handles at
        // most one frame.
        int command = value;

        /***************Geraetename*******************************/
        if(command == 'Q')//Geraetename
        {
            // The name is a single data byte, read from the slot after the command.
            i++;
            endIndex = i % length;
            value = ringBuffer.showValue(endIndex);
            // 03 is an octal literal equal to 3. An ETX straight after the command means there is
            // no payload: nothing is parsed, and the frame is deleted.
            if(value != 03)//End of Text
            {
                // 0x10 marks an escaped byte: the next slot is taken as the data byte whatever its
                // value, so a name value of 3 or 0x10 can be carried without ending the frame.
                if(value == 0x10)//Data Link Escape
                {
                    i++;
                    endIndex = i % length;
                    // checkValue maps a negative read into 0..255, so a stored -1 becomes 255.
                    int LOW = checkValue(ringBuffer.showValue(endIndex));

                    i++;
                    endIndex = i % length;
                    value = ringBuffer.showValue(endIndex);
                    // The ETX must follow the single data byte directly; any other byte leaves the
                    // frame in the buffer and DEVICENAME_VALUE unchanged.
                    if(value == 3)
                    {
                        if(homepageFragment != null)
                        {
                            mainActivity.DEVICENAME_VALUE = LOW;
                            homepageFragment.updateName();
                        }
                        deleteData(frontIndex, endIndex, length);
                    }
                }
                else
                {
                    // Unescaped path: the byte already read after the command is the data byte,
                    // and the same ETX rule applies.
                    int LOW = checkValue(value);
                    i++;
                    endIndex = i%length;
                    value = ringBuffer.showValue(endIndex);
                    if(value == 3)
                    {
                        if(homepageFragment != null)
                        {
                            mainActivity.DEVICENAME_VALUE = LOW;
                            homepageFragment.updateName();
                        }
                        deleteData(frontIndex, endIndex, length);
                    }
                }
            }
            else
            {
                deleteData(frontIndex, endIndex, length);
            }
        }
        /********************************************************************************/

        /****************SNR, HWVers, SWVers, sonstige Werte*****************************/

        if(command == 'P' || command == 'N' || command == 'O' || command == '6' || command == '<' || command == 'H')//SNR, Hardwareversion, Softwareversion, Test Ergebniss, Anzahl Test gesamt, Faktor Z
        {
            i++;
            endIndex = i%length;
            value = ringBuffer.showValue(endIndex);
            // As with the name, an ETX straight after the command leaves the frame unparsed, and it
            // is deleted.
            if(value != 03)//End of Text
            {
                // Each of the two payload bytes, low then high, may be preceded by 0x10, giving
                // four paths; they differ only in which slots the bytes come from, and each
                // decodes and dispatches the same way.
                if(value == 0x10)//Data Link Escape
                {
                    i++;
                    endIndex = i % length;
                    int LOW = checkValue(ringBuffer.showValue(endIndex));

                    i++;
                    endIndex = i % length;
                    value = ringBuffer.showValue(endIndex);
                    // A 0x10 after the low byte escapes the high byte, which is then read from the
                    // following slot.
                    if(value == 0x10)
                    {
                        i++;
                        endIndex = i % length;
                        int HIGH = checkValue(ringBuffer.showValue(endIndex));

                        i++;
                        endIndex = i % length;
                        value = ringBuffer.showValue(endIndex);
                        // The frame is accepted only with the ETX straight after the high byte;
                        // for example, command, 0x34, 0x12, 3 takes four slots, while command,
                        // 0x10, 3, 0x12, 3 carries a low byte of 3 in five slots.
                        if(value == 3)
                        {
                            // Low byte first: LOW 0x34 (52) and HIGH 0x12 (18) give 52 + 18 * 256
                            // = 4660; with both bytes in 0..255 the result lies between 0 and
                            // 65535.
                            int g = LOW +  (HIGH*256);
                            if(homepageFragment != null)
                            {
                                // Serial number and software version are also stored on
                                // mainActivity, each followed by useOldProtocolVersion; hardware
                                // version, test result and total test count go only to the
                                // fragment.
                                if(command == 'P') {
                                    homepageFragment.updateSNR(g);
                                    mainActivity.SERIAL_NUMBER = g;
                                    mainActivity.useOldProtocolVersion();
                                }
                                if(command == 'N')
                                    homepageFragment.updateHWVers(g);
                                if(command == 'O') {
                                    homepageFragment.updateSWVers(g);
                                    mainActivity.SOFTWARE_VERSION = g;
                                    mainActivity.useOldProtocolVersion();
                                }
                                if (command == '6')
                                    homepageFragment.updateTestResult(g);
                                if(command== '<')
                                {
                                    homepageFragment.setAnzahlTestGesamt(g);
                                }
                                if(command=='H')
                                {
                                    homepageFragment.setFaktorLdkZ(g);
                                    // FACTOR_Z_INT is static and set whenever a fragment exists;
                                    // the FACTOR_Z flag is raised only when AUSWERTUNG is true.
                                    MainActivity.FACTOR_Z_INT = g;
                                    if(MainActivity.AUSWERTUNG)
                                    {
                                        MainActivity.FACTOR_Z = true;
                                    }
                                }
                            }
                            // Deletion happens whether or not a fragment was present, so an
                            // accepted frame is consumed either way.
                            deleteData(frontIndex, endIndex, length);
                        }

                    }
                    else
                    {
                        // The byte after LOW was not 0x10, so it is itself the high byte.
                        int HIGH = checkValue(value);
                        i++;
                        endIndex = i % length;
                        value = ringBuffer.showValue(endIndex);
                        if(value == 3)
                        {
                            int g = LOW +  (HIGH*256);


                                if(homepageFragment != null)
                                {
                                    if(command == 'P') {
                                        homepageFragment.updateSNR(g);
                                        mainActivity.SERIAL_NUMBER = g;
                                        mainActivity.useOldProtocolVersion();
                                    }
                                    if(command == 'N')
                                        homepageFragment.updateHWVers(g);
                                    if(command == 'O') {
                                        homepageFragment.updateSWVers(g);
                                        mainActivity.SOFTWARE_VERSION = g;
                                        mainActivity.useOldProtocolVersion();
                                    }
                                    if (command == '6')
                                        homepageFragment.updateTestResult(g);
                                    if(command== '<')
                                    {
                                        homepageFragment.setAnzahlTestGesamt(g);
                                    }
                                    if(command=='H')
                                    {
                                        homepageFragment.setFaktorLdkZ(g);
                                        MainActivity.FACTOR_Z_INT = g;
                                        if(MainActivity.AUSWERTUNG)
                                        {
                                            MainActivity.FACTOR_Z = true;
                                        }
                                    }
                                }
                            deleteData(frontIndex, endIndex, length);
                        }
                    }
                }
                else //normaler Durchlauf
                {
                    // Unescaped low byte: the byte read after the command is the data byte, while
                    // the high byte may still be escaped.
                    int LOW = checkValue(value);

                    i++;
                    endIndex = i % length;
                    value = ringBuffer.showValue(endIndex);
                    if(value == 0x10)
                    {
                        i++;
                        endIndex = i % length;
                        int HIGH = checkValue(ringBuffer.showValue(endIndex));

                        i++;
                        endIndex = i % length;
                        value = ringBuffer.showValue(endIndex);
                        if(value == 3)
                        {
                            int g = LOW +  (HIGH*256);
                            if(homepageFragment != null)
                            {
                                if(command == 'P') {
                                    homepageFragment.updateSNR(g);
                                    mainActivity.SERIAL_NUMBER = g;
                                    mainActivity.useOldProtocolVersion();
                                }
                                if(command == 'N')
                                    homepageFragment.updateHWVers(g);
                                if(command == 'O') {
                                    homepageFragment.updateSWVers(g);
                                    mainActivity.SOFTWARE_VERSION = g;
                                    mainActivity.useOldProtocolVersion();
                                }
                                if (command == '6')
                                    homepageFragment.updateTestResult(g);
                                if(command== '<')
                                {
                                    homepageFragment.setAnzahlTestGesamt(g);
                                }
                                if(command=='H')
                                {
                                    homepageFragment.setFaktorLdkZ(g);
                                    MainActivity.FACTOR_Z_INT = g;
                                    if(MainActivity.AUSWERTUNG)
                                    {
                                        MainActivity.FACTOR_Z = true;
                                    }
                                }
                            }
                            deleteData(frontIndex, endIndex, length);
                        }
                    }
                    else
                    {
                        // Neither byte escaped: command, LOW, HIGH, ETX in four consecutive slots.
                        int HIGH = checkValue(value);
                        i++;
                        endIndex = i % length;
                        value = ringBuffer.showValue(endIndex);
                        if(value == 3)
                        {
                            int g = LOW +  (HIGH*256);
                            if(homepageFragment != null)
                            {
                                if(command == 'P') {
                                    homepageFragment.updateSNR(g);
                                    mainActivity.SERIAL_NUMBER = g;
                                    mainActivity.useOldProtocolVersion();
                                }
                                if(command == 'N')
                                    homepageFragment.updateHWVers(g);
                                if(command == 'O') {
                                    homepageFragment.updateSWVers(g);
                                    mainActivity.SOFTWARE_VERSION = g;
                                    mainActivity.useOldProtocolVersion();
                                }
                                if (command == '6')
                                    homepageFragment.updateTestResult(g);
                                if(command== '<')
                                {
                                    homepageFragment.setAnzahlTestGesamt(g);
                                }
                                if(command=='H')
                                {
                                    homepageFragment.setFaktorLdkZ(g);
                                    MainActivity.FACTOR_Z_INT = g;
                                    if(MainActivity.AUSWERTUNG)
                                    {
                                        MainActivity.FACTOR_Z = true;
                                    }
                                }
                            }
                            deleteData(frontIndex, endIndex, length);
                        }
                    }
                }
            }
            else
            {
                deleteData(frontIndex, endIndex, length);
            }
            // Set after any of these six commands, including when the frame was left in the buffer
            // because no ETX stood in the expected slot.
            MainActivity.RECEIVE_HOMEPAGE_DATA = true;
        }
        /***********************************************************************************/

        /***********Pruefinspektion*****************/
        if(command == '>')
        {
            i++;
            endIndex = i%length;
            value = ringBuffer.showValue(endIndex);
            if(value != 03)
            {

                // The date is three bytes, day, month and year, each optionally preceded by 0x10,
                // which yields eight paths that differ only in the slots read.
                if(value == 0x10)//Data Link Escape
                {
                    i++;
                    endIndex = i % length;
                    // Only the day passes through checkValue; month and year are handed on exactly
                    // as read from the buffer.
                    int Day = checkValue(ringBuffer.showValue(endIndex));

                    i++;
                    endIndex = i % length;
                    value = ringBuffer.showValue(endIndex);
                    if (value == 0x10) {
                        i++;
                        endIndex = i % length;
                        int Month = ringBuffer.showValue(endIndex);

                        i++;
                        endIndex = i % length;
                        value = ringBuffer.showValue(endIndex);
                        if (value == 0x10) {
                            i++;
                            endIndex = i % length;
                            int Year = ringBuffer.showValue(endIndex);

                            // The three slots after the year are skipped unread, and the ETX must
                            // be in the fourth; with the year at slot 10, slot 14 (mod length) is
                            // checked, and slots 11 to 13 are deleted with the frame.
                            i = i + 4;
                            endIndex = i % length;
                            value = ringBuffer.showValue(endIndex);
                            if (value == 3) {
                                if(homepageFragment != null)
                                {
                                    // setLastInspection receives the three numbers as decoded,
                                    // with no range check on them here.
                                    homepageFragment.setLastInspection(Day, Month, Year);
                                }
                                deleteData(frontIndex, endIndex, length);
                            }
                        }
                        else
                        {
                            // The byte after the month was not 0x10, so it is the year itself.
                            int Year = value;
                            i = i + 4;
                            endIndex = i % length;
                            value = ringBuffer.showValue(endIndex);
                            if (value == 3) {
                                if(homepageFragment != null)
                                {
                                    homepageFragment.setLastInspection(Day, Month, Year);
                                }
                                deleteData(frontIndex, endIndex, length);
                            }
                        }
                    }
                    else
                    {
                        // No escape before the month: the byte just read is the month.
                        int Month = value;

                        i++;
                        endIndex = i % length;
                        value = ringBuffer.showValue(endIndex);
                        if (value == 0x10) {
                            i++;
                            endIndex = i % length;
                            int Year = ringBuffer.showValue(endIndex);

                            i = i + 4;
                            endIndex = i % length;
                            value = ringBuffer.showValue(endIndex);
                            if (value == 3) {
                                if(homepageFragment != null)
                                {
                                    homepageFragment.setLastInspection(Day, Month, Year);
                                }
                                deleteData(frontIndex, endIndex, length);
                            }
                        }
                        else
                        {
                            int Year = value;
                            i = i + 4;
                            endIndex = i % length;
                            value = ringBuffer.showValue(endIndex);
                            if (value == 3) {
                                if(homepageFragment != null)
                                {
                                    homepageFragment.setLastInspection(Day, Month, Year);
                                }
                                deleteData(frontIndex, endIndex, length);
                            }
                        }
                    }
                }
                else //normaler Durchlauf
                {
                    // Unescaped day: the byte read after the command is the day, and month and
                    // year may still be escaped.
                    int Day = checkValue(value);

                    i++;
                    endIndex = i%length;
                    value = ringBuffer.showValue(endIndex);
                    if (value == 0x10) {
                        i++;
                        endIndex = i%length;
                        int Month = ringBuffer.showValue(endIndex);

                        i++;
                        endIndex = i % length;
                        value = ringBuffer.showValue(endIndex);
                        if (value == 0x10) {
                            i++;
                            endIndex = i % length;
                            int Year = ringBuffer.showValue(endIndex);

                            i = i + 4;
                            endIndex = i % length;
                            value = ringBuffer.showValue(endIndex);
                            if (value == 3) {
                                if(homepageFragment != null)
                                {
                                    homepageFragment.setLastInspection(Day, Month, Year);
                                }
                                deleteData(frontIndex, endIndex, length);
                            }
                        }
                        else
                        {
                            int Year = value;
                            i = i + 4;
                            endIndex = i % length;
                            value = ringBuffer.showValue(endIndex);
                            if (value == 3) {
                                if(homepageFragment != null)
                                {
                                    homepageFragment.setLastInspection(Day, Month, Year);
                                }
                                deleteData(frontIndex, endIndex, length);
                            }
                        }
                    }
                    else
                    {
                        int Month = value;

                        i++;
                        endIndex = i % length;
                        value = ringBuffer.showValue(endIndex);
                        if (value == 0x10) {
                            i++;
                            endIndex = i % length;
                            int Year = ringBuffer.showValue(endIndex);

                            i = i + 4;
                            endIndex = i % length;
                            value = ringBuffer.showValue(endIndex);
                            if (value == 3) {
                                if(homepageFragment != null)
                                {
                                    homepageFragment.setLastInspection(Day, Month, Year);
                                }
                                deleteData(frontIndex, endIndex, length);
                            }
                        }
                        else
                        {
                            int Year = value;
                            i = i + 4;
                            endIndex = i%length;
                            value = ringBuffer.showValue(endIndex);
                            if(value == 3)
                            {
                                if(homepageFragment != null)
                                {
                                    homepageFragment.setLastInspection(Day, Month, Year);
                                }
                                deleteData(frontIndex, endIndex, length);
                            }
                        }
                    }
                }
            }
            else
            {
                deleteData(frontIndex, endIndex, length);
            }
            // As in the block above, the flag is set even when no ETX was found and nothing was
            // deleted.
            MainActivity.RECEIVE_HOMEPAGE_DATA = true;
        }

    }


    /**
     * Deletes every slot from startIndex through endIndex inclusive, wrapping past the last slot,
     * then sets frontIndex to the slot after endIndex; with length 64, start 62 and end 1 it
     * deletes 62, 63, 0 and 1 and sets frontIndex to 2. If endIndex is startIndex - 1 (mod
     * length), the loop ends at once.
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

    /**
     * Returns the low eight bits of a negative value, as for a signed Java byte: -1 gives 255 and
     * -128 gives 128; zero and positive values pass unchanged, so 127 stays 127.
     */
    private int checkValue(int value)
    {
        if(value < 0)
        {
            value = value & 0xFF;
        }
        return value;
    }
}
