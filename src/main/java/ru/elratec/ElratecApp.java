/*
 * As the process's Application, its onCreate runs before any activity or service starts, so the
 * context and SDK setup here are in place for MainActivity and ServiceOn alike.
 */
package ru.elratec;

import android.app.Application;

import com.vk.sdk.VKSdk;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import ru.elratec.classes.App;

/**
 * Sets App.appContext before anything reads the settings, then starts crash reports and the VK SDK
 * (VKSdk.isLoggedIn throws until it is initialized).
 */
@ReportsCrashes
public class ElratecApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        App.appContext = getApplicationContext();
        ACRA.init(this);
        VKSdk.initialize(this);
    }
}
