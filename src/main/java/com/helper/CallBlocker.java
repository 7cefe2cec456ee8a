/*
 * Ends incoming calls while they ring, if the flag given at construction is set. On each
 * broadcast, onReceive gets the telephony manager and reaches its getITelephony method by
 * reflection. The ITelephony handle it gets is kept in a field, and only then is callBlockListener
 * registered for call-state changes. The listener calls endCall on that shared handle whenever the
 * state turns to ringing.
 */
package com.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CallBlocker extends BroadcastReceiver{


    //Class for telephony state listener
    public TelephonyManager telephonyManager;
    /**
     * Set only by the reflective call in onReceive and kept across broadcasts, so a handle from an
     * earlier broadcast stays in place if a later lookup fails.
     */
    private ITelephony telephonyService;

    /**
     * Fixed at construction. The listener is registered whatever its value, but endCall runs only
     * when it is true.
     */
    private boolean isChecked;

    public CallBlocker(boolean isChecked){
        this.isChecked = isChecked;
    }

    //Telephony State Listener for preventing the user from receiving incomming calls

    @Override
    public void onReceive(Context context, Intent intent) {


        //Initialize the telephony manager
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);



        if(telephonyManager != null){
            Class classTelephony;
            Method getITelephonyMethod;

            try {
                // Uses the runtime class of the manager object, so getDeclaredMethod below finds
                // only methods declared on that exact class, not inherited ones.
                classTelephony = Class.forName(telephonyManager.getClass().getName());
            } catch (ClassNotFoundException e) {
                classTelephony = null;
                e.printStackTrace();
            }

            try {
                getITelephonyMethod = classTelephony.getDeclaredMethod("getITelephony");
            } catch (SecurityException e) {
                getITelephonyMethod = null;
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                getITelephonyMethod = null;
                e.printStackTrace();
            }

            if(getITelephonyMethod != null){
                // Allows the invoke below even when the method is not public.
                getITelephonyMethod.setAccessible(true);
                try {
                    telephonyService = (ITelephony) getITelephonyMethod.invoke(telephonyManager);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }

            // without the telephony service no call can be ended
            if (telephonyService != null) {
                telephonyManager.listen(callBlockListener, PhoneStateListener.LISTEN_CALL_STATE);
            }

        }


    }


    public PhoneStateListener callBlockListener = new PhoneStateListener(){

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            // Any other state, such as idle or off-hook, passes through the switch with no action.
            switch(state){

                case TelephonyManager.CALL_STATE_RINGING:
                    if(isChecked){
                        try {
                            telephonyService.endCall();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                    break;
            }

        }
    };

}
