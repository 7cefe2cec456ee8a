/*
 * Shared constants: integer message-type codes, string keys for extras, and factor values per
 * density class kept as text.
 */
package com.helper;

public interface Constants {

    // Message types
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * The message types take the distinct values 1 to 5, so a new type needs an unused number.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    public static final String DEVICE_NAME = "device_name";
    public static final String DEVICE_SOCKET = "device_socket";

    public static final String DEVICE_ADDRESS = "device_address";

    //Key names
    public static final String TOAST = "toast";

    /**
     * Interface fields are implicitly public static final even without the keywords. These factors
     * are written with decimal commas.
     */
    public static String faktorDichtheitsklasseA = "0,027";
    public static String faktorDichtheitsklasseB = "0,009";
    public static String faktorDichtheitsklasseC = "0,003";
    public static String faktorDichtheitsklasseD = "0,001";

    /**
     * ATC2 to ATC5 repeat the D, C, B and A factors in that order, and ATC6 is larger than all of
     * them.
     */
    public static String faktorDichtheitsklasseATC1 = "";
    public static String faktorDichtheitsklasseATC2 = "0,001";
    public static String faktorDichtheitsklasseATC3 = "0,003";
    public static String faktorDichtheitsklasseATC4 = "0,009";
    public static String faktorDichtheitsklasseATC5 = "0,027";
    public static String faktorDichtheitsklasseATC6 = "0,0675";
}
