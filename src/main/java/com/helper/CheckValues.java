/*
 * Range-checks numbers and warns the user in a dialog when one falls outside the accepted range.
 * Each out-of-range value opens an AlertDialog built on the given context with text from
 * MainActivity resources. It also sets a static flag that stays true until that dialog is
 * confirmed or cancelled, and isShowAlert exposes the flag.
 */
package com.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welredor.MainActivity;
import com.airleben.airlpt216.R;

/*
    Class for checking surface and testPressure values
 */
public class CheckValues {
    private Context context;
    private MainActivity mainActivity;

    /**
     * Static, so one flag covers dialogs from every CheckValues instance. It is set right after
     * show() and cleared by either dialog callback.
     */
    private static boolean SHOW_ALERT = false;


    public CheckValues(Context context, MainActivity mainActivity) {
        this.context = context;
        this.mainActivity = mainActivity;
    }

    public boolean checkValue(float value){
        double mValue = value;

        // The accepted range is 0.1 to 2000.01 inclusive; for example, 2500 and 0 each open a
        // dialog. The float is widened to double first, so 0.1f becomes slightly more than 0.1 and
        // passes.
        if(mValue >= 0.1 && mValue <= 2000.01){

        }else if(mValue < 0.1){
            makeDialog(mValue);
            SHOW_ALERT = true;
        }else{
            makeDialog(mValue);
            SHOW_ALERT = true;
        }

        // Returns true whether or not the value was in range, so a rejection shows only through
        // the dialog and isShowAlert.
        return true;
    }

    /*
        Check testPressure values
     */
    public boolean checkTestValue(Float value){

        // The accepted ranges are 15 to 6500 and -3500 to -15, both inclusive; for example, 10,
        // -4000 and 7000 all reach makeTestDialog. The Float is unboxed for each comparison, so a
        // null argument throws NullPointerException.
        if(value >= 15 && value <= 6500){

        }else if(value <= -15 && value >= -3500){

        }else if(value >= 15 && value <= 6500){
            makeTestDialog(value);
            SHOW_ALERT = true;

        }else{
            makeTestDialog(value);
            SHOW_ALERT = true;
        }

        return true;
    }


    /*
        create Dialog and show Message
     */
    private void makeDialog(double value){
        new AlertDialog.Builder(context)
                .setTitle(mainActivity.getResources().getString(R.string.value) + ": " + value)
                .setMessage(mainActivity.getResources().getString(R.string.valueSurface))
                .setPositiveButton(mainActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SHOW_ALERT = false;
                    }
                })
                // Closing the dialog with back or a tap outside it clears the flag as OK does.
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        SHOW_ALERT = false;
                    }
                }).show();
    }


    /*
        create Dialog and show Message
     */
    private void makeTestDialog(Float value){

        new AlertDialog.Builder(context)
                .setTitle(mainActivity.getResources().getString(R.string.value) + ": " + value)
                .setMessage(mainActivity.getResources().getString(R.string.valuePressure))
                .setPositiveButton(mainActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SHOW_ALERT = false;
                    }
                })
                // Closing the dialog with back or a tap outside it clears the flag as OK does.
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        SHOW_ALERT = false;
                    }
                }).show();
    }

    public static boolean isShowAlert() {
        return SHOW_ALERT;
    }
}
