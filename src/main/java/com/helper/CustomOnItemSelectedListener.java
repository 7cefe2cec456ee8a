/*
 * Records the chosen spinner item, turning positions 0 to 4 into class numbers 1 to 5 and passing
 * an empty string to setDenClass on each such choice. The getters return the last class and
 * position, and both are 0 before any selection.
 */
package com.helper;

import android.view.View;
import android.widget.AdapterView;

/*
    Class for the density Spinner
 */
public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener{

    private SettingsPreferences prefs;
    private int denClass;
    private int index;

    public CustomOnItemSelectedListener(SettingsPreferences prefs){
        this.prefs = prefs;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id) {
        // Stored before the switch, so a position above 4 still updates getPosition while
        // getSelectedDenClass keeps its previous value.
        index = pos;

        switch(pos){
            case 0:
                prefs.setDenClass("");
                // The class is the position plus one; for example, position 2 gives class 3.
                denClass = 1;
                break;
            case 1:
                prefs.setDenClass("");
                denClass = 2;
                break;
            case 2:
                prefs.setDenClass("");
                denClass = 3;
                break;
            case 3:
                prefs.setDenClass("");
                denClass = 4;
                break;
            case 4:
                prefs.setDenClass("");
                denClass = 5;
                break;
        }
    }


    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
        // Do nothing.
    }


    public int getSelectedDenClass(){

        return denClass;
    }


    public int getPosition(){
        return index;
    }
}
