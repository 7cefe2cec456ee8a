/*
 * Circular byte store with a write index (anz) and a read index (front), each wrapping at 512.
 * Every method that touches the indices or slots is synchronized, so several threads can share one
 * ring.
 */
package com.helper;

import java.util.Arrays;

/**
 * Fixed ring of the bytes received from the device. A slot holding 0 counts as empty. New bytes
 * go to the write position (getAnz), the parsers read from the front and delete what they have
 * read, which moves the front on.
 */
public class RingBuffer {

    private static final int LENGTH = 512;

    private final byte[] values = new byte[LENGTH];
    private int front = 0;
    private int anz = 0;

    public synchronized void enQueue(byte value) {
        values[anz] = value;
        anz = (anz + 1) % LENGTH;
    }

    public synchronized int showValue(int index) {
        // Any index is reduced modulo 512, so callers may count past the end. The byte comes back
        // sign-extended, so 0xD2 reads as -46.
        return values[index % LENGTH];
    }

    /**
     * Empties a slot. Deleting the front moves the front on, but never past the write position.
     */
    public synchronized void deleteValue(int index) {
        index = index % LENGTH;
        values[index] = 0;
        // Example: with front 5 and anz 8, deleteValue(517) clears slot 5 and moves front to 6.
        // Deleting any other slot leaves front where it is.
        if (index == front && front != anz) {
            front = (front + 1) % LENGTH;
        }
    }

    public synchronized int getFront() {
        return front;
    }

    public int getLength() {
        return LENGTH;
    }

    public synchronized int getAnz() {
        return anz;
    }

    public synchronized void clearRingBuffer() {
        Arrays.fill(values, (byte) 0);
        front = 0;
        anz = 0;
    }
}
