/*
 * The application: feeds IntroGate the app's comings and goings, so the intro film plays as it
 * decides. Entering the foreground (the first started activity) notes the top activity, then
 * asks IntroGate; leaving it notes a config change, or a backgrounding that counts as clean
 * unless the screen went off.
 */
package com.brivemex.mixlike;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.PowerManager;

public class MixlikeApp extends Application implements Application.ActivityLifecycleCallbacks {

    private int started = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        IntroGate.init(this);
        registerActivityLifecycleCallbacks(this);
    }

    @Override public void onActivityStarted(Activity a) {
        IntroGate.noteTopActivity(a);
        if (++started == 1) IntroGate.onAppEntered();
    }

    @Override public void onActivityResumed(Activity a) { IntroGate.noteTopActivity(a); }

    @Override public void onActivityStopped(Activity a) {
        if (--started > 0) return;
        if (a.isChangingConfigurations()) {
            IntroGate.noteConfigChange();
        } else {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            IntroGate.noteBackgrounded(pm == null || pm.isInteractive());
        }
    }

    @Override public void onActivityCreated(Activity a, Bundle state) {}
    @Override public void onActivityPaused(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle state) {}
    @Override public void onActivityDestroyed(Activity a) {}
}
