/*
 * Holds a static reference to the running application and a list of activities. Activities add and
 * remove themselves, and finishAll finishes every listed activity and then empties the list.
 */
package com.dalnevio.chinatrainsV2.global;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the registered activities so a booking flow can close them all at once.
 */
public class MyApplication extends Application {
    public static MyApplication instance;
    private List<Activity> activityList = new ArrayList<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        // instance stays null until the framework calls this onCreate.
        instance = this;
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    public void removeActivity(Activity activity) {
        activityList.remove(activity);
    }

    public void finishAll() {
        for (Activity activity : activityList) {
            activity.finish();
        }
        activityList.clear();
    }
}
