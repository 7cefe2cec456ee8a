/*
 * Decodes value frames that start at the ring buffer's front and hands the numbers to the fragment
 * of the current test mode. run fetches the fragment for testMode, then checks, in a fixed order,
 * for commands 65, 59, 75, 74 and 73, each read one position after this.frontIndex. A complete
 * frame is applied and removed through deleteData, which moves this.frontIndex past its end
 * marker, so one run can handle several back-to-back frames in that order. A frame whose end
 * marker is not a 3 is left in place. A command of 67 or 77 is passed to ResultDataRunnable.
 */
package com.jalrimex;

import com.welredor.MainActivity;
import com.helper.RingBuffer;
import com.sysanix.AutoModeFragment;
import com.sysanix.LeakModeFragment;
import com.sysanix.ManuModeFragment;

public class DataModeRunnable implements Runnable {

    private RingBuffer ringBuffer;
    /**
     * Front position this run works from: read from ringBuffer at the start of run and moved by
     * deleteData to the value after each removed frame, so each later command check reads the next
     * frame.
     */
    private int frontIndex;
    /**
     * The three fragment fields stay null until run fetches the one for testMode, except that a 65
     * frame also fetches manuModeFragment.
     */
    private LeakModeFragment leakModeFragment;
    private ManuModeFragment manuModeFragment;
    private AutoModeFragment autoModeFragment;
    /**
     * 1 selects the auto, 2 the manual and 3 the leak mode fragment; any other value still decodes
     * and removes frames but updates no fragment, apart from motor speed.
     */
    private int testMode;
    private MainActivity mainActivity;

    /**
     * Package-private, so only this package creates it; CheckDataThread posts it to the UI thread,
     * so ringBuffer is read when run executes, not when the runnable is built.
     */
    DataModeRunnable(MainActivity mainActivity, RingBuffer ringBuffer, int testMode) {
        this.ringBuffer = ringBuffer;
        this.testMode = testMode;
        this.mainActivity = mainActivity;
    }

    // Frames: command, low byte, high byte, 3 as end marker; 16 escapes the following byte
    @Override
    public void run() {
        // Only the fragment for the current mode is fetched; every update after the 65 block is
        // guarded by the same testMode check, so it uses the field fetched here.
        if (this.testMode == 1) {
            this.autoModeFragment = this.mainActivity.getAutoModeFragment();
        } else if (this.testMode == 2) {
            this.manuModeFragment = this.mainActivity.getManuModeFragment();
        } else if (this.testMode == 3) {
            this.leakModeFragment = this.mainActivity.getLeakModeFragment();
        }
        // With front 10 the command sits at 11, the low byte at 12 and so on, each position
        // wrapped by length.
        this.frontIndex = this.ringBuffer.getFront();
        int length = this.ringBuffer.getLength();
        // The local copy keeps the start-of-run front: every deleteData call below starts there
        // even after this.frontIndex has moved, so a later frame's removal runs from that front
        // through its own end marker.
        int frontIndex = this.frontIndex;
        // Worked frame from front 10 with length 100: the start value at 10, then 65, 200, 1, 3 at
        // 11 to 14; low is 200, high is 1, the motor speed is 1*256+200 = 456, and positions 10 to
        // 14 are removed.
        int motorspeedIndex = (frontIndex + 1) % length;
        if (this.ringBuffer.showValue(motorspeedIndex) == 65) {
            // Motor speed always goes to the manual mode fragment, whatever testMode is.
            this.manuModeFragment = this.mainActivity.getManuModeFragment();
            int lowIndex = (motorspeedIndex + 1) % length;
            int lowValue = this.ringBuffer.showValue(lowIndex);
            // A 3 right after the command means the frame has no value; it is not applied, only
            // deleted.
            if (lowValue != 3) {
                // A 16 in the low position is not data: the real low byte follows it, so every
                // later index in this branch is shifted by one. Example: 65, 16, 3, 0, 3 gives low
                // 3, high 0 and motor speed 3.
                if (lowValue == 16) {
                    int escapedLowIndex = (lowIndex + 1) % length;
                    int low = checkValue(this.ringBuffer.showValue(escapedLowIndex));
                    int highIndex = (escapedLowIndex + 1) % length;
                    // The high byte may be escaped too, making the longest frame seven values:
                    // start, command, 16, low, 16, high, 3.
                    if (this.ringBuffer.showValue(highIndex) == 16) {
                        int escapedHighIndex = (highIndex + 1) % length;
                        int high = this.ringBuffer.showValue(escapedHighIndex);
                        int endIndex = (escapedHighIndex + 1) % length;
                        // If the value at endIndex is not 3, the frame is neither applied nor
                        // removed and this.frontIndex stays at the front, so the later command
                        // checks read the same 65 and skip it.
                        if (this.ringBuffer.showValue(endIndex) == 3) {
                            // Only the low byte goes through checkValue here; the high byte is
                            // used as read, for every command except 59 and 73.
                            this.manuModeFragment.updateMotorspeed(high * 256 + low);
                            deleteData(frontIndex, endIndex, length);
                        }
                    } else {
                        int high = this.ringBuffer.showValue(highIndex);
                        int endIndex = (highIndex + 1) % length;
                        if (this.ringBuffer.showValue(endIndex) == 3) {
                            this.manuModeFragment.updateMotorspeed(high * 256 + low);
                            deleteData(frontIndex, endIndex, length);
                        }
                    }
                } else {
                    // Unescaped low byte, so high sits right after it; checkValue turns a byte
                    // read as negative, such as -56, into 200 before it is combined.
                    int low = checkValue(lowValue);
                    int highIndex = (lowIndex + 1) % length;
                    int highValue = this.ringBuffer.showValue(highIndex);
                    // Escaped high after a plain low: 65, 200, 16, 3, 3 gives high 3 and motor
                    // speed 3*256+200 = 968.
                    if (highValue == 16) {
                        int escapedHighIndex = (highIndex + 1) % length;
                        int high = this.ringBuffer.showValue(escapedHighIndex);
                        int endIndex = (escapedHighIndex + 1) % length;
                        if (this.ringBuffer.showValue(endIndex) == 3) {
                            this.manuModeFragment.updateMotorspeed(high * 256 + low);
                            deleteData(frontIndex, endIndex, length);
                        }
                    } else {
                        // Shortest value frame, five values: start, command, low, high, 3.
                        int endIndex = (highIndex + 1) % length;
                        if (this.ringBuffer.showValue(endIndex) == 3) {
                            this.manuModeFragment.updateMotorspeed(highValue * 256 + low);
                            deleteData(frontIndex, endIndex, length);
                        }
                    }
                }
            } else {
                // The no-value frame removes three values, start, command and the 3, leaving
                // this.frontIndex at front+3.
                deleteData(frontIndex, lowIndex, length);
            }
        }
        // Reads after this.frontIndex, not the local front, so if a 65 frame was just removed this
        // looks at the next frame's command; if nothing was removed it reads the same command
        // again, which cannot be 59 after a 65.
        int testnummerIndex = (this.frontIndex + 1) % length;
        // The decoded test number goes to the fragment of the current mode only; with low 10 and
        // high 2 it is 2*256+10 = 522.
        if (this.ringBuffer.showValue(testnummerIndex) == 59) {
            int lowIndex = (testnummerIndex + 1) % length;
            int lowValue = this.ringBuffer.showValue(lowIndex);
            if (lowValue != 3) {
                // Escaped low: same layout as the motor speed branch, every later index shifted by
                // one.
                if (lowValue == 16) {
                    int escapedLowIndex = (lowIndex + 1) % length;
                    int low = checkValue(this.ringBuffer.showValue(escapedLowIndex));
                    int highIndex = (escapedLowIndex + 1) % length;
                    if (this.ringBuffer.showValue(highIndex) == 16) {
                        int escapedHighIndex = (highIndex + 1) % length;
                        int high = checkValue(this.ringBuffer.showValue(escapedHighIndex));
                        int endIndex = (escapedHighIndex + 1) % length;
                        if (this.ringBuffer.showValue(endIndex) == 3) {
                            int gesamtTestnummer = high * 256 + low;
                            // Separate ifs, but testMode equals at most one of them, and each uses
                            // the field fetched for that mode at the top of run.
                            if (this.testMode == 1) {
                                this.autoModeFragment.setGesamtTestnummer(gesamtTestnummer);
                            }
                            if (this.testMode == 2) {
                                this.manuModeFragment.setGesamtTestnummer(gesamtTestnummer);
                            }
                            if (this.testMode == 3) {
                                this.leakModeFragment.setGesamtTestnummer(gesamtTestnummer);
                            }
                            // Removal does not depend on testMode, so the frame is removed even
                            // when no fragment was updated.
                            deleteData(frontIndex, endIndex, length);
                        }
                    } else {
                        int high = checkValue(this.ringBuffer.showValue(highIndex));
                        int endIndex = (highIndex + 1) % length;
                        if (this.ringBuffer.showValue(endIndex) == 3) {
                            int gesamtTestnummer = high * 256 + low;
                            if (this.testMode == 1) {
                                this.autoModeFragment.setGesamtTestnummer(gesamtTestnummer);
                            }
                            if (this.testMode == 2) {
                                this.manuModeFragment.setGesamtTestnummer(gesamtTestnummer);
                            }
                            if (this.testMode == 3) {
                                this.leakModeFragment.setGesamtTestnummer(gesamtTestnummer);
                            }
                            deleteData(frontIndex, endIndex, length);
                        }
                    }
                } else {
                    int low = checkValue(lowValue);
                    int highIndex = (lowIndex + 1) % length;
                    int highValue = this.ringBuffer.showValue(highIndex);
                    // Escaped high only: the 16 at highIndex pushes the end marker one position
                    // further.
                    if (highValue == 16) {
                        int escapedHighIndex = (highIndex + 1) % length;
                        int high = checkValue(this.ringBuffer.showValue(escapedHighIndex));
                        int endIndex = (escapedHighIndex + 1) % length;
                        if (this.ringBuffer.showValue(endIndex) == 3) {
                            int gesamtTestnummer = high * 256 + low;
                            if (this.testMode == 1) {
                                this.autoModeFragment.setGesamtTestnummer(gesamtTestnummer);
                            }
                            if (this.testMode == 2) {
                                this.manuModeFragment.setGesamtTestnummer(gesamtTestnummer);
                            }
                            if (this.testMode == 3) {
                                this.leakModeFragment.setGesamtTestnummer(gesamtTestnummer);
                            }
                            deleteData(frontIndex, endIndex, length);
                        }
                    } else {
                        int endIndex = (highIndex + 1) % length;
                        if (this.ringBuffer.showValue(endIndex) == 3) {
                            int gesamtTestnummer = checkValue(highValue) * 256 + low;
                            if (this.testMode == 1) {
                                this.autoModeFragment.setGesamtTestnummer(gesamtTestnummer);
                            }
                            if (this.testMode == 2) {
                                this.manuModeFragment.setGesamtTestnummer(gesamtTestnummer);
                            }
                            if (this.testMode == 3) {
                                this.leakModeFragment.setGesamtTestnummer(gesamtTestnummer);
                            }
                            deleteData(frontIndex, endIndex, length);
                        }
                    }
                }
            } else {
                // Same three-value removal as for a 65 frame without a value.
                deleteData(frontIndex, lowIndex, length);
            }
        }
        // After a 65 and a 59 frame were both removed, this position holds the command of the
        // third frame.
        int timeIndex = (this.frontIndex + 1) % length;
        // A 75 frame updates the time on the current mode's fragment; low -16 and high 0 give
        // 0*256+240 = 240.
        if (this.ringBuffer.showValue(timeIndex) == 75) {
            int lowIndex = (timeIndex + 1) % length;
            int lowValue = this.ringBuffer.showValue(lowIndex);
            if (lowValue != 3) {
                if (lowValue == 16) {
                    int escapedLowIndex = (lowIndex + 1) % length;
                    int low = checkValue(this.ringBuffer.showValue(escapedLowIndex));
                    int highIndex = (escapedLowIndex + 1) % length;
                    if (this.ringBuffer.showValue(highIndex) == 16) {
                        int escapedHighIndex = (highIndex + 1) % length;
                        int high = this.ringBuffer.showValue(escapedHighIndex);
                        int endIndex = (escapedHighIndex + 1) % length;
                        if (this.ringBuffer.showValue(endIndex) == 3) {
                            int time = high * 256 + low;
                            if (this.testMode == 1) {
                                this.autoModeFragment.updateTime(time);
                            }
                            if (this.testMode == 2) {
                                this.manuModeFragment.updateTime(time);
                            }
                            if (this.testMode == 3) {
                                this.leakModeFragment.updateTime(time);
                            }
                            deleteData(frontIndex, endIndex, length);
                        }
                    } else {
                        int high = this.ringBuffer.showValue(highIndex);
                        int endIndex = (highIndex + 1) % length;
                        if (this.ringBuffer.showValue(endIndex) == 3) {
                            int time = high * 256 + low;
                            if (this.testMode == 1) {
                                this.autoModeFragment.updateTime(time);
                            }
                            if (this.testMode == 2) {
                                this.manuModeFragment.updateTime(time);
                            }
                            if (this.testMode == 3) {
                                this.leakModeFragment.updateTime(time);
                            }
                            deleteData(frontIndex, endIndex, length);
                        }
                    }
                } else {
                    int low = checkValue(lowValue);
                    int highIndex = (lowIndex + 1) % length;
                    int highValue = this.ringBuffer.showValue(highIndex);
                    // Time example with escaped high: 75, 5, 16, 16, 3 gives low 5, high 16 and
                    // time 16*256+5 = 4101, so 16 can be sent as data.
                    if (highValue == 16) {
                        int escapedHighIndex = (highIndex + 1) % length;
                        int high = this.ringBuffer.showValue(escapedHighIndex);
                        int endIndex = (escapedHighIndex + 1) % length;
                        if (this.ringBuffer.showValue(endIndex) == 3) {
                            int time = high * 256 + low;
                            if (this.testMode == 1) {
                                this.autoModeFragment.updateTime(time);
                            }
                            if (this.testMode == 2) {
                                this.manuModeFragment.updateTime(time);
                            }
                            if (this.testMode == 3) {
                                this.leakModeFragment.updateTime(time);
                            }
                            deleteData(frontIndex, endIndex, length);
                        }
                    } else {
                        int endIndex = (highIndex + 1) % length;
                        if (this.ringBuffer.showValue(endIndex) == 3) {
                            // Unescaped time frame: 75, 44, 1, 3 gives 1*256+44 = 300.
                            int time = highValue * 256 + low;
                            if (this.testMode == 1) {
                                this.autoModeFragment.updateTime(time);
                            }
                            if (this.testMode == 2) {
                                this.manuModeFragment.updateTime(time);
                            }
                            if (this.testMode == 3) {
                                this.leakModeFragment.updateTime(time);
                            }
                            deleteData(frontIndex, endIndex, length);
                        }
                    }
                }
            } else {
                deleteData(frontIndex, lowIndex, length);
            }
        }
        // Pressure example: 74, 16, 3, 1, 3 after the start value gives low 3, high 1 and pressure
        // 259, and the whole frame of six values is removed.
        int pressureIndex = (this.frontIndex + 1) % length;
        if (this.ringBuffer.showValue(pressureIndex) == 74) {
            int lowIndex = (pressureIndex + 1) % length;
            int lowValue = this.ringBuffer.showValue(lowIndex);
            if (lowValue != 3) {
                if (lowValue == 16) {
                    int escapedLowIndex = (lowIndex + 1) % length;
                    int low = checkValue(this.ringBuffer.showValue(escapedLowIndex));
                    int highIndex = (escapedLowIndex + 1) % length;
                    if (this.ringBuffer.showValue(highIndex) == 16) {
                        int escapedHighIndex = (highIndex + 1) % length;
                        int high = this.ringBuffer.showValue(escapedHighIndex);
                        int endIndex = (escapedHighIndex + 1) % length;
                        if (this.ringBuffer.showValue(endIndex) == 3) {
                            int pressure = high * 256 + low;
                            if (this.testMode == 1) {
                                this.autoModeFragment.updatePressure(pressure);
                            }
                            if (this.testMode == 2) {
                                this.manuModeFragment.updatePressure(pressure);
                            }
                            if (this.testMode == 3) {
                                this.leakModeFragment.updatePressure(pressure);
                            }
                            deleteData(frontIndex, endIndex, length);
                        }
                    } else {
                        int high = this.ringBuffer.showValue(highIndex);
                        int endIndex = (highIndex + 1) % length;
                        if (this.ringBuffer.showValue(endIndex) == 3) {
                            int pressure = high * 256 + low;
                            if (this.testMode == 1) {
                                this.autoModeFragment.updatePressure(pressure);
                            }
                            if (this.testMode == 2) {
                                this.manuModeFragment.updatePressure(pressure);
                            }
                            if (this.testMode == 3) {
                                this.leakModeFragment.updatePressure(pressure);
                            }
                            deleteData(frontIndex, endIndex, length);
                        }
                    }
                } else {
                    int low = checkValue(lowValue);
                    int highIndex = (lowIndex + 1) % length;
                    int highValue = this.ringBuffer.showValue(highIndex);
                    // Escaping lets a literal 3 be sent as high byte: 74, 0, 16, 3, 3 gives
                    // pressure 768.
                    if (highValue == 16) {
                        int escapedHighIndex = (highIndex + 1) % length;
                        int high = this.ringBuffer.showValue(escapedHighIndex);
                        int endIndex = (escapedHighIndex + 1) % length;
                        if (this.ringBuffer.showValue(endIndex) == 3) {
                            int pressure = high * 256 + low;
                            if (this.testMode == 1) {
                                this.autoModeFragment.updatePressure(pressure);
                            }
                            if (this.testMode == 2) {
                                this.manuModeFragment.updatePressure(pressure);
                            }
                            if (this.testMode == 3) {
                                this.leakModeFragment.updatePressure(pressure);
                            }
                            deleteData(frontIndex, endIndex, length);
                        }
                    } else {
                        // Both bytes unescaped: 74, 100, 0, 3 gives pressure 100.
                        int endIndex = (highIndex + 1) % length;
                        if (this.ringBuffer.showValue(endIndex) == 3) {
                            int pressure = highValue * 256 + low;
                            if (this.testMode == 1) {
                                this.autoModeFragment.updatePressure(pressure);
                            }
                            if (this.testMode == 2) {
                                this.manuModeFragment.updatePressure(pressure);
                            }
                            if (this.testMode == 3) {
                                this.leakModeFragment.updatePressure(pressure);
                            }
                            deleteData(frontIndex, endIndex, length);
                        }
                    }
                }
            } else {
                deleteData(frontIndex, lowIndex, length);
            }
        }
        int commandIndex = (this.frontIndex + 1) % length;
        // command is read once here, before the 73 block can move this.frontIndex, and is checked
        // again for 67 and 77 at the end. A result frame right after a volume flow frame is therefore
        // not passed on in this run.
        int command = this.ringBuffer.showValue(commandIndex);
        // A 73 frame carries the volume flow; with low 232 and high 3 it is 3*256+232 = 1000.
        if (command == 73) {
            int lowIndex = (commandIndex + 1) % length;
            int lowValue = this.ringBuffer.showValue(lowIndex);
            if (lowValue != 3) {
                // Escaped low in a 73 frame: 73, 16, 16, 1, 3 gives low 16, high 1 and volume flow
                // 272.
                if (lowValue == 16) {
                    int escapedLowIndex = (lowIndex + 1) % length;
                    int low = checkValue(this.ringBuffer.showValue(escapedLowIndex));
                    int highIndex = (escapedLowIndex + 1) % length;
                    if (this.ringBuffer.showValue(highIndex) == 16) {
                        int escapedHighIndex = (highIndex + 1) % length;
                        // Unlike the other commands, the volume flow high byte also goes through
                        // checkValue.
                        int high = checkValue(this.ringBuffer.showValue(escapedHighIndex));
                        int endIndex = (escapedHighIndex + 1) % length;
                        if (this.ringBuffer.showValue(endIndex) == 3) {
                            int volumeFlow = high * 256 + low;
                            // The volume flow is shown only in auto and manual mode; in leak mode the
                            // frame is deleted without an update.
                            if (this.testMode == 1) {
                                this.autoModeFragment.updateVolumeFlow(volumeFlow);
                            }
                            if (this.testMode == 2) {
                                this.manuModeFragment.updateVolumeFlow(volumeFlow);
                            }
                            deleteData(frontIndex, endIndex, length);
                        }
                    } else {
                        int high = checkValue(this.ringBuffer.showValue(highIndex));
                        int endIndex = (highIndex + 1) % length;
                        if (this.ringBuffer.showValue(endIndex) == 3) {
                            int volumeFlow = high * 256 + low;
                            if (this.testMode == 1) {
                                this.autoModeFragment.updateVolumeFlow(volumeFlow);
                            }
                            if (this.testMode == 2) {
                                this.manuModeFragment.updateVolumeFlow(volumeFlow);
                            }
                            deleteData(frontIndex, endIndex, length);
                        }
                    }
                } else {
                    int low = checkValue(lowValue);
                    int highIndex = (lowIndex + 1) % length;
                    int highValue = this.ringBuffer.showValue(highIndex);
                    if (highValue == 16) {
                        int escapedHighIndex = (highIndex + 1) % length;
                        int high = checkValue(this.ringBuffer.showValue(escapedHighIndex));
                        int endIndex = (escapedHighIndex + 1) % length;
                        if (this.ringBuffer.showValue(endIndex) == 3) {
                            int volumeFlow = high * 256 + low;
                            if (this.testMode == 1) {
                                this.autoModeFragment.updateVolumeFlow(volumeFlow);
                            }
                            if (this.testMode == 2) {
                                this.manuModeFragment.updateVolumeFlow(volumeFlow);
                            }
                            deleteData(frontIndex, endIndex, length);
                        }
                    } else {
                        // Both bytes unescaped; highValue goes through checkValue before it is
                        // combined.
                        int high = checkValue(highValue);
                        int endIndex = (highIndex + 1) % length;
                        if (this.ringBuffer.showValue(endIndex) == 3) {
                            int volumeFlow = high * 256 + low;
                            if (this.testMode == 1) {
                                this.autoModeFragment.updateVolumeFlow(volumeFlow);
                            }
                            if (this.testMode == 2) {
                                this.manuModeFragment.updateVolumeFlow(volumeFlow);
                            }
                            deleteData(frontIndex, endIndex, length);
                        }
                    }
                }
            } else {
                // A bare 73 followed by 3 removes three values, as in the other no-value branches.
                deleteData(frontIndex, lowIndex, length);
            }
        }
        // When run was posted with runOnUiThread, as CheckDataThread does, it is already on the UI
        // thread, so Activity.runOnUiThread runs ResultDataRunnable at once rather than queueing
        // it.
        if ((command == 67) || (command == 77)) {
            ResultDataRunnable runnableResultData = new ResultDataRunnable(this.mainActivity, this.ringBuffer, this.testMode);
            this.mainActivity.runOnUiThread(runnableResultData);
        }
    }

    // Removes the values from start up to and including end
    private void deleteData(int start, int end, int length) {
        // stop depends only on end and length; the loop runs until the wrapped start equals the
        // position after end.
        int stop;
        while (true) {
            // Example: start 98, end 1, length 100 deletes 98, 99, 0 and 1, then stops at 2; if
            // start already equals (end + 1) % length, nothing is deleted.
            int current = start % length;
            stop = (end + 1) % length;
            if (current == stop) {
                break;
            }
            if (this.ringBuffer.showValue(start) == 0) {
                this.ringBuffer.deleteValue(start);
            } else {
                this.ringBuffer.deleteValue(start);
            }
            start++;
            start %= length;
        }
        // this.frontIndex becomes the value after end, so the next command check in run reads one
        // past it: front 10 and end 15 leave this.frontIndex at 16 and the next command at 17.
        this.frontIndex = stop;
    }

    // Turns a signed byte into its unsigned value
    private int checkValue(int value) {
        // Values of 0 and up, including any above 255, are returned unchanged; -1 becomes 255 and
        // -128 becomes 128.
        if (value < 0) {
            value &= 255;
        }
        return value;
    }
}
