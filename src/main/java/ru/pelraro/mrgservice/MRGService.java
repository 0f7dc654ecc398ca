package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Holds what the game hands to the module: its current activity, kept weakly, and through it the
 * application Context that the module's classes use.
 */
public final class MRGService {

    private static final MRGService INSTANCE = new MRGService();

    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private Context context;

    private MRGService() {
    }

    public static MRGService instance() {
        return INSTANCE;
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public void setCurrentActivity(Activity activity) {
        this.currentActivity = new WeakReference<>(activity);
        if (activity != null) {
            this.context = activity.getApplicationContext();
        }
    }

    public Context getContext() {
        return context;
    }
}
