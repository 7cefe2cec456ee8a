/*
 * Applies the language code stored in SettingsPreferences to the process's default locale and to
 * the activity's resources, then clears the changed-language flag.
 */
package com.helper;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Puts the app's resources into the language stored by SetupFragment.
 */
public class SetLanguage {

    private static final List<String> LANGUAGES = Arrays.asList("de", "en", "fr", "it", "sv", "da");

    private Activity activity;
    private SettingsPreferences prefs;

    public SetLanguage(Activity activity, SettingsPreferences prefs) {
        this.activity = activity;
        this.prefs = prefs;
    }

    public void setDisplayLanguage() {
        String language = prefs.getLanguage();
        // Codes outside the six listed leave the locale and the resources unchanged.
        if (LANGUAGES.contains(language)) {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Resources resources = activity.getResources();
            // The configuration is copied, so the resources' own object is not altered before
            // updateConfiguration applies the copy.
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.setLocale(locale);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        // The flag is cleared whether or not the code was applied.
        if (prefs.getChangedLanguage()) {
            prefs.setChangedLanguage(false);
        }
    }
}
