/*
 * Decodes result frames from a shared ring buffer and collects the numbers in an int array for the
 * auto, manual or leak test fragment. run reads the command value just after the buffer's front
 * and tests it against a fixed sequence of codes: finish, duration, pressure, leak, status, then
 * limit codes that depend on MainActivity.oldProtocol. For each code it decodes one or two data
 * values that must be closed by a 3, stores the result in a fixed slot, and calls deleteData,
 * which removes the frame and advances frontIndex. Every check rereads frontIndex, so frames that
 * arrive in exactly that command order can all be consumed in one call. checkValue maps negative
 * buffer values into 0 to 255, and two-value results are combined low part first as 256 * high +
 * low. The array reaches the auto or manual fragment only through the final limit frames, and the
 * leak fragment only gets a stop-button call on a finish frame.
 */
package com.jalrimex;

import com.welredor.MainActivity;
import com.helper.RingBuffer;
import com.sysanix.AutoModeFragment;
import com.sysanix.LeakModeFragment;
import com.sysanix.ManuModeFragment;

/**
 * One instance is bound to one buffer, one mode and one result array. run never resets auswertung,
 * so values decoded by earlier calls on the same instance stay in their slots until a later frame
 * overwrites them.
 */
public class ResultDataRunnable implements Runnable {

    /**
     * Supplies the three mode fragments and the oldProtocol flag. The flag is read in the
     * constructor to size auswertung and again in run to pick the limit codes, so run assumes it
     * has not changed since construction: with only nine slots, the writes to slots 9 and 10 would
     * throw ArrayIndexOutOfBoundsException.
     */
    private MainActivity mainActivity;
    /**
     * Assigned in run only when testMode is 1, and used only inside testMode == 1 checks, so its
     * setAuswertung calls happen only in that mode.
     */
    private AutoModeFragment autoModeFragment;
    /**
     * Assigned only when testMode is 3. Its one use is setStopButton after a finish frame, which
     * is also guarded by testMode == 3.
     */
    private LeakModeFragment leakModeFragment;
    /**
     * Assigned only when testMode is 2. It receives the result array from the final limit frames,
     * under the same testMode check.
     */
    private ManuModeFragment manuModeFragment;
    /**
     * Index of the frame opener being examined. run loads it from the buffer's front, and
     * deleteData moves it one past the last deleted index, so each later command check reads the
     * next frame instead of the one just consumed.
     */
    private int frontIndex;
    /**
     * Shared store of incoming values. This class reads it with showValue and clears it with
     * deleteValue by index, and takes every index modulo getLength.
     */
    private RingBuffer ringBuffer;
    /**
     * Result slots: 0 is duration, 1 pressure, 2 leak and 3 status. From slot 4 on come the limit
     * values, 4 to 8 in the old protocol and 4 to 10 in the new. setAuswertung is given this same
     * array object each time.
     */
    private int[] auswertung;
    /**
     * Controls which fragment is fetched and which slots are written. Modes 1 and 2 store every
     * result and mode 3 stores only the duration. With any other value nothing is stored and no
     * fragment is touched, but matching frames are still deleted.
     */
    private int testMode;


    /**
     * Keeps references to the activity and the buffer, so run sees the buffer contents as they are
     * when it executes, not as they were at construction.
     */
    ResultDataRunnable(MainActivity mainActivity, RingBuffer ringBuffer, int testMode) {
        this.ringBuffer = ringBuffer;
        this.testMode = testMode;
        this.mainActivity = mainActivity;
        // The old protocol sends five limit frames (slots 4 to 8) and the new one seven (slots 4
        // to 10). That is why the array holds 9 or 11 slots, and indices above 8 exist only in the
        // new layout.
        if (mainActivity.oldProtocol) {
            auswertung = new int[9];

        } else {
            auswertung = new int[11];
        }

    }

    /**
     * Handles complete frames at the front in the fixed order finish, finish, duration, pressure,
     * leak, status, limits. A frame whose code comes earlier in that order than a frame already
     * handled waits, so a pressure frame after a status frame is not consumed in this call. A
     * frame whose closing 3 is not at the expected position is neither stored nor deleted.
     */
    @Override
    public void run() {

        //Je nach dem, welcher mode (auto, manu oder leck) gestartet ist, wird entsprechendes Fragment erwuescht
        if(testMode == 1) {
            // Only the fragment for the current mode is fetched and the other two fields keep
            // their previous contents. For that reason every later fragment call sits inside the
            // matching testMode check.
            autoModeFragment = mainActivity.getAutoModeFragment();
        } else if(testMode == 2){
            manuModeFragment = mainActivity.getManuModeFragment();
        } else if(testMode == 3){
            leakModeFragment = mainActivity.getLeakModeFragment();
        }

        int res;
        // The value at the front itself is never compared. Every command is expected at front + 1,
        // and the front slot is removed only together with its frame, because deletion starts at
        // the front.
        frontIndex = ringBuffer.getFront();
        //deleteData always starts at the front read here, even after frontIndex has moved on
        int oldFrontIndex = frontIndex;
        // The modulus for every index, so reads and deletions wrap. With length 64 and front 63,
        // the command is read at index 0 and its first data value at index 1.
        int length = ringBuffer.getLength();
        // Command 67 followed directly by 3 ends a test. It carries no value, so the frame is only
        // deleted and no slot is written.
        int finishTest = 67; //Test beendet

        //Test auf 0x43
        res = (frontIndex + 1) % length;
        // Checked before any value frame, so a finish frame at the front is removed and frontIndex
        // advanced before the duration check reads its command position.
        if (ringBuffer.showValue(res) == finishTest) {
            //Test auf 0x03
            int endIndex = (res + 1) % length;
            if (ringBuffer.showValue(endIndex) == 3) {
                // Clears from the original front through the closing 3. For example, front 10 with
                // the command at 11 and the 3 at 12 clears 10, 11 and 12 and leaves frontIndex at
                // 13.
                deleteData(oldFrontIndex, endIndex, length);
                //Stop Button enable
                if (testMode == 3) {
                    // Only leak mode reacts to the finish frame. In auto and manual mode the frame
                    // is simply removed.
                    leakModeFragment.setStopButton();
                }

            }
        }

        //Test auf 0x43
        res = (frontIndex + 1) % length;
        // This check can only match after the first one did: with frontIndex unchanged it would
        // read the same command position that just failed. It therefore catches a second finish
        // frame that directly follows the first.
        if(ringBuffer.showValue(res) == finishTest){
            int endIndex = (res +1) % length;
            if (ringBuffer.showValue(endIndex) == 3){
                // Because both finish frames were matched, this deletion covers the first frame
                // again as well as the second, and frontIndex ends one past the second 3.
                deleteData(oldFrontIndex, endIndex, length);
                //Stop Button enable
                if (testMode == 3){
                    leakModeFragment.setStopButton();
                }
            }
        }





        //Testdauer
        //Test auf 0x4d
        res = (frontIndex + 1) % length;
        // Duration command 77. Its value fills slot 0 and takes one of four layouts, depending on
        // where 16 values appear among the data.
        int testDuration = 77;
        if (ringBuffer.showValue(res) == testDuration) {
            //Test Stop
            int startIndex = (res + 1) % length;
            // A command followed directly by 3 carries no value; nothing is stored, and the frame is
            // deleted.
            if (ringBuffer.showValue(startIndex) == 3) {
                deleteData(oldFrontIndex, startIndex, length);
            } else {
                //test auf 0x10
                if (ringBuffer.showValue(startIndex) == 16) {
                    // A 16 in the first data position is not data. The value after it is read as
                    // the low part without being compared with 3, so a low part of 3 or 16 can
                    // pass without ending the frame.
                    int value1Index = (startIndex + 1) % length;
                    int value1 = ringBuffer.showValue(value1Index);
                    // A second 16 right after the low part means the high part sits two places
                    // after the low part, and the stop 3 must follow that.
                    if (ringBuffer.showValue((value1Index + 1) % length) == 0x10) {
                        int messModul = (value1Index + 2) % length;
                        int stopSignal = (messModul + 1) % length;
                        if (ringBuffer.showValue(stopSignal) == 3) {
                            // Example: 77, 16, 3, 16, 1, 3 reads low 3 and high 1, so messRes is
                            // 256 * 1 + 3 = 259.
                            int messRes = 256 * ringBuffer.showValue(messModul) + checkValue(value1);

                            //ergebniss fuer Testdauer
                            if (testMode == 1) {
                                // The duration is the one result stored in all three modes; leak mode
                                // (3) stores nothing else. The three separate checks mean any
                                // other testMode value stores nothing, but the frame is still
                                // deleted.
                                auswertung[0] = messRes;
                            }
                            if (testMode == 2) {
                                auswertung[0] = messRes;
                            }
                            if (testMode == 3) {
                                auswertung[0] = messRes;
                            }
                            // Clears from the original front through the stop 3 and moves
                            // frontIndex past it. The pressure check then reads the frame that
                            // follows.
                            deleteData(oldFrontIndex, stopSignal, length);

                        }
                    } else {
                        // No second 16: the high part is the value right after the low part, at
                        // startIndex + 2, and the 3 must come next.
                        int value2Index = (startIndex + 2) % length;
                        int value2 = ringBuffer.showValue(value2Index);
                        int stopSignal = (value2Index + 1) % length;
                        if (ringBuffer.showValue(stopSignal) == 3) {
                            // Example: 77, 16, 3, 2, 3 reads low 3 and high 2, giving 256 * 2 + 3
                            // = 515.
                            int messRes = 256 * value2 + checkValue(value1);
                            if (testMode == 1) {
                                auswertung[0] = messRes;
                            }
                            if (testMode == 2) {
                                auswertung[0] = messRes;
                            }
                            if (testMode == 3) {
                                auswertung[0] = messRes;
                            }
                            deleteData(oldFrontIndex, stopSignal, length);
                        }

                    }
                } else {
                    // Unescaped path: the first data value is itself the low part, masked by
                    // checkValue, so a buffer value of -56 becomes 200.
                    int value1 = checkValue(ringBuffer.showValue(startIndex));
                    int value2Index = (startIndex + 1) % length;
                    int value2 = ringBuffer.showValue(value2Index);
                    //pruefung auf 0x10 in value2
                    if (value2 == 16) {
                        //pruefung fuer drittes value
                        int value3Index = (value2Index + 1) % length;
                        // The 16 at value2Index is skipped and the value after it becomes the high
                        // part. This lets a high part of 3 or 16 be sent without being taken for a
                        // stop or another escape.
                        int res3 = ringBuffer.showValue(value3Index);
                        int stopSignal = (value3Index + 1) % length;
                        if (ringBuffer.showValue(stopSignal) == 3) {
                            // Example: 77, 44, 16, 3, 3 reads low 44 and high 3, giving 256 * 3 +
                            // 44 = 812.
                            int messRes = 256 * res3 + value1;

                            //ergbeniss fuer Testdauer
                            if (testMode == 1) {
                                auswertung[0] = messRes;
                            }
                            if (testMode == 2) {
                                auswertung[0] = messRes;
                            }
                            if (testMode == 3) {
                                auswertung[0] = messRes;
                            }
                            deleteData(oldFrontIndex, stopSignal, length);
                        }

                        //pruefung auf stopSignal
                    } else {
                        // Shortest duration layout: low part, high part, stop. The frame is
                        // deleted only when the 3 sits exactly here.
                        int testStopSignal = (value2Index + 1) % length;
                        if (ringBuffer.showValue(testStopSignal) == 3) {
                            // Example: 77, 44, 1, 3 reads low 44 and high 1, giving 1 * 256 + 44 =
                            // 300.
                            int messRes = value2 * 256 + value1;

                            //ergebnis fuer Testdauer
                            if (testMode == 1) {
                                auswertung[0] = messRes;
                            }
                            if (testMode == 2) {
                                auswertung[0] = messRes;
                            }
                            if (testMode == 3) {
                                auswertung[0] = messRes;
                            }
                            // Without a 3 at this position nothing is deleted and frontIndex stays
                            // put. No later check in this run can match either, since each reads
                            // the same command position, which holds 77.
                            deleteData(oldFrontIndex, testStopSignal, length);
                        }
                    }
                }

            }
        }

        //Test auf 0x4a
        res = (frontIndex + 1) % length;
        int pressure = 74;
        // Pressure, slot 1. Same layout as the duration frame, but stored only in modes 1 and
        // 2. A leak-mode run still deletes the frame without keeping the value.
        if (ringBuffer.showValue(res) == pressure) {
            //Test auf Stopbit
            int startIndex = (res + 1) % length;
            // A bare 3 right after the pressure command marks an empty frame. It is deleted and
            // slot 1 keeps its old value.
            if (ringBuffer.showValue(startIndex) == 3) {
                deleteData(oldFrontIndex, startIndex, length);
            } else {
                if (ringBuffer.showValue(startIndex) == 16) {
                    int messIndex = (startIndex + 1) % length;
                    // Escaped low part: after the 16, the low part is read and masked with
                    // checkValue.
                    int messRes = checkValue(ringBuffer.showValue(messIndex));
                    int zeroIndex = (messIndex + 1) % length;
                    // A 16 after the low part escapes the high part too. Otherwise the value at
                    // zeroIndex is itself the high part.
                    if (ringBuffer.showValue(zeroIndex) == 16) {
                        int messIntIndex = (zeroIndex + 1) % length;
                        int messInt = checkValue(ringBuffer.showValue(messIntIndex));
                        int stopIndex = (messIntIndex + 1) % length;
                        if (ringBuffer.showValue(stopIndex) == 3) {
                            // Example: 74, 16, 3, 16, 16, 3 reads low 3 and high 16, giving 256 *
                            // 16 + 3 = 4099.
                            int auswertungTemp = 256 * messInt + messRes;

                            //ergebniss Pruefdruck
                            if (testMode == 1) {
                                auswertung[1] = auswertungTemp;
                            }
                            if (testMode == 2) {
                                auswertung[1] = auswertungTemp;
                            }
                            deleteData(oldFrontIndex, stopIndex, length);
                        }

                    } else {
                        // Only the low part was escaped. The high part follows directly and the
                        // stop must come right after it.
                        int messInt = checkValue(ringBuffer.showValue(zeroIndex));
                        int stopIndex = (zeroIndex + 1) % length;
                        if (ringBuffer.showValue(stopIndex) == 3) {
                            // Example: 74, 16, 3, 2, 3 reads low 3 and high 2, giving 256 * 2 + 3
                            // = 515.
                            int auswertungTemp = 256 * messInt + messRes;

                            //ergebniss fuer Pruefdruck
                            if (testMode == 1) {
                                auswertung[1] = auswertungTemp;
                            }
                            if (testMode == 2) {
                                auswertung[1] = auswertungTemp;
                            }
                            deleteData(oldFrontIndex, stopIndex, length);
                        }

                    }
                } else {
                    // Unescaped low part, read straight from the first data position and masked.
                    int messRes = checkValue(ringBuffer.showValue(startIndex));
                    int messIntIndex = (startIndex + 1) % length;
                    int messInt = ringBuffer.showValue(messIntIndex);
                    // messInt is compared with 16 before checkValue is applied. A 16 here means
                    // the real high part is one position further on.
                    if (messInt == 16) {
                        int messIntIndex2 = (messIntIndex + 1) % length;
                        int messInt2 = checkValue(ringBuffer.showValue(messIntIndex2));
                        int stopIndex = (messIntIndex2 + 1) % length;
                        if (ringBuffer.showValue(stopIndex) == 3) {
                            // Example: 74, 32, 16, 3, 3 reads low 32 and high 3, giving 256 * 3 +
                            // 32 = 800.
                            int auswertungTemp = 256 * messInt2 + messRes;

                            //ergebniss Pruefdruck
                            if (testMode == 1) {
                                auswertung[1] = auswertungTemp;
                            }
                            if (testMode == 2) {
                                auswertung[1] = auswertungTemp;
                            }
                            deleteData(oldFrontIndex, stopIndex, length);
                        }

                    } else {
                        // No escapes at all: command, low part, high part and stop, four values in
                        // total after the front.
                        int messInt2 = checkValue(messInt);
                        int stopIndex = (messIntIndex + 1) % length;
                        if (ringBuffer.showValue(stopIndex) == 3) {
                            // Example: 74, 88, 2, 3 gives 256 * 2 + 88 = 600. A high part of -1
                            // would first be masked to 255, giving 65280 + 88 = 65368.
                            int auswertungTemp = 256 * messInt2 + messRes;

                            //ergeniss Pruefdruck
                            if (testMode == 1) {
                                auswertung[1] = auswertungTemp;
                            }
                            if (testMode == 2) {
                                auswertung[1] = auswertungTemp;
                            }
                            // In leak mode slot 1 stays untouched here, but the frame is still
                            // removed so the leak check reads the next one.
                            deleteData(oldFrontIndex, stopIndex, length);
                        }

                    }
                }


            }
        }
        //Leckvolumen
        res = (frontIndex + 1) % length;
        int leakage = 73;
        // Leak, slot 2. Same four-way layout and mode rules as the pressure frame.
        if (ringBuffer.showValue(res) == leakage) {
            // Position of the first data value. A 3 here ends an empty leak frame, which is
            // deleted without writing slot 2.
            int startIndex = (res + 1) % length;
            if (ringBuffer.showValue(startIndex) == 3) {
                deleteData(oldFrontIndex, startIndex, length);
            } else {
                if (ringBuffer.showValue(startIndex) == 16) {
                    int messResIndex = (startIndex + 1) % length;
                    // The value after the escape 16 is the low part, and it is masked before use.
                    int messRes = checkValue(ringBuffer.showValue(messResIndex));
                    int zeroIndex = (messResIndex + 1) % length;
                    // Decides where the high part is: one further on after another 16, or at this
                    // position if no escape follows.
                    if (ringBuffer.showValue(zeroIndex) == 16) {
                        int messIntIndex = (zeroIndex + 1) % length;
                        int messInt = checkValue(ringBuffer.showValue(messIntIndex));
                        int stopIndex = (messIntIndex + 1) % length;
                        if (ringBuffer.showValue(stopIndex) == 3) {
                            // Example: 73, 16, 5, 16, 3, 3 reads low 5 and high 3, giving 256 * 3
                            // + 5 = 773.
                            int auswertungTemp = 256 * messInt + messRes;

                            //Ergebnis fuer Leckvolumen
                            if (testMode == 1) {
                                auswertung[2] = auswertungTemp;
                            }
                            if (testMode == 2) {
                                auswertung[2] = auswertungTemp;
                            }
                            // Slot 2 is written only in modes 1 and 2, so in leak mode it keeps
                            // its earlier value even though this frame is consumed.
                            deleteData(oldFrontIndex, stopIndex, length);
                        }

                    } else {
                        int messInt = checkValue(ringBuffer.showValue(zeroIndex));
                        int stopIndex = (zeroIndex + 1) % length;
                        if (ringBuffer.showValue(stopIndex) == 3) {
                            // Example: 73, 16, 5, 0, 3 reads low 5 and high 0, giving 5.
                            int auswertungTemp = 256 * messInt + messRes;

                            //ergebnis fuer Leckvolumen
                            if (testMode == 1) {
                                auswertung[2] = auswertungTemp;
                            }
                            if (testMode == 2) {
                                auswertung[2] = auswertungTemp;
                            }
                            deleteData(oldFrontIndex, stopIndex, length);
                        }

                    }
                } else {
                    // Unescaped low part of the leak value, masked by checkValue.
                    int messRes = checkValue(ringBuffer.showValue(startIndex));
                    int messIntIndex = (startIndex + 1) % length;
                    int messInt = ringBuffer.showValue(messIntIndex);
                    if (messInt == 16) {
                        int messInt2Index = (messIntIndex + 1) % length;
                        int messInt2 = checkValue(ringBuffer.showValue(messInt2Index));
                        int stopIndex = (messInt2Index + 1) % length;
                        if (ringBuffer.showValue(stopIndex) == 3) {
                            // Example: 73, 10, 16, 1, 3 reads low 10 and escaped high 1, giving
                            // 256 + 10 = 266.
                            int auswertungTemp = 256 * messInt2 + messRes;

                            //ergebnis fuer Leckvolumen
                            if (testMode == 1) {
                                auswertung[2] = auswertungTemp;
                            }
                            if (testMode == 2) {
                                auswertung[2] = auswertungTemp;
                            }
                            deleteData(oldFrontIndex, stopIndex, length);
                        }

                    } else {
                        int messInt2 = checkValue(messInt);
                        int stopIndex = (messIntIndex + 1) % length;
                        if (ringBuffer.showValue(stopIndex) == 3) {
                            // Example: 73, 10, 0, 3 reads low 10 and high 0, giving 10.
                            int auswertungTemp = 256 * messInt2 + messRes;

                            //ergebnis fuer Leckvolumen
                            if (testMode == 1) {
                                auswertung[2] = auswertungTemp;
                            }
                            if (testMode == 2) {
                                auswertung[2] = auswertungTemp;
                            }
                            deleteData(oldFrontIndex, stopIndex, length);
                        }

                    }
                }

            }
        }


        // Recomputed from frontIndex, which any consumed duration, pressure or leak frame has
        // already moved forward.
        res = (frontIndex + 1) % length;
        int status = 68;
        // Status command 68 carries a single value with no high part. It fills slot 3 in modes 1
        // and 2 only.
        if (ringBuffer.showValue(res) == status) {
            int startIndex = (res + 1) % length;
            // A bare 3 here is taken as the end of an empty frame. A status of 3 therefore
            // survives only when sent escaped as 16, 3.
            if (ringBuffer.showValue(startIndex) == 3) {
                deleteData(oldFrontIndex, startIndex, length);
            } else {
                if (ringBuffer.showValue(startIndex) == 16) {
                    int value1Index = (startIndex + 1) % length;
                    // Escaped value: 68, 16, 3, 3 stores 3, because the value after the 16 is read
                    // without being compared with 3.
                    int value1 = checkValue(ringBuffer.showValue(value1Index));
                    int stopIndex = (value1Index + 1) % length;
                    // The stop must follow the single escaped value immediately. A frame with a
                    // second data value does not match and stays in the buffer.
                    if (ringBuffer.showValue(stopIndex) == 3) {
                        if (testMode == 1) {
                            auswertung[3] = value1;
                        }
                        if (testMode == 2) {
                            auswertung[3] = value1;
                        }
                        deleteData(oldFrontIndex, stopIndex, length);
                    }

                } else {
                    // Unescaped value: 68, 5, 3 stores 5, and a negative value is masked first, so
                    // -2 becomes 254.
                    int value1 = checkValue(ringBuffer.showValue(startIndex));
                    int stopIndex = (startIndex + 1) % length;
                    if (ringBuffer.showValue(stopIndex) == 3) {
                        if (testMode == 1) {
                            auswertung[3] = value1;
                        }
                        if (testMode == 2) {
                            auswertung[3] = value1;
                        }
                        // Leaves frontIndex one past this stop, which is where the limit checks
                        // read next.
                        deleteData(oldFrontIndex, stopIndex, length);
                    }

                }
            }
        }

        //Grenzwert A
        res = (frontIndex + 1) % length;
        // Old-protocol limit codes 82 to 86 fill slots 4 to 8, and the new protocol's codes 94 to
        // 100 fill slots 4 to 10. Only one of the two groups is checked per run.
        int limitClassA = 82;
        // Chosen from the activity flag at run time, while the array size was fixed by the same
        // flag in the constructor.
        if (mainActivity.oldProtocol) {
            // Limit A goes to slot 4. It uses the same four layouts as pressure, and here every
            // data value, including a high part read without an escape, is masked by checkValue.
            if (ringBuffer.showValue(res) == limitClassA) {
                int startIndex = (res + 1) % length;
                // An empty A frame, command then 3, is only deleted.
                if (ringBuffer.showValue(startIndex) == 3) {
                    deleteData(oldFrontIndex, startIndex, length);
                } else {
                    if (ringBuffer.showValue(startIndex) == 16) {
                        int value1Index = (startIndex + 1) % length;
                        int value1 = checkValue(ringBuffer.showValue(value1Index));
                        int zeroIndex = (value1Index + 1) % length;
                        if (ringBuffer.showValue(zeroIndex) == 16) {
                            int value2Index = (zeroIndex + 1) % length;
                            int value2 = checkValue(ringBuffer.showValue(value2Index));
                            int stopIndex = (value2Index + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                // Example: 82, 16, 16, 16, 3, 3 reads escaped low 16 and escaped
                                // high 3, giving 256 * 3 + 16 = 784.
                                int auswertungTemp = 256 * value2 + value1;

                                //ergeniss fuer Grenzwert A
                                if (testMode == 1) {
                                    auswertung[4] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[4] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        } else {
                            // Only the low part escaped: 82, 16, 3, 1, 3 gives 256 * 1 + 3 = 259.
                            int value2 = checkValue(ringBuffer.showValue(zeroIndex));
                            int stopIndex = (zeroIndex + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                int auswertungTemp = 256 * value2 + value1;

                                //ergebnis fuer Grenzwert A
                                if (testMode == 1) {
                                    auswertung[4] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[4] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        }
                    } else {
                        // Unescaped low part. value2 is compared with 16 before masking, so a raw
                        // 16 in this position is always treated as an escape.
                        int value1 = checkValue(ringBuffer.showValue(startIndex));
                        int zeroIndex = (startIndex + 1) % length;
                        int value2 = ringBuffer.showValue(zeroIndex);
                        if (value2 == 16) {
                            int value2Index = (zeroIndex + 1) % length;
                            int value3 = checkValue(ringBuffer.showValue(value2Index));
                            int stopIndex = (value2Index + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                // Example: 82, 100, 16, 3, 3 reads low 100 and high 3, giving 868.
                                int auswertungTemp = 256 * value3 + value1;

                                //ergbenis fuer Grenzwert A
                                if (testMode == 1) {
                                    auswertung[4] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[4] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        } else {
                            // Despite its name, value2Index is the stop position in this layout:
                            // low, high, then 3.
                            int value2Index = (zeroIndex + 1) % length;
                            if (ringBuffer.showValue(value2Index) == 3) {
                                // Example: 82, 100, 1, 3 gives 256 * 1 + 100 = 356.
                                int auswertungTemp = 256 * checkValue(value2) + value1;

                                //ergeniss fuer Grenzwert A
                                if (testMode == 1) {
                                    auswertung[4] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[4] = auswertungTemp;
                                }
                                // After this, frontIndex points past the A frame, so the B check
                                // reads the following frame.
                                deleteData(oldFrontIndex, value2Index, length);
                            }

                        }
                    }

                }
            }

            //Grenzwert B
            res = (frontIndex + 1) % length;
            // Limit B, code 83, fills slot 5 with the same layouts and masking as A.
            int limitClassB = 83;
            if (ringBuffer.showValue(res) == limitClassB) {
                int startIndex = (res + 1) % length;
                // A bare 3 after the B command ends an empty frame that is only deleted.
                if (ringBuffer.showValue(startIndex) == 3) {
                    deleteData(oldFrontIndex, startIndex, length);
                } else {
                    if (ringBuffer.showValue(startIndex) == 16) {
                        int value1Index = (startIndex + 1) % length;
                        int value1 = checkValue(ringBuffer.showValue(value1Index));
                        int zeroIndex = (value1Index + 1) % length;
                        if (ringBuffer.showValue(zeroIndex) == 16) {
                            int value2Index = (zeroIndex + 1) % length;
                            int value2 = checkValue(ringBuffer.showValue(value2Index));
                            int stopIndex = (value2Index + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                // Example: 83, 16, 7, 16, 3, 3 reads low 7 and high 3, giving 775.
                                int auswertungTemp = 256 * value2 + value1;

                                //ergebnis fuer Grenzwert B
                                if (testMode == 1) {
                                    auswertung[5] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[5] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        } else {
                            int value2 = checkValue(ringBuffer.showValue(zeroIndex));
                            int stopIndex = (zeroIndex + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                // Example: 83, 16, 7, 2, 3 gives 256 * 2 + 7 = 519.
                                int auswertungTemp = 256 * value2 + value1;

                                //ergebnis fuer Grenzwert B
                                if (testMode == 1) {
                                    auswertung[5] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[5] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        }
                    } else {
                        int value1 = checkValue(ringBuffer.showValue(startIndex));
                        int zeroIndex = (startIndex + 1) % length;
                        int value2 = ringBuffer.showValue(zeroIndex);
                        if (value2 == 16) {
                            int value2Index = (zeroIndex + 1) % length;
                            int value3 = checkValue(ringBuffer.showValue(value2Index));
                            int stopIndex = (value2Index + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                // Example: 83, 7, 16, 16, 3 reads low 7 and escaped high 16,
                                // giving 4103.
                                int auswertungTemp = 256 * value3 + value1;

                                //ergebnis fuer Grenzwert B
                                if (testMode == 1) {
                                    auswertung[5] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[5] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        } else {
                            int value2Index = (zeroIndex + 1) % length;
                            if (ringBuffer.showValue(value2Index) == 3) {
                                // Example: 83, 7, 2, 3 gives 519, the same result as the
                                // escaped-low layout.
                                int auswertungTemp = 256 * checkValue(value2) + value1;

                                //ergbenis fuer Grenzwert B
                                if (testMode == 1) {
                                    auswertung[5] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[5] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, value2Index, length);
                            }

                        }
                    }

                }
            }

            //Grenzwert C
            res = (frontIndex + 1) % length;
            // Limit C, code 84, fills slot 6 and is decoded like A and B.
            int limitClassC = 84;
            if (ringBuffer.showValue(res) == limitClassC) {
                int startIndex = (res + 1) % length;
                if (ringBuffer.showValue(startIndex) == 3) {
                    deleteData(oldFrontIndex, startIndex, length);
                } else {
                    if (ringBuffer.showValue(startIndex) == 16) {
                        int value1Index = (startIndex + 1) % length;
                        int value1 = checkValue(ringBuffer.showValue(value1Index));
                        int zeroIndex = (value1Index + 1) % length;
                        if (ringBuffer.showValue(zeroIndex) == 16) {
                            int value2Index = (zeroIndex + 1) % length;
                            int value2 = checkValue(ringBuffer.showValue(value2Index));
                            int stopIndex = (value2Index + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                // Both parts escaped: the stop sits four positions after the first
                                // 16.
                                int auswertungTemp = 256 * value2 + value1;

                                //ergebniss Grenzwert C
                                if (testMode == 1) {
                                    auswertung[6] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[6] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        } else {
                            int value2 = checkValue(ringBuffer.showValue(zeroIndex));
                            int stopIndex = (zeroIndex + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                // Example: 84, 16, 3, 0, 3 gives 3. A high part of 0 leaves just
                                // the low part.
                                int auswertungTemp = 256 * value2 + value1;

                                //ergebniss Grenzwert C
                                if (testMode == 1) {
                                    auswertung[6] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[6] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        }
                    } else {
                        int value1 = checkValue(ringBuffer.showValue(startIndex));
                        int zeroIndex = (startIndex + 1) % length;
                        int value2 = ringBuffer.showValue(zeroIndex);
                        if (value2 == 16) {
                            int value2Index = (zeroIndex + 1) % length;
                            int value3 = checkValue(ringBuffer.showValue(value2Index));
                            int stopIndex = (value2Index + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                // A negative low part is masked first, so 84, -1, 16, 1, 3 gives
                                // 256 + 255 = 511.
                                int auswertungTemp = 256 * value3 + value1;

                                //ergebniss Grenzwert C
                                if (testMode == 1) {
                                    auswertung[6] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[6] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        } else {
                            int value2Index = (zeroIndex + 1) % length;
                            if (ringBuffer.showValue(value2Index) == 3) {
                                // Example: 84, 1, 1, 3 gives 257.
                                int auswertungTemp = 256 * checkValue(value2) + value1;

                                //ergebniss Grenzwert C

                                if (testMode == 1) {
                                    auswertung[6] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[6] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, value2Index, length);
                            }

                        }
                    }

                }
            }

            //Grenzwert D
            res = (frontIndex + 1) % length;
            // Limit D, code 85, fills slot 7. In the old protocol it is the last slot written
            // before the Z frame publishes the array.
            int limitClassD = 85;
            if (ringBuffer.showValue(res) == limitClassD) {
                int startIndex = (res + 1) % length;
                if (ringBuffer.showValue(startIndex) == 3) {
                    deleteData(oldFrontIndex, startIndex, length);
                } else {
                    if (ringBuffer.showValue(startIndex) == 16) {
                        int value1Index = (startIndex + 1) % length;
                        int value1 = checkValue(ringBuffer.showValue(value1Index));
                        int zeroIndex = (value1Index + 1) % length;
                        if (ringBuffer.showValue(zeroIndex) == 16) {
                            int value2Index = (zeroIndex + 1) % length;
                            int value2 = checkValue(ringBuffer.showValue(value2Index));
                            int stopIndex = (value2Index + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                // Example: 85, 16, 3, 16, 3, 3 reads low 3 and high 3, giving 771.
                                int auswertungTemp = 256 * value2 + value1;

                                //ergebnmiss fuer Grenzwert D
                                if (testMode == 1) {
                                    auswertung[7] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[7] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        } else {
                            int value2 = checkValue(ringBuffer.showValue(zeroIndex));
                            int stopIndex = (zeroIndex + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                // Example: 85, 16, 16, 1, 3 reads escaped low 16 and high 1,
                                // giving 272.
                                int auswertungTemp = 256 * value2 + value1;

                                //ergebnis fuer Grenzwert D
                                if (testMode == 1) {
                                    auswertung[7] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[7] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        }
                    } else {
                        int value1 = checkValue(ringBuffer.showValue(startIndex));
                        int zeroIndex = (startIndex + 1) % length;
                        int value2 = ringBuffer.showValue(zeroIndex);
                        if (value2 == 16) {
                            int value2Index = (zeroIndex + 1) % length;
                            int value3 = checkValue(ringBuffer.showValue(value2Index));
                            int stopIndex = (value2Index + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                // Example: 85, 0, 16, 3, 3 gives 768.
                                int auswertungTemp = 256 * value3 + value1;

                                //ergebnis fuer Grenzwert D
                                if (testMode == 1) {
                                    auswertung[7] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[7] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        } else {
                            int value2Index = (zeroIndex + 1) % length;
                            if (ringBuffer.showValue(value2Index) == 3) {
                                // Example: 85, 0, 4, 3 gives 1024.
                                int auswertungTemp = 256 * checkValue(value2) + value1;

                                //ergebnis fuer Grenzwert D
                                if (testMode == 1) {
                                    auswertung[7] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[7] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, value2Index, length);
                            }

                        }
                    }

                }
            }

            //Grenzwert Z
            res = (frontIndex + 1) % length;
            // Limit Z, code 86, closes the old-protocol sequence. After slot 8 is written, the
            // whole array goes to the active fragment.
            int limitClassZ = 86;
            if (ringBuffer.showValue(res) == limitClassZ) {
                int startIndex = (res + 1) % length;
                if (ringBuffer.showValue(startIndex) == 3) {
                    deleteData(oldFrontIndex, startIndex, length);
                } else {
                    if (ringBuffer.showValue(startIndex) == 16) {
                        int value1Index = (startIndex + 1) % length;
                        int value1 = checkValue(ringBuffer.showValue(value1Index));
                        int zeroIndex = (value1Index + 1) % length;
                        if (ringBuffer.showValue(zeroIndex) == 16) {
                            int value2Index = (zeroIndex + 1) % length;
                            int value2 = checkValue(ringBuffer.showValue(value2Index));
                            int stopIndex = (value2Index + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                int auswertungTemp = 256 * value2 + value1;

                                //ergebniss fuer Grenzwert Z
                                if (testMode == 1) {
                                    // Written before setAuswertung so the fragment receives the
                                    // array with slot 8 already filled.
                                    auswertung[8] = auswertungTemp;

                                    // Passes the same array object. Slots no earlier frame has
                                    // written hold 0, and the others hold the latest values
                                    // decoded on this instance.
                                    autoModeFragment.setAuswertung(auswertung);
                                }
                                if (testMode == 2) {
                                    auswertung[8] = auswertungTemp;

                                    // Manual mode gets the array the same way. Leak mode never
                                    // receives it, since neither check runs for testMode 3.
                                    manuModeFragment.setAuswertung(auswertung);
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        } else {
                            int value2 = checkValue(ringBuffer.showValue(zeroIndex));
                            int stopIndex = (zeroIndex + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                int auswertungTemp = 256 * value2 + value1;

                                //ergebniss fuer Grenzwert Z
                                if (testMode == 1) {
                                    auswertung[8] = auswertungTemp;

                                    // Same publish step as the other Z layouts, so every complete
                                    // Z frame updates the fragment whichever escapes it used.
                                    autoModeFragment.setAuswertung(auswertung);
                                }
                                if (testMode == 2) {
                                    auswertung[8] = auswertungTemp;

                                    manuModeFragment.setAuswertung(auswertung);
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        }
                    } else {
                        int value1 = checkValue(ringBuffer.showValue(startIndex));
                        int zeroIndex = (startIndex + 1) % length;
                        int value2 = ringBuffer.showValue(zeroIndex);
                        if (value2 == 16) {
                            int value2Index = (zeroIndex + 1) % length;
                            int value3 = checkValue(ringBuffer.showValue(value2Index));
                            int stopIndex = (value2Index + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                int auswertungTemp = 256 * value3 + value1;

                                //ergebniss Grenzwert Z

                                if (testMode == 1) {
                                    auswertung[8] = auswertungTemp;

                                    // Example: 86, 5, 16, 3, 3 stores 256 * 3 + 5 = 773 in slot 8,
                                    // then publishes.
                                    autoModeFragment.setAuswertung(auswertung);
                                }
                                if (testMode == 2) {
                                    auswertung[8] = auswertungTemp;

                                    manuModeFragment.setAuswertung(auswertung);
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        } else {
                            int value2Index = (zeroIndex + 1) % length;
                            if (ringBuffer.showValue(value2Index) == 3) {
                                int auswertungTemp = 256 * checkValue(value2) + value1;

                                //ergebniss Grenzwert Z
                                if (testMode == 1) {
                                    auswertung[8] = auswertungTemp;

                                    // Example: 86, 5, 0, 3 stores 5 in slot 8 and publishes.
                                    autoModeFragment.setAuswertung(auswertung);
                                }
                                if (testMode == 2) {
                                    auswertung[8] = auswertungTemp;

                                    manuModeFragment.setAuswertung(auswertung);
                                }
                                deleteData(oldFrontIndex, value2Index, length);
                            }

                        }
                    }

                }
            }
        } else {
            //Grenzwert ATC1
            int limitClassATC1 = 94;
            // res still holds frontIndex + 1 from just before the protocol split, so the ATC1
            // check reads the current command position without recomputing it.
            if (ringBuffer.showValue(res) == limitClassATC1) {
                int startIndex = (res + 1) % length;
                if (ringBuffer.showValue(startIndex) == 3) {
                    // An empty ATC1 frame, command then 3, is only deleted.
                    deleteData(oldFrontIndex, startIndex, length);
                } else {
                    if (ringBuffer.showValue(startIndex) == 16) {
                        int value1Index = (startIndex + 1) % length;
                        int value1 = checkValue(ringBuffer.showValue(value1Index));
                        int zeroIndex = (value1Index + 1) % length;
                        if (ringBuffer.showValue(zeroIndex) == 16) {
                            int value2Index = (zeroIndex + 1) % length;
                            int value2 = checkValue(ringBuffer.showValue(value2Index));
                            int stopIndex = (value2Index + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                int auswertungTemp = 256 * value2 + value1;

                                //ergebnis fuer Grenzwert ATC1
                                if (testMode == 1) {
                                    // ATC1 uses slot 4, the same slot the old protocol uses for
                                    // limit A.
                                    auswertung[4] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[4] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        } else {
                            int value2 = checkValue(ringBuffer.showValue(zeroIndex));
                            int stopIndex = (zeroIndex + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                // Example: 94, 16, 3, 1, 3 gives 259 in slot 4.
                                int auswertungTemp = 256 * value2 + value1;

                                //ergebnis fuer Grenzwert ATC1
                                if (testMode == 1) {
                                    auswertung[4] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[4] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        }
                    } else {
                        int value1 = checkValue(ringBuffer.showValue(startIndex));
                        int zeroIndex = (startIndex + 1) % length;
                        int value2 = ringBuffer.showValue(zeroIndex);
                        if (value2 == 16) {
                            int value2Index = (zeroIndex + 1) % length;
                            int value3 = checkValue(ringBuffer.showValue(value2Index));
                            int stopIndex = (value2Index + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                // Example: 94, 20, 16, 16, 3 reads low 20 and escaped high 16,
                                // giving 4116.
                                int auswertungTemp = 256 * value3 + value1;

                                //ergebnis fuer Grenzwert ATC1
                                if (testMode == 1) {
                                    auswertung[4] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[4] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        } else {
                            int value2Index = (zeroIndex + 1) % length;
                            if (ringBuffer.showValue(value2Index) == 3) {
                                // Example: 94, 20, 1, 3 gives 276.
                                int auswertungTemp = 256 * checkValue(value2) + value1;

                                //ergebnis fuer Grenzwert ATC1
                                if (testMode == 1) {
                                    auswertung[4] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[4] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, value2Index, length);
                            }

                        }
                    }

                }
            }

            //Grenzwert ATC2
            res = (frontIndex + 1) % length;
            // ATC2, code 95, fills slot 5.
            int limitClassATC2 = 95;
            if (ringBuffer.showValue(res) == limitClassATC2) {
                int startIndex = (res + 1) % length;
                if (ringBuffer.showValue(startIndex) == 3) {
                    deleteData(oldFrontIndex, startIndex, length);
                } else {
                    if (ringBuffer.showValue(startIndex) == 16) {
                        int value1Index = (startIndex + 1) % length;
                        int value1 = checkValue(ringBuffer.showValue(value1Index));
                        int zeroIndex = (value1Index + 1) % length;
                        if (ringBuffer.showValue(zeroIndex) == 16) {
                            int value2Index = (zeroIndex + 1) % length;
                            int value2 = checkValue(ringBuffer.showValue(value2Index));
                            int stopIndex = (value2Index + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                // Example: 95, 16, 16, 16, 16, 3 reads escaped 16 for both parts,
                                // giving 4112.
                                int auswertungTemp = 256 * value2 + value1;

                                //ergebnis fuer Grenzwert ATC2
                                if (testMode == 1) {
                                    auswertung[5] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[5] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        } else {
                            int value2 = checkValue(ringBuffer.showValue(zeroIndex));
                            int stopIndex = (zeroIndex + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                // Example: 95, 16, 9, 0, 3 gives 9.
                                int auswertungTemp = 256 * value2 + value1;

                                //ergebnis fuer Grenzwert ATC2
                                if (testMode == 1) {
                                    auswertung[5] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[5] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        }
                    } else {
                        int value1 = checkValue(ringBuffer.showValue(startIndex));
                        int zeroIndex = (startIndex + 1) % length;
                        int value2 = ringBuffer.showValue(zeroIndex);
                        if (value2 == 16) {
                            int value2Index = (zeroIndex + 1) % length;
                            int value3 = checkValue(ringBuffer.showValue(value2Index));
                            int stopIndex = (value2Index + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                // Example: 95, 9, 16, 2, 3 gives 521.
                                int auswertungTemp = 256 * value3 + value1;

                                //ergebnis fuer Grenzwert ATC2
                                if (testMode == 1) {
                                    auswertung[5] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[5] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        } else {
                            int value2Index = (zeroIndex + 1) % length;
                            if (ringBuffer.showValue(value2Index) == 3) {
                                // Example: 95, 9, 2, 3 gives 521 too, since both layouts carry the
                                // same parts.
                                int auswertungTemp = 256 * checkValue(value2) + value1;

                                //ergebnis fuer Grenzwert ATC2
                                if (testMode == 1) {
                                    auswertung[5] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[5] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, value2Index, length);
                            }

                        }
                    }

                }
            }

            //Grenzwert ATC3
            res = (frontIndex + 1) % length;
            // ATC3, code 96, fills slot 6.
            int limitClassATC3 = 96;
            if (ringBuffer.showValue(res) == limitClassATC3) {
                int startIndex = (res + 1) % length;
                if (ringBuffer.showValue(startIndex) == 3) {
                    deleteData(oldFrontIndex, startIndex, length);
                } else {
                    if (ringBuffer.showValue(startIndex) == 16) {
                        int value1Index = (startIndex + 1) % length;
                        int value1 = checkValue(ringBuffer.showValue(value1Index));
                        int zeroIndex = (value1Index + 1) % length;
                        if (ringBuffer.showValue(zeroIndex) == 16) {
                            int value2Index = (zeroIndex + 1) % length;
                            int value2 = checkValue(ringBuffer.showValue(value2Index));
                            int stopIndex = (value2Index + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                // Both parts escaped: command, 16, low, 16, high, 3.
                                int auswertungTemp = 256 * value2 + value1;

                                //ergebniss Grenzwert ATC3
                                if (testMode == 1) {
                                    auswertung[6] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[6] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        } else {
                            int value2 = checkValue(ringBuffer.showValue(zeroIndex));
                            int stopIndex = (zeroIndex + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                // Example: 96, 16, 3, 5, 3 gives 256 * 5 + 3 = 1283.
                                int auswertungTemp = 256 * value2 + value1;

                                //ergebniss Grenzwert ATC3
                                if (testMode == 1) {
                                    auswertung[6] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[6] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        }
                    } else {
                        int value1 = checkValue(ringBuffer.showValue(startIndex));
                        int zeroIndex = (startIndex + 1) % length;
                        int value2 = ringBuffer.showValue(zeroIndex);
                        if (value2 == 16) {
                            int value2Index = (zeroIndex + 1) % length;
                            int value3 = checkValue(ringBuffer.showValue(value2Index));
                            int stopIndex = (value2Index + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                // A negative high part is masked, so 96, 1, 16, -1, 3 gives 65280
                                // + 1 = 65281.
                                int auswertungTemp = 256 * value3 + value1;

                                //ergebniss Grenzwert ATC3
                                if (testMode == 1) {
                                    auswertung[6] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[6] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        } else {
                            int value2Index = (zeroIndex + 1) % length;
                            if (ringBuffer.showValue(value2Index) == 3) {
                                // Example: 96, 1, 5, 3 gives 1281.
                                int auswertungTemp = 256 * checkValue(value2) + value1;

                                //ergebniss Grenzwert ATC3
                                if (testMode == 1) {
                                    auswertung[6] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[6] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, value2Index, length);
                            }

                        }
                    }

                }
            }

            //Grenzwert ATC4
            res = (frontIndex + 1) % length;
            // ATC4, code 97, fills slot 7.
            int limitClassATC4 = 97;
            if (ringBuffer.showValue(res) == limitClassATC4) {
                int startIndex = (res + 1) % length;
                if (ringBuffer.showValue(startIndex) == 3) {
                    deleteData(oldFrontIndex, startIndex, length);
                } else {
                    if (ringBuffer.showValue(startIndex) == 16) {
                        int value1Index = (startIndex + 1) % length;
                        int value1 = checkValue(ringBuffer.showValue(value1Index));
                        int zeroIndex = (value1Index + 1) % length;
                        if (ringBuffer.showValue(zeroIndex) == 16) {
                            int value2Index = (zeroIndex + 1) % length;
                            int value2 = checkValue(ringBuffer.showValue(value2Index));
                            int stopIndex = (value2Index + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                // Example: 97, 16, 3, 16, 3, 3 gives 771.
                                int auswertungTemp = 256 * value2 + value1;

                                //ergebnis fuer Grenzwert ATC4
                                if (testMode == 1) {
                                    auswertung[7] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[7] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        } else {
                            int value2 = checkValue(ringBuffer.showValue(zeroIndex));
                            int stopIndex = (zeroIndex + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                // Example: 97, 16, 8, 1, 3 gives 264.
                                int auswertungTemp = 256 * value2 + value1;

                                //ergebnis fuer Grenzwert ATC4
                                if (testMode == 1) {
                                    auswertung[7] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[7] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        }
                    } else {
                        int value1 = checkValue(ringBuffer.showValue(startIndex));
                        int zeroIndex = (startIndex + 1) % length;
                        int value2 = ringBuffer.showValue(zeroIndex);
                        if (value2 == 16) {
                            int value2Index = (zeroIndex + 1) % length;
                            int value3 = checkValue(ringBuffer.showValue(value2Index));
                            int stopIndex = (value2Index + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                // Example: 97, 8, 16, 1, 3 gives 264.
                                int auswertungTemp = 256 * value3 + value1;

                                //ergebnis fuer Grenzwert ATC4
                                if (testMode == 1) {
                                    auswertung[7] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[7] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        } else {
                            int value2Index = (zeroIndex + 1) % length;
                            if (ringBuffer.showValue(value2Index) == 3) {
                                // Example: 97, 8, 1, 3 gives 264, matching the other layouts with
                                // the same parts.
                                int auswertungTemp = 256 * checkValue(value2) + value1;

                                //ergebnis fuer Grenzwert ATC4
                                if (testMode == 1) {
                                    auswertung[7] = auswertungTemp;
                                }
                                if (testMode == 2) {
                                    auswertung[7] = auswertungTemp;
                                }
                                deleteData(oldFrontIndex, value2Index, length);
                            }

                        }
                    }

                }
            }

            //Grenzwert ATC5
            res = (frontIndex + 1) % length;
            // ATC5, code 98, fills slot 8 and is the first new-protocol frame that publishes the
            // array.
            int limitClassATC5 = 98;
            if (ringBuffer.showValue(res) == limitClassATC5) {
                int startIndex = (res + 1) % length;
                if (ringBuffer.showValue(startIndex) == 3) {
                    deleteData(oldFrontIndex, startIndex, length);
                } else {
                    if (ringBuffer.showValue(startIndex) == 16) {
                        int value1Index = (startIndex + 1) % length;
                        int value1 = checkValue(ringBuffer.showValue(value1Index));
                        int zeroIndex = (value1Index + 1) % length;
                        if (ringBuffer.showValue(zeroIndex) == 16) {
                            int value2Index = (zeroIndex + 1) % length;
                            int value2 = checkValue(ringBuffer.showValue(value2Index));
                            int stopIndex = (value2Index + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                int auswertungTemp = 256 * value2 + value1;

                                //ergebniss fuer Grenzwert ATC5
                                if (testMode == 1) {
                                    auswertung[8] = auswertungTemp;
                                    // Published already at ATC5, so until ATC6 and ATCZ arrive and
                                    // publish again, slots 9 and 10 hold 0 or values from earlier
                                    // frames.
                                    autoModeFragment.setAuswertung(auswertung);
                                }
                                if (testMode == 2) {
                                    auswertung[8] = auswertungTemp;
                                    // Same publish step for manual mode, with the same shared
                                    // array object.
                                    manuModeFragment.setAuswertung(auswertung);
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        } else {
                            int value2 = checkValue(ringBuffer.showValue(zeroIndex));
                            int stopIndex = (zeroIndex + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                // Example: 98, 16, 3, 2, 3 stores 515 in slot 8, then publishes.
                                int auswertungTemp = 256 * value2 + value1;

                                //ergebniss fuer Grenzwert ATC5
                                if (testMode == 1) {
                                    auswertung[8] = auswertungTemp;
                                    autoModeFragment.setAuswertung(auswertung);
                                }
                                if (testMode == 2) {
                                    auswertung[8] = auswertungTemp;
                                    manuModeFragment.setAuswertung(auswertung);
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        }
                    } else {
                        int value1 = checkValue(ringBuffer.showValue(startIndex));
                        int zeroIndex = (startIndex + 1) % length;
                        int value2 = ringBuffer.showValue(zeroIndex);
                        if (value2 == 16) {
                            int value2Index = (zeroIndex + 1) % length;
                            int value3 = checkValue(ringBuffer.showValue(value2Index));
                            int stopIndex = (value2Index + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                // Example: 98, 4, 16, 3, 3 stores 772, then publishes.
                                int auswertungTemp = 256 * value3 + value1;

                                //ergebniss fuer Grenzwert ATC5
                                if (testMode == 1) {
                                    auswertung[8] = auswertungTemp;
                                    autoModeFragment.setAuswertung(auswertung);
                                }
                                if (testMode == 2) {
                                    auswertung[8] = auswertungTemp;
                                    manuModeFragment.setAuswertung(auswertung);
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        } else {
                            int value2Index = (zeroIndex + 1) % length;
                            if (ringBuffer.showValue(value2Index) == 3) {
                                // Example: 98, 4, 2, 3 stores 516, then publishes.
                                int auswertungTemp = 256 * checkValue(value2) + value1;

                                //ergebniss fuer Grenzwert ATC5
                                if (testMode == 1) {
                                    auswertung[8] = auswertungTemp;
                                    autoModeFragment.setAuswertung(auswertung);
                                }
                                if (testMode == 2) {
                                    auswertung[8] = auswertungTemp;
                                    manuModeFragment.setAuswertung(auswertung);
                                }
                                deleteData(oldFrontIndex, value2Index, length);
                            }

                        }
                    }

                }
            }

            //Grenzwert ATC6
            res = (frontIndex + 1) % length;
            // ATC6, code 99, fills slot 9 and publishes again. Slot 9 exists only in the
            // eleven-slot array.
            int limitClassATC6 = 99;
            if (ringBuffer.showValue(res) == limitClassATC6) {
                int startIndex = (res + 1) % length;
                if (ringBuffer.showValue(startIndex) == 3) {
                    deleteData(oldFrontIndex, startIndex, length);
                } else {
                    if (ringBuffer.showValue(startIndex) == 16) {
                        int value1Index = (startIndex + 1) % length;
                        int value1 = checkValue(ringBuffer.showValue(value1Index));
                        int zeroIndex = (value1Index + 1) % length;
                        if (ringBuffer.showValue(zeroIndex) == 16) {
                            int value2Index = (zeroIndex + 1) % length;
                            int value2 = checkValue(ringBuffer.showValue(value2Index));
                            int stopIndex = (value2Index + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                int auswertungTemp = 256 * value2 + value1;

                                //ergebniss Grenzwert ATC6
                                if (testMode == 1) {
                                    // Written before the call, so the fragment sees the new slot 9
                                    // together with slot 8 from the ATC5 frame.
                                    auswertung[9] = auswertungTemp;
                                    autoModeFragment.setAuswertung(auswertung);
                                }
                                if (testMode == 2) {
                                    auswertung[9] = auswertungTemp;
                                    manuModeFragment.setAuswertung(auswertung);
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        } else {
                            int value2 = checkValue(ringBuffer.showValue(zeroIndex));
                            int stopIndex = (zeroIndex + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                // Example: 99, 16, 6, 1, 3 stores 262 in slot 9.
                                int auswertungTemp = 256 * value2 + value1;

                                //ergebniss Grenzwert ATC6
                                if (testMode == 1) {
                                    auswertung[9] = auswertungTemp;
                                    autoModeFragment.setAuswertung(auswertung);
                                }
                                if (testMode == 2) {
                                    auswertung[9] = auswertungTemp;
                                    manuModeFragment.setAuswertung(auswertung);
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        }
                    } else {
                        int value1 = checkValue(ringBuffer.showValue(startIndex));
                        int zeroIndex = (startIndex + 1) % length;
                        int value2 = ringBuffer.showValue(zeroIndex);
                        if (value2 == 16) {
                            int value2Index = (zeroIndex + 1) % length;
                            int value3 = checkValue(ringBuffer.showValue(value2Index));
                            int stopIndex = (value2Index + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                // Example: 99, 6, 16, 3, 3 stores 774 in slot 9.
                                int auswertungTemp = 256 * value3 + value1;

                                //ergebniss Grenzwert ATC6
                                if (testMode == 1) {
                                    auswertung[9] = auswertungTemp;
                                    autoModeFragment.setAuswertung(auswertung);
                                }
                                if (testMode == 2) {
                                    auswertung[9] = auswertungTemp;
                                    manuModeFragment.setAuswertung(auswertung);
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        } else {
                            int value2Index = (zeroIndex + 1) % length;
                            if (ringBuffer.showValue(value2Index) == 3) {
                                // Example: 99, 6, 1, 3 stores 262 in slot 9.
                                int auswertungTemp = 256 * checkValue(value2) + value1;

                                //ergebniss fuer Grenzwert ATC6
                                if (testMode == 1) {
                                    auswertung[9] = auswertungTemp;
                                    autoModeFragment.setAuswertung(auswertung);
                                }
                                if (testMode == 2) {
                                    auswertung[9] = auswertungTemp;
                                    manuModeFragment.setAuswertung(auswertung);
                                }
                                deleteData(oldFrontIndex, value2Index, length);
                            }

                        }
                    }

                }
            }


            //Grenzwert ATCZ
            res = (frontIndex + 1) % length;
            // ATCZ, code 100, fills slot 10. It is the last check in run and publishes the
            // completed array once more.
            int limitClassATCZ = 100;
            if (ringBuffer.showValue(res) == limitClassATCZ) {
                int startIndex = (res + 1) % length;
                if (ringBuffer.showValue(startIndex) == 3) {
                    deleteData(oldFrontIndex, startIndex, length);
                } else {
                    if (ringBuffer.showValue(startIndex) == 16) {
                        int value1Index = (startIndex + 1) % length;
                        int value1 = checkValue(ringBuffer.showValue(value1Index));
                        int zeroIndex = (value1Index + 1) % length;
                        if (ringBuffer.showValue(zeroIndex) == 16) {
                            int value2Index = (zeroIndex + 1) % length;
                            int value2 = checkValue(ringBuffer.showValue(value2Index));
                            int stopIndex = (value2Index + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                int auswertungTemp = 256 * value2 + value1;

                                //Ergebnis Grenzwert ATCZ
                                if (testMode == 1) {
                                    // Slot 10 is the highest index, valid only in the eleven-slot
                                    // array built for the new protocol.
                                    auswertung[10] = auswertungTemp;
                                    autoModeFragment.setAuswertung(auswertung);
                                }
                                if (testMode == 2) {
                                    auswertung[10] = auswertungTemp;
                                    manuModeFragment.setAuswertung(auswertung);
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        } else {
                            int value2 = checkValue(ringBuffer.showValue(zeroIndex));
                            int stopIndex = (zeroIndex + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                // Example: 100, 16, 3, 3, 3 reads escaped low 3 and high 3, giving
                                // 771.
                                int auswertungTemp = 256 * value2 + value1;

                                //ergebnis Grenzwert ATCZ
                                if (testMode == 1) {
                                    auswertung[10] = auswertungTemp;
                                    autoModeFragment.setAuswertung(auswertung);
                                }
                                if (testMode == 2) {
                                    auswertung[10] = auswertungTemp;
                                    manuModeFragment.setAuswertung(auswertung);
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        }
                    } else {
                        int value1 = checkValue(ringBuffer.showValue(startIndex));
                        int zeroIndex = (startIndex + 1) % length;
                        int value2 = ringBuffer.showValue(zeroIndex);
                        if (value2 == 16) {
                            int value2Index = (zeroIndex + 1) % length;
                            int value3 = checkValue(ringBuffer.showValue(value2Index));
                            int stopIndex = (value2Index + 1) % length;
                            if (ringBuffer.showValue(stopIndex) == 3) {
                                // Example: 100, 10, 16, 16, 3 reads low 10 and escaped high 16,
                                // giving 4106.
                                int auswertungTemp = 256 * value3 + value1;

                                //ergebniss Grenzwert ATCZ
                                if (testMode == 1) {
                                    auswertung[10] = auswertungTemp;
                                    autoModeFragment.setAuswertung(auswertung);
                                }
                                if (testMode == 2) {
                                    auswertung[10] = auswertungTemp;
                                    manuModeFragment.setAuswertung(auswertung);
                                }
                                deleteData(oldFrontIndex, stopIndex, length);
                            }

                        } else {
                            int value2Index = (zeroIndex + 1) % length;
                            if (ringBuffer.showValue(value2Index) == 3) {
                                // Example: 100, 10, 1, 3 gives 266.
                                int auswertungTemp = 256 * checkValue(value2) + value1;

                                //ergebniss Grenzwert ATCZ
                                if (testMode == 1) {
                                    auswertung[10] = auswertungTemp;
                                    autoModeFragment.setAuswertung(auswertung);
                                }
                                if (testMode == 2) {
                                    auswertung[10] = auswertungTemp;
                                    manuModeFragment.setAuswertung(auswertung);
                                }
                                // Last possible deletion in run. Whatever frames follow stay in
                                // the buffer.
                                deleteData(oldFrontIndex, value2Index, length);
                            }

                        }
                    }

                }
            }
        }
    }

    /**
     * Walks from start through end inclusive, wrapping at length, and passes each index to
     * deleteValue, then sets frontIndex one past end. Example: start 14, end 1, length 16 visits
     * 14, 15, 0 and 1 and leaves frontIndex at 2. If start already equals end + 1 modulo length,
     * nothing is deleted but frontIndex still moves.
     */
    private void deleteData(int start, int end, int length){
        // end is inclusive: the loop stops once start reaches the index after end, compared modulo
        // length on both sides.
        while (start%length != (end+1)%length) {
            // Both branches call deleteValue with the same index, so every position in the range
            // is passed to it whatever value it holds.
            if (ringBuffer.showValue(start) == 0){
                ringBuffer.deleteValue(start);
            } else {
                ringBuffer.deleteValue(start);
            }
            // Wraps from length - 1 back to 0, so frames that cross the end of the buffer are
            // cleared in order.
            start = (start + 1) % length;
        }
        // Stored in the field rather than returned, so the next res = (frontIndex + 1) % length in
        // run reads the command of the following frame.
        frontIndex = (end + 1) % length;
    }


    /**
     * Adjust RingBuffer value
     * @param value value
     * @return new value
     */
    private int checkValue(int value) {
        // Keeps the low eight bits of a negative value, mapping it into 0 to 255: -1 becomes 255
        // and -128 becomes 128. Zero and positive values pass unchanged, including any above 255.
        if (value < 0) {
            return (value & 0xFF);
        }
        return value;
    }



}
