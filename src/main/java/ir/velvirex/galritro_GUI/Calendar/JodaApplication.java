/*
 * Initialises the Joda-Time Android library when the Application is created, before later Joda
 * date calls.
 */
package ir.velvirex.galritro_GUI.Calendar;

import android.app.Application;

import net.danlew.android.joda.JodaTimeAndroid;

public class JodaApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        JodaTimeAndroid.init(this);
    }
}
