/*
 * Stand-in for the part of Android that binds services, for Robolectric runs (tests and the start):
 * Robolectric does not create a bound service by itself, so this application creates the app's real
 * MyService before each run, hands its binder to every bindService of the app, and destroys it after
 * the run. robolectric.properties names this class, so every Robolectric run of the app uses it.
 */
package com.application;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.service.MyService;

import org.robolectric.Robolectric;
import org.robolectric.TestLifecycleApplication;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;

public class TestMyApplication extends MyApplication implements TestLifecycleApplication {

    private ServiceController<MyService> service;

    @Override
    public void beforeTest(Method method) {
        // onBind gets null here, whereas Android hands it the Intent that was passed to
        // bindService.
        service = Robolectric.buildService(MyService.class).create();
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, MyService.class), service.get().onBind(null));
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        service.destroy();
    }
}
