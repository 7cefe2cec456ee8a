/*
 * Holds the byte codes of a framed command set as two lookup tables keyed by one enum. dict maps a
 * command to a complete three-byte frame. dictE maps a command to a single byte value, including
 * the frame start and end markers and a string terminator. Where a command appears in both tables,
 * the middle byte of its dict frame equals its dictE value, so the two tables must be changed
 * together.
 */
package com.connection;

import java.util.HashMap;
import java.util.Map;

public class BtConnection {

    /**
     * Every constant is a key in at least one of the two maps below, and get returns null for a
     * constant absent from that map.
     */
    public enum mKommandos{
        kommandoStart, kommandoEnde, btTest, testAuto, testManu, leakMode, setupMode, testResults,
        density, testPressure, surface, motorSpeed, startTest, finishTest, result, startPrint, dateTime,
        language, actualVolume, actualPressure, remainTime, testDurationLeak, testDurationAuMa,
        hardwareVersion, softwareVersion, serienNummer, nameFirma, anzTestGesamt, lastService, logHeader1,
        logHeader2, logHeader3, logHeader4, logHeader5, logHeader6, logHeader7, testPressureLeak,
        stringEnd,

        faktorLdkZ

    };

    /**
     * Each value is the kommandoStart byte, one command code, then the kommandoEnde byte; for
     * example, btTest is 0x02, 0x31, 0x03. The double-brace initialiser builds a separate
     * anonymous HashMap for each BtConnection instance. get returns the stored array itself, so
     * writing into it changes the frame for every later lookup on that map.
     */
    public Map<mKommandos, byte[]> dict = new HashMap<mKommandos, byte[]>() {{
        put(mKommandos.btTest, new byte[]{0x02, 0x31, 0x03});
        put(mKommandos.testAuto, new byte[]{0x02, 0x32, 0x03});
        put(mKommandos.testManu, new byte[]{0x02, 0x33, 0x03});
        put(mKommandos.leakMode, new byte[]{0x02, 0x34, 0x03});
        put(mKommandos.setupMode, new byte[]{0x02, 0x35, 0x03});
        put(mKommandos.testResults, new byte[]{0x02, 0x36, 0x03});
        put(mKommandos.anzTestGesamt, new byte[]{0x02, 0x3C, 0x03});
        put(mKommandos.lastService, new byte[]{0x02, 0x3E, 0x03});
        put(mKommandos.startTest, new byte[]{0x02, 0x42, 0x03});
        put(mKommandos.finishTest, new byte[]{0x02, 0x43, 0x03});
        put(mKommandos.startPrint, new byte[]{0x02, 0x45, 0x03});

        put(mKommandos.faktorLdkZ, new byte[]{0x02, 0x48, 0x03});

        put(mKommandos.hardwareVersion, new byte[]{0x02, 0x4E, 0x03});
        put(mKommandos.softwareVersion, new byte[]{0x02, 0x4F, 0x03});
        put(mKommandos.serienNummer, new byte[]{0x02, 0x50, 0x03});
        put(mKommandos.nameFirma, new byte[]{0x02, 0x51, 0x03});
        put(mKommandos.logHeader1, new byte[]{0x02, 0x57, 0x03});
        put(mKommandos.logHeader2, new byte[]{0x02, 0x58, 0x03});
        put(mKommandos.logHeader3, new byte[]{0x02, 0x59, 0x03});
        put(mKommandos.logHeader4, new byte[]{0x02, 0x5A, 0x03});
        put(mKommandos.logHeader5, new byte[]{0x02, 0x5B, 0x03});
        put(mKommandos.logHeader6, new byte[]{0x02, 0x5C, 0x03});
        put(mKommandos.logHeader7, new byte[]{0x02, 0x5D, 0x03});
    }};


    /**
     * All values lie between 0 and 93, so each (byte) cast keeps its number unchanged. Unboxing
     * the null that get returns for a missing key into a primitive byte throws
     * NullPointerException.
     */
    public Map<mKommandos, Byte> dictE = new HashMap<mKommandos, Byte>() {{
        put(mKommandos.stringEnd, (byte) 0);
        // These two values are the first and last bytes of every frame in dict.
        put(mKommandos.kommandoStart, (byte) 2);            //02
        put(mKommandos.kommandoEnde, (byte) 3);             // 03

        put(mKommandos.density, (byte) 55);                 //0x37
        put(mKommandos.testPressure, (byte) 56);                //0x38
        put(mKommandos.surface, (byte) 57);                     //0x39
        put(mKommandos.testPressureLeak, (byte) 58);            //0x3A
        // anzTestGesamt, lastService, faktorLdkZ, hardwareVersion to nameFirma and logHeader1 to
        // logHeader7 also have frames in dict, and the middle byte of each frame is this same
        // number; for example, 60 is 0x3C.
        put(mKommandos.anzTestGesamt, (byte) 60);               //0x3C
        put(mKommandos.lastService, (byte) 62);
        put(mKommandos.motorSpeed, (byte) 65);                   //0x41

        put(mKommandos.result, (byte) 68);                       //0x44
        put(mKommandos.dateTime, (byte) 70);                     //0x46
        put(mKommandos.language, (byte) 71);                     //0x47

        put(mKommandos.faktorLdkZ, (byte) 72);//Zusammengefasster ATC-Faktor

        put(mKommandos.actualVolume, (byte) 73);                 //0x49
        put(mKommandos.actualPressure, (byte) 74);               //0x4A
        put(mKommandos.remainTime, (byte) 75);                   //0x4B
        put(mKommandos.testDurationLeak, (byte) 76);             //0x4C
        put(mKommandos.testDurationAuMa, (byte) 77);
        put(mKommandos.hardwareVersion, (byte) 78);              //0x4E
        put(mKommandos.softwareVersion, (byte) 79);              //0x4F
        put(mKommandos.serienNummer, (byte) 80);                 //0x50
        put(mKommandos.nameFirma, (byte) 81);                    //0x51

        put(mKommandos.logHeader1, (byte) 87);                   //0x57
        put(mKommandos.logHeader2, (byte) 88);                   //0x58
        put(mKommandos.logHeader3, (byte) 89);                   //0x59
        put(mKommandos.logHeader4, (byte) 90);                   //0x5A
        put(mKommandos.logHeader5, (byte) 91);                   //0x5B
        put(mKommandos.logHeader6, (byte) 92);                   //0x5C
        put(mKommandos.logHeader7, (byte) 93);                   //0x5D
    }};
}
