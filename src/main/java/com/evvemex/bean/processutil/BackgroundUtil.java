package com.evvemex.bean.processutil;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class BackgroundUtil {

    /**
     * True when a running process of that package is in the foreground. A process kept alive only
     * by a foreground service has a lower importance and does not count.
     */
    public static boolean getRunningAppProcesses(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(packageName)
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
