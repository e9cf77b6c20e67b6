package ru.pelraro.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Calendar;

/**
 * Estimates the year in which a phone like this one was high-end (its "year class") from its
 * memory, so heavy work can be scaled down on old devices.
 */
public final class DeviceInfo2 {

    public static final int UNKNOWN = -1;

    private static final long MB = 1024L * 1024L;
    /**
     * Upper bounds of total memory in MB for the years 2008 to 2014; more memory is 2015.
     */
    private static final long[] MEMORY_LIMITS_MB = {192, 290, 512, 1024, 1536, 2048, 3072};
    private static final int FIRST_YEAR = 2008;

    private static volatile Context sContext;

    private DeviceInfo2() {
    }

    public static void setContext(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * The year class, or {@link #UNKNOWN} before a context is set or when the memory is unknown.
     */
    public static int getYearClass() {
        Context context = sContext;
        if (context == null) {
            return UNKNOWN;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        if (memoryInfo.totalMem <= 0) {
            return UNKNOWN;
        }
        int year = FIRST_YEAR;
        for (long limit : MEMORY_LIMITS_MB) {
            if (memoryInfo.totalMem <= limit * MB) {
                return year;
            }
            year++;
        }
        return year;
    }

    public static int getDeviceYear() {
        return getYearClass();
    }

    /**
     * Years since the device's year class, or {@link #UNKNOWN}.
     */
    public static int getAge() {
        int yearClass = getYearClass();
        return yearClass == UNKNOWN ? UNKNOWN : Calendar.getInstance().get(Calendar.YEAR) - yearClass;
    }
}
