/*
 * Stores and reads the app's persistent settings and test values through one Android
 * SharedPreferences store named "mainPrefs", with a getter and a setter for each key. Each getter
 * returns a fixed fallback when its key was never written, and the fallbacks differ by key: an
 * empty string, a single space, false, true, 0, -1 or 42. Every setter writes through apply(), so
 * the new value can be read back at once in the same process while the disk write finishes in the
 * background. Only the constructor needs an Activity, and it must run before any other method is
 * called.
 */
package com.helper;

import android.app.Activity;
import android.content.SharedPreferences;

import com.airleben.airlpt216.R;

public class SettingsPreferences {

    /**
     * Static, so one value is shared by every instance and by code that never creates one. Only
     * setActivityState assigns it, and that method also saves the same value under
     * "activityState".
     */
    public static boolean ACTIVITY_FIRST_START;
    /**
     * Handle to the "mainPrefs" store, set once in the constructor. Every getter and setter goes
     * through it.
     */
    private SharedPreferences prefs;
    /**
     * Fallback for getLanguage, read from a string resource at construction because getLanguage
     * has no Activity or Context to read it from later.
     */
    private String languageDefault;


    /** Constructor to initialize the preferences for usage **/
    public SettingsPreferences(Activity activity)
    {
        // Instances created with the same name share one underlying store, so a value set through
        // one SettingsPreferences is seen by any other. The store lives in a file owned by this
        // app, and the key strings below are its format: if a key string changes, the value saved
        // under the old key can no longer be read.
        prefs = activity.getSharedPreferences("mainPrefs", Activity.MODE_PRIVATE);
        languageDefault = activity.getString(R.string.languageKey_default);
    }

    /** Get the preference of a language **/
    public String getLanguage()
    {
        // Until setLanguage has been called, this returns the resource value captured in the
        // constructor.
        return prefs.getString("language", languageDefault);
    }

    /** Save the preference of a language **/
    public void setLanguage(String language)
    {
        // apply() changes the in-memory copy before it returns and queues the disk write, so a
        // getLanguage call right after this sees the new value.
        prefs.edit().putString("language", language).apply();
    }


    /**
     * Package-private, so only classes in com.helper can read this flag. It is false until
     * setChangedLanguage(true) is called.
     */
    boolean getChangedLanguage()
    {
        return prefs.getBoolean("changeLanguage", false);
    }

    public void setChangedLanguage(boolean bool)
    {
        prefs.edit().putBoolean("changeLanguage", bool).apply();
    }

    /**
     * The static field is assigned first and its value is then persisted, so memory and storage
     * hold the same boolean after the call.
     */
    public void setActivityState(boolean started)
    {
        ACTIVITY_FIRST_START = started;
        prefs.edit().putBoolean("activityState", ACTIVITY_FIRST_START).apply();
    }


    /**
     * Falls back to an empty string when no device address was saved.
     */
    public String getDeviceAddress()
    {
        return prefs.getString("DeviceAddress", "");
    }

    public void setDeviceAddress(String address)
    {
        prefs.edit().putString("DeviceAddress", address).apply();
    }


    /**
     * Both this flag and getMobileDataState fall back to false until their setter runs.
     */
    public boolean getWifiState()
    {
        return prefs.getBoolean("StatusWifi", false);
    }

    public void setWifiState(boolean WifiStatus)
    {
        prefs.edit().putBoolean("StatusWifi", WifiStatus).apply();
    }

    public boolean getMobileDataState()
    {
        return prefs.getBoolean("MobileConnectState", false);
    }

    public void setMobileDataState(boolean mobilStatus)
    {
        prefs.edit().putBoolean("MobileConnectState", mobilStatus).apply();
    }


    /**
     * The fallback is a one-space string, not an empty one, so isEmpty() on an unset value returns
     * false. The same single-space fallback is used by getHWVersion, getSWVersion, getSerialNr,
     * getTestErrors, getBtDeviceStatus, getSollPruefdruck, getPrueflingsOberflaeche, getDenClass
     * and getDenClassATC.
     */
    public  String getCompany()
    {
        return prefs.getString("Company", " ");
    }

    public void setCompany(String company)
    {
        prefs.edit().putString("Company", company).apply();
    }


    public String getHWVersion()
    {
        return prefs.getString("HWVersion", " ");
    }

    public  void setHWVersion(String hwVersion)
    {
        prefs.edit().putString("HWVersion", hwVersion).apply();
    }


    public String getSWVersion()
    {
        return prefs.getString("SWVersion", " ");
    }

    public void setSWVersion(String swVersion)
    {
        prefs.edit().putString("SWVersion", swVersion).apply();
    }


    public String getSerialNr()
    {
        // The German key string is kept as it stands because it is the stored name. Renaming it
        // would orphan serial numbers that are already saved.
        return prefs.getString("Seriennummer", " ");
    }

    public void setSerialNr(String serialNr)
    {
        prefs.edit().putString("Seriennummer", serialNr).apply();
    }


    public String getTestErrors()
    {
        return prefs.getString("TestFehler", " ");
    }

    public void setTestErrors(String errorcode)
    {
        prefs.edit().putString("TestFehler", errorcode).apply();
    }


    /**
     * The index is stored as an int under its own key, separate from the error string held by
     * setTestErrors.
     */
    public void setTestErrorsIndex(int ind)
    {
        prefs.edit().putInt("TestFehlerIndex", ind).apply();
    }

    public int getTestErrorsIndex()
    {
        // The fallback is -1 rather than 0, so a caller can tell "never set" apart from a stored
        // index of 0.
        return prefs.getInt("TestFehlerIndex", -1);
    }



    public String getBtDeviceStatus()
    {
        return prefs.getString("BtDeviceStatus", " ");
    }

    public void setBtDeviceStatus(String deviceStatus)
    {
        prefs.edit().putString("BtDeviceStatus", deviceStatus).apply();
    }


    public int getTestMode()
    {
        // Falls back to 42 when nothing was stored. getTestdauerAuswertung and
        // getDurchsPruefdruckAuswertung use the same fallback.
        return prefs.getInt("TestMode", 42);
    }

    public void setTestMode(int i)
    {
        prefs.edit().putInt("TestMode", i).apply();
    }


    /**
     * Despite the "is" prefix, this returns an int. It falls back to 0 when setTestActive was
     * never called.
     */
    public int isTestActive()
    {
        return prefs.getInt("LaufendePruefung", 0);
    }

    public void setTestActive(int testActive)
    {
        prefs.edit().putInt("LaufendePruefung", testActive).apply();
    }


    public String getSollPruefdruck()
    {
        return prefs.getString("SollPruefdruck", " ");
    }

    public void setSollPruefdruck(String sollPruefdruck)
    {
        prefs.edit().putString("SollPruefdruck", sollPruefdruck).apply();
    }


    public String getPrueflingsOberflaeche()
    {
        return prefs.getString("PrueflingsOberflaeche", " ");
    }

    public void setPrueflingsOberflaeche(String surface)
    {
        prefs.edit().putString("PrueflingsOberflaeche", surface).apply();
    }


    public int getFactorLdkZInt()
    {
        // Falls back to 0, unlike the nearby int getters whose fallback is 42.
        return prefs.getInt("FaktorLdkZInt", 0);
    }

    public void setFactorLdkZInt(int factor)
    {
        prefs.edit().putInt("FaktorLdkZInt", factor).apply();
    }


    public String getDenClass()
    {
        return prefs.getString("Dichtheitsklasse", " ");
    }

    /**
     * Package-private, as is setDenClassATC, so only code in com.helper can change these two
     * values. Any class can still read them through the public getters.
     */
    void setDenClass(String denClass)
    {
        prefs.edit().putString("Dichtheitsklasse", denClass).apply();
    }

    public String getDenClassATC()
    {
        return prefs.getString("DichtheitsklasseATC", " ");
    }

    void setDenClassATC(String denClassATC)
    {
        prefs.edit().putString("DichtheitsklasseATC", denClassATC).apply();
    }

    public int getTestdauerAuswertung()
    {
        return prefs.getInt("TestdauerAuswertung", 42);
    }

    public void setTestdauerAuswertung(int timing)
    {
        prefs.edit().putInt("TestdauerAuswertung", timing).apply();
    }


    public int getDurchsPruefdruckAuswertung()
    {
        return prefs.getInt("DurchschnittlicherPruefdruckAuswertung", 42);
    }

    public void setDurchsPruefdruckAuswertung(int testdruck)
    {
        prefs.edit().putInt("DurchschnittlicherPruefdruckAuswertung", testdruck).apply();
    }


    public float getDurchsLeckvolumenlsAuswertung()
    {
        // The int literal 42 is widened to the float 42.0f, so an unset value reads back as 42.0f.
        // The other two average getters, for the M/H and M/S keys, fall back to 0.0f.
        return prefs.getFloat("DurchschnLeckvolumenAuswertungL/S", 42);
    }

    public void setDurchsLeckvolumenlsAuswertung(float leckvolumen)
    {
        prefs.edit().putFloat("DurchschnLeckvolumenAuswertungL/S", leckvolumen).apply();
    }


    public float getDurchsLeckvolumenmhAuswertung()
    {
        // Each Durchs...Auswertung float has its own key, so the three values are saved and read
        // independently.
        return prefs.getFloat("DurchschnLeckvolumenAuswertungM/H", 0);
    }

    public void setDurchsLeckvolumenmhAuswertung(float leckvolumen)
    {
        prefs.edit().putFloat("DurchschnLeckvolumenAuswertungM/H", leckvolumen).apply();
    }


    public float getDurchsLeckvolumenmsAuswertung()
    {
        return prefs.getFloat("DurchschnLeckvolumenAuswertungM/S", 0);
    }

    public void setDurchsLeckvolumenmsAuswertung(float leckvolumen)
    {
        prefs.edit().putFloat("DurchschnLeckvolumenAuswertungM/S", leckvolumen).apply();
    }


    public String getTestAuswertung1()
    {
        // Falls back to an empty string, not the single space used by getTestErrors and the other
        // string getters above.
        return prefs.getString("TestAuswertung1", "");
    }

    public void setTestAuswertung1(String string)
    {
        prefs.edit().putString("TestAuswertung1", string).apply();
    }


    /**
     * Fifteen getter and setter pairs follow, one for each class letter A, B, C, D and Z combined
     * with each suffix L/S, M/H and M/S. Each key is "GrenzwertVolumenKlasse" plus the letter plus
     * the suffix, so getGrenzwertmhKlasseC reads "GrenzwertVolumenKlasseCM/H". Any unset value
     * reads 0.0f.
     */
    public float getGrenzwertlsKlasseA()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseAL/S", 0);
    }

    public void setGrenzwertlsKlasseA(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseAL/S", grenzwert).apply();
    }


    public float getGrenzwertlsKlasseB()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseBL/S", 0);
    }

    public void setGrenzwertlsKlasseB(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseBL/S", grenzwert).apply();
    }


    public float getGrenzwertlsKlasseC()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseCL/S", 0);
    }

    public void setGrenzwertlsKlasseC(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseCL/S", grenzwert).apply();
    }


    public float getGrenzwertlsKlasseD()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseDL/S", 0);
    }

    public void setGrenzwertlsKlasseD(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseDL/S", grenzwert).apply();
    }


    public float getGrenzwertlsKlasseZ()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseZL/S", 0);
    }

    public void setGrenzwertlsKlasseZ(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseZL/S", grenzwert).apply();
    }


    /**
     * This group reads and writes the keys ending in M/H. They are stored separately from the L/S
     * keys above, so saving one never changes the other.
     */
    public float getGrenzwertmhKlasseA()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseAM/H", 0);
    }

    public void setGrenzwertmhKlasseA(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseAM/H", grenzwert).apply();
    }


    public float getGrenzwertmhKlasseB()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseBM/H", 0);
    }

    public void setGrenzwertmhKlasseB(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseBM/H", grenzwert).apply();
    }


    public float getGrenzwertmhKlasseC()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseCM/H", 0);
    }

    public void setGrenzwertmhKlasseC(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseCM/H", grenzwert).apply();
    }


    public float getGrenzwertmhKlasseD()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseDM/H", 0);
    }

    public void setGrenzwertmhKlasseD(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseDM/H", grenzwert).apply();
    }

    public float getGrenzwertmhKlasseZ()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseZM/H", 0);
    }

    public void setGrenzwertmhKlasseZ(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseZM/H", grenzwert).apply();
    }


    /**
     * This group reads and writes the keys ending in M/S, again one key per class letter.
     */
    public float getGrenzwertmsKlasseA()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseAM/S", 0);
    }

    public void setGrenzwertmsKlasseA(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseAM/S", grenzwert).apply();
    }


    public float getGrenzwertmsKlasseB()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseBM/S", 0);
    }

    public void setGrenzwertmsKlasseB(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseBM/S", grenzwert).apply();
    }


    public float getGrenzwertmsKlasseC()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseCM/S", 0);
    }

    public void setGrenzwertmsKlasseC(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseCM/S", grenzwert).apply();
    }


    public float getGrenzwertmsKlasseD()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseDM/S", 0);
    }

    public void setGrenzwertmsKlasseD(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseDM/S", grenzwert).apply();
    }


    public float getGrenzwertmsKlasseZ()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseZM/S", 0);
    }

    public void setGrenzwertmsKlasseZ(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseZM/S", grenzwert).apply();
    }


    /**
     * Twenty-one more pairs follow, for ATC1 to ATC6 and ATCZ with each of the three suffixes. For
     * example, setGrenzwertmsKlasseATC4 writes "GrenzwertVolumenKlasseATC4M/S". Every getter falls
     * back to 0.0f.
     */
    public float getGrenzwertlsKlasseATC1()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseATC1L/S", 0);
    }

    public void setGrenzwertlsKlasseATC1(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseATC1L/S", grenzwert).apply();
    }


    public float getGrenzwertlsKlasseATC2()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseATC2L/S", 0);
    }

    public void setGrenzwertlsKlasseATC2(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseATC2L/S", grenzwert).apply();
    }


    public float getGrenzwertlsKlasseATC3()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseATC3L/S", 0);
    }

    public void setGrenzwertlsKlasseATC3(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseATC3L/S", grenzwert).apply();
    }


    public float getGrenzwertlsKlasseATC4()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseATC4L/S", 0);
    }

    public void setGrenzwertlsKlasseATC4(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseATC4L/S", grenzwert).apply();
    }


    public float getGrenzwertlsKlasseATC5()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseATC5L/S", 0);
    }

    public void setGrenzwertlsKlasseATC5(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseATC5L/S", grenzwert).apply();
    }


    public float getGrenzwertlsKlasseATC6()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseATC6L/S", 0);
    }

    public void setGrenzwertlsKlasseATC6(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseATC6L/S", grenzwert).apply();
    }


    public float getGrenzwertlsKlasseATCZ()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseATCZL/S", 0);
    }

    public void setGrenzwertlsKlasseATCZ(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseATCZL/S", grenzwert).apply();
    }


    /**
     * The M/H variants of the ATC keys, each kept separate from the L/S and M/S keys of the same
     * class.
     */
    public float getGrenzwertmhKlasseATC1()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseATC1M/H", 0);
    }

    public void setGrenzwertmhKlasseATC1(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseATC1M/H", grenzwert).apply();
    }


    public float getGrenzwertmhKlasseATC2()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseATC2M/H", 0);
    }

    public void setGrenzwertmhKlasseATC2(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseATC2M/H", grenzwert).apply();
    }


    public float getGrenzwertmhKlasseATC3()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseATC3M/H", 0);
    }

    public void setGrenzwertmhKlasseATC3(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseATC3M/H", grenzwert).apply();
    }


    public float getGrenzwertmhKlasseATC4()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseATC4M/H", 0);
    }

    public void setGrenzwertmhKlasseATC4(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseATC4M/H", grenzwert).apply();
    }

    public float getGrenzwertmhKlasseATC5()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseATC5M/H", 0);
    }

    public void setGrenzwertmhKlasseATC5(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseATC5M/H", grenzwert).apply();
    }

    public float getGrenzwertmhKlasseATC6()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseATC6M/H", 0);
    }

    public void setGrenzwertmhKlasseATC6(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseATC6M/H", grenzwert).apply();
    }

    public float getGrenzwertmhKlasseATCZ()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseATCZM/H", 0);
    }

    public void setGrenzwertmhKlasseATCZ(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseATCZM/H", grenzwert).apply();
    }


    /**
     * The M/S variants of the ATC keys, the last group of these limit values.
     */
    public float getGrenzwertmsKlasseATC1()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseATC1M/S", 0);
    }

    public void setGrenzwertmsKlasseATC1(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseATC1M/S", grenzwert).apply();
    }


    public float getGrenzwertmsKlasseATC2()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseATC2M/S", 0);
    }

    public void setGrenzwertmsKlasseATC2(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseATC2M/S", grenzwert).apply();
    }


    public float getGrenzwertmsKlasseATC3()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseATC3M/S", 0);
    }

    public void setGrenzwertmsKlasseATC3(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseATC3M/S", grenzwert).apply();
    }


    public float getGrenzwertmsKlasseATC4()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseATC4M/S", 0);
    }

    public void setGrenzwertmsKlasseATC4(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseATC4M/S", grenzwert).apply();
    }


    public float getGrenzwertmsKlasseATC5()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseATC5M/S", 0);
    }

    public void setGrenzwertmsKlasseATC5(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseATC5M/S", grenzwert).apply();
    }


    public float getGrenzwertmsKlasseATC6()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseATC6M/S", 0);
    }

    public void setGrenzwertmsKlasseATC6(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseATC6M/S", grenzwert).apply();
    }


    public float getGrenzwertmsKlasseATCZ()
    {
        return prefs.getFloat("GrenzwertVolumenKlasseATCZM/S", 0);
    }

    public void setGrenzwertmsKlasseATCZ(float grenzwert)
    {
        prefs.edit().putFloat("GrenzwertVolumenKlasseATCZM/S", grenzwert).apply();
    }


    public boolean getIsLogoSaved()
    {
        // This flag and getLogoName are stored under separate keys, so setting one does not change
        // the other.
        return prefs.getBoolean("IsLogoSaved", false);
    }

    public void setIsLogoSaved(boolean saved)
    {
        prefs.edit().putBoolean("IsLogoSaved", saved).apply();
    }


    public String getLogoName()
    {
        // The method is named for a name, but the key is "LogoPath". Keep that key string, or
        // logos saved earlier will no longer be found.
        return prefs.getString("LogoPath", "");
    }

    public void setLogoName(String name)
    {
        prefs.edit().putString("LogoPath", name).apply();
    }


    public boolean getDirectoryCreated()
    {
        // Falls back to false, so the flag reads false until setDirectoryCreated(true) is called.
        return prefs.getBoolean("DirectoryCreated", false);
    }

    public void setDirectoryCreated(boolean created)
    {
        prefs.edit().putBoolean("DirectoryCreated", created).apply();
    }


    public String getLogHeadZeile1()
    {
        // Seven getter and setter pairs follow, one for each key "LogHeadZeile1" to
        // "LogHeadZeile7". Each is independent and falls back to an empty string.
        return prefs.getString("LogHeadZeile1", "");
    }

    public void setLogHeadZeile1(String zeile)
    {
        prefs.edit().putString("LogHeadZeile1", zeile).apply();
    }


    public String getLogHeadZeile2()
    {
        return prefs.getString("LogHeadZeile2", "");
    }

    public void setLogHeadZeile2(String zeile)
    {
        prefs.edit().putString("LogHeadZeile2", zeile).apply();
    }


    public String getLogHeadZeile3()
    {
        return prefs.getString("LogHeadZeile3", "");
    }

    public void setLogHeadZeile3(String zeile)
    {
        prefs.edit().putString("LogHeadZeile3", zeile).apply();
    }


    public String getLogHeadZeile4()
    {
        return prefs.getString("LogHeadZeile4", "");
    }

    public void setLogHeadZeile4(String zeile)
    {
        prefs.edit().putString("LogHeadZeile4", zeile).apply();
    }


    public String getLogHeadZeile5()
    {
        return prefs.getString("LogHeadZeile5", "");
    }

    public void setLogHeadZeile5(String zeile)
    {
        prefs.edit().putString("LogHeadZeile5", zeile).apply();
    }


    public String getLogHeadZeile6()
    {
        return prefs.getString("LogHeadZeile6", "");
    }

    public void setLogHeadZeile6(String zeile)
    {
        prefs.edit().putString("LogHeadZeile6", zeile).apply();
    }


    public String getLogHeadZeile7()
    {
        return prefs.getString("LogHeadZeile7", "");
    }

    public void setLogHeadZeile7(String zeile)
    {
        prefs.edit().putString("LogHeadZeile7", zeile).apply();
    }


    public String getInspectionsDate()
    {
        // The date is stored as the caller passes it, as a plain string. Nothing here parses or
        // checks its format.
        return prefs.getString("InspektionsDatum", "");
    }

    public void setInspectionsDate(String datum)
    {
        prefs.edit().putString("InspektionsDatum", datum).apply();
    }


    public int getAnzTestGesamt()
    {
        // Falls back to 0 when no count has been saved.
        return prefs.getInt("AnzahlTestGesamt", 0);
    }

    public void setAnzTestGesamt(int amount)
    {
        prefs.edit().putInt("AnzahlTestGesamt", amount).apply();
    }


    public int[] getDataArray()
    {
        // Always returns a new 11-element array, filled from keys "DataArrayStelle0" to
        // "DataArrayStelle10". Any key that was never written gives 0 in its slot.
        int[] array = new int[11];
        for (int i = 0; i < 11; i++)
        {
            String key = "DataArrayStelle";
            // The index is appended to the key, so when i is 3 the key becomes "DataArrayStelle3".
            key += i;
            array[i] = prefs.getInt(key, 0);
        }

        return array;
    }

    public void setDataArray(int[] dataArray)
    {
        // j follows the position in dataArray, so element k is stored under "DataArrayStelle" + k.
        int j = 0;
        for (int value : dataArray)
        {
            String key = "DataArrayStelle";
            key += j;
            // Each element is saved with its own edit and apply(), so a reader in the same process
            // can see some elements updated before others. getDataArray only reads indices 0 to
            // 10, so a longer array has its extra keys written but never read back.
            prefs.edit().putInt(key, value).apply();
            j++;
        }
    }


    /**
     * The automatic-test settings follow: pressure, overpressure, surface and density class, each
     * under a key ending in "AutoTest".
     */
    public void setPressureAutoTest(String pressure)
    {
        prefs.edit().putString("PressureAutoTest", pressure).apply();
    }

    public String getPressureAutoTest()
    {
        return prefs.getString("PressureAutoTest", "");
    }


    public void setOverpressureAutoTest(boolean overpressure)
    {
        prefs.edit().putBoolean("OverpressureAutoTest", overpressure).apply();
    }

    public boolean getOverpressureAutoTest()
    {
        // Falls back to true, unlike the other boolean getters here, which fall back to false.
        return prefs.getBoolean("OverpressureAutoTest", true);
    }


    public void setSurfaceAutoTest(String surface)
    {
        prefs.edit().putString("SurfaceAutoTest", surface).apply();
    }

    public String getSurfaceAutoTest()
    {
        return prefs.getString("SurfaceAutoTest", "");
    }


    public void setDensityClassAutoTest(int densityClass)
    {
        prefs.edit().putInt("DensityClassAutoTest", densityClass).apply();
    }

    public int getDensityClassAutoTest()
    {
        // Falls back to -1, so a caller can tell "never chosen" apart from a stored class 0.
        return prefs.getInt("DensityClassAutoTest", -1);
    }


    /**
     * The manual-test settings follow, using the same layout and fallbacks as the AutoTest group
     * above but separate "ManuTest" keys.
     */
    public void setPressureManuTest(String pressure)
    {
        prefs.edit().putString("PressureManuTest", pressure).apply();
    }

    public String getPressureManuTest()
    {
        return prefs.getString("PressureManuTest", "");
    }


    public void setOverpressureManuTest(boolean overpressure)
    {
        prefs.edit().putBoolean("OverpressureManuTest", overpressure).apply();
    }

    public boolean getOverpressureManuTest()
    {
        // Also falls back to true when nothing has been stored.
        return prefs.getBoolean("OverpressureManuTest", true);
    }


    public void setSurfaceManuTest(String surface)
    {
        prefs.edit().putString("SurfaceManuTest", surface).apply();
    }

    public String getSurfaceManuTest()
    {
        return prefs.getString("SurfaceManuTest", "");
    }


    public void setDensityClassManuTest(int densityClass)
    {
        prefs.edit().putInt("DensityClassManuTest", densityClass).apply();
    }

    public int getDensityClassManuTest()
    {
        // Falls back to -1, like its AutoTest counterpart.
        return prefs.getInt("DensityClassManuTest", -1);
    }

}
