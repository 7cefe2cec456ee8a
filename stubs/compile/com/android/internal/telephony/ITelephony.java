/*
 * Compile-time stand-in for the platform's hidden telephony interface. CallBlocker calls endCall(),
 * which SDK 35's interface no longer has; at run time the platform's own class is loaded.
 */
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {

    boolean endCall() throws RemoteException;
}
