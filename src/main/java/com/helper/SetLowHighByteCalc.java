/*
 * Encodes numbers for the device's frames and removes DLE escapes again. Also holds two input
 * helpers for the test pages: duct surface and pressure rounding.
 */
package com.helper;

import java.io.ByteArrayOutputStream;

/**
 * Builds the payload bytes of the frames sent to the device. Values go low byte first, and each
 * byte that is a control character (0x02, 0x03, 0x10, 0x15) is preceded by 0x10 (DLE).
 */
public class SetLowHighByteCalc {

    private static final byte DLE = 0x10;

    public byte[] setLowHighByte(int value) {
        // Example: 784 = 0x0310 splits into 0x10 and 0x03. Both are control bytes, so the result
        // is 0x10 0x10 0x10 0x03. Bits above the lowest 16 are dropped.
        return byteSetDLE(new byte[]{(byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF)});
    }

    public byte[] setByte(int value) {
        // Only the low eight bits of value are kept.
        return byteSetDLE(new byte[]{(byte) value});
    }

    public byte[] byteSetDLE(byte[] values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte value : values) {
            if (value == 0x02 || value == 0x03 || value == DLE || value == 0x15) {
                out.write(DLE);
            }
            out.write(value);
        }
        return out.toByteArray();
    }

    /** Undoes byteSetDLE: a DLE is dropped and the byte after it taken as it is. */
    public byte[] byteDeleteDLE(byte[] values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < values.length; i++) {
            // A DLE in the last position has no byte after it and is kept as it is.
            if (values[i] == DLE && i + 1 < values.length) {
                i++;
            }
            out.write(values[i]);
        }
        return out.toByteArray();
    }

    /** Surface in m² of a rectangular duct: 2 × (height + width) × length. */
    public float calculate(float height, float width, float length) {
        return 2 * (height + width) * length;
    }

    /** Rounds a pressure up to the next multiple of 5 Pa; a multiple stays as it is. */
    public int roundUp(int pressure) {
        // floorMod gives the distance to the next multiple of 5: 252 becomes 255, 250 stays 250,
        // and -252 becomes -250, moving toward zero.
        return pressure + Math.floorMod(-pressure, 5);
    }
}
