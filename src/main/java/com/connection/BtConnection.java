package com.connection;

import java.util.HashMap;
import java.util.Map;

public class BtConnection {

    public enum mKommandos{
        kommandoStart, kommandoEnde, btTest, testAuto, testManu, leakMode, setupMode, testResults,
        density, testPressure, surface, motorSpeed, startTest, finishTest, result, startPrint, dateTime,
        language, actualVolume, actualPressure, remainTime, testDurationLeak, testDurationAuMa,
        hardwareVersion, softwareVersion, serienNummer, nameFirma, anzTestGesamt, lastService, logHeader1,
        logHeader2, logHeader3, logHeader4, logHeader5, logHeader6, logHeader7, testPressureLeak,
        stringEnd,

        faktorLdkZ

    };

    public Map<mKommandos, byte[]> dict = new HashMap<mKommandos, byte[]>() {{
        put(mKommandos.btTest, new byte[]{});
        put(mKommandos.testAuto, new byte[]{});
        put(mKommandos.testManu, new byte[]{});
        put(mKommandos.leakMode, new byte[]{});
        put(mKommandos.setupMode, new byte[]{});
        put(mKommandos.testResults, new byte[]{});
        put(mKommandos.anzTestGesamt, new byte[]{});
        put(mKommandos.lastService, new byte[]{});
        put(mKommandos.startTest, new byte[]{});
        put(mKommandos.finishTest, new byte[]{});
        put(mKommandos.startPrint, new byte[]{});

        put(mKommandos.faktorLdkZ, new byte[]{});

        put(mKommandos.hardwareVersion, new byte[]{});
        put(mKommandos.softwareVersion, new byte[]{});
        put(mKommandos.serienNummer, new byte[]{});
        put(mKommandos.nameFirma, new byte[]{});
        put(mKommandos.logHeader1, new byte[]{});
        put(mKommandos.logHeader2, new byte[]{});
        put(mKommandos.logHeader3, new byte[]{});
        put(mKommandos.logHeader4, new byte[]{});
        put(mKommandos.logHeader5, new byte[]{});
        put(mKommandos.logHeader6, new byte[]{});
        put(mKommandos.logHeader7, new byte[]{});
    }};


    public Map<mKommandos, Byte> dictE = new HashMap<mKommandos, Byte>() {{
        put(mKommandos.stringEnd, (byte) 0);
        put(mKommandos.kommandoStart, (byte) 2);            //02
        put(mKommandos.kommandoEnde, (byte) 3);             // 03

        put(mKommandos.density, (byte) 55);                 //0x37
        put(mKommandos.testPressure, (byte) 56);                //0x38
        put(mKommandos.surface, (byte) 57);                     //0x39
        put(mKommandos.testPressureLeak, (byte) 58);            //0x3A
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
