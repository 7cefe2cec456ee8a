/*
 * Records the chosen spinner item, but maps positions in reverse: 0 to 5 become classes 6 down to
 * 1, and 6 becomes 7. Each of these choices passes an empty string to setDenClassATC on the given
 * SettingsPreferences. Both getters return 0 until a selection arrives.
 */
package com.helper;

import android.view.View;
import android.widget.AdapterView;

public class CustomOnItemSelectedListenerNewLDK implements AdapterView.OnItemSelectedListener{

    private SettingsPreferences prefs;
    private int denClassATC;
    private int index;

    public CustomOnItemSelectedListenerNewLDK(SettingsPreferences prefs){
        this.prefs = prefs;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id) {
        // Saved for every position, so a position above 6 changes getPosition but leaves
        // denClassATC as before.
        index = pos;

        switch(pos){
            case 0:
                prefs.setDenClassATC("");
                // For positions 0 to 5 the class is 6 minus the position; for example, position 1
                // gives 5.
                denClassATC = 6;
                break;
            case 1:
                prefs.setDenClassATC("");
                denClassATC = 5;
                break;
            case 2:
                prefs.setDenClassATC("");
                denClassATC = 4;
                break;
            case 3:
                prefs.setDenClassATC("");
                denClassATC = 3;
                break;
            case 4:
                prefs.setDenClassATC("");
                denClassATC = 2;
                break;
            case 5:
                prefs.setDenClassATC("");
                denClassATC = 1;
                break;
            case 6:
                prefs.setDenClassATC("");
                // The last position breaks the descending pattern and yields 7.
                denClassATC = 7;
                break;
        }
    }


    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
        // Do nothing.
    }


    public int getSelectedDenClass(){

        return denClassATC;
    }


    public int getPosition(){
        return index;
    }
}
