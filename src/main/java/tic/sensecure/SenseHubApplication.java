/*
 * Creates the WMSenseHub once the process starts, right after the framework's own setup, so every
 * screen finds it ready.
 */
package tic.sensecure;

import android.app.Application;

/**
 * The application class: creates the WMSenseHub before any screen takes it. The hub is no
 * Application itself, since its getUserId() (a String) would clash with Context.getUserId().
 */
public class SenseHubApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        WMSenseHub.init(this);
    }
}
