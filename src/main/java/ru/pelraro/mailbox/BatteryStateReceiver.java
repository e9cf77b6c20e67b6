package ru.pelraro.mailbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reports to subclasses when the battery runs low or recovers, from the system's battery-low and
 * battery-okay broadcasts.
 */
public abstract class BatteryStateReceiver extends BroadcastReceiver {

    /**
     * The percentage below which the battery counts as low, as the system's battery-low warning.
     */
    private static final int LOW_LEVEL_PERCENT = 15;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {
            onBatteryStateChanged(BatteryState.LOW);
        } else if (Intent.ACTION_BATTERY_OKAY.equals(intent.getAction())) {
            onBatteryStateChanged(BatteryState.OK);
        }
    }

    protected abstract void onBatteryStateChanged(BatteryState batteryState);

    public static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        return filter;
    }

    /**
     * The state now, from the last battery broadcast the system kept; OK when there is none or it
     * is charging.
     */
    public static BatteryState getBatteryState(Context context) {
        Intent status = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (status == null) {
            return BatteryState.OK;
        }
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int plugged = status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        boolean low = level >= 0 && scale > 0 && level * 100 / scale < LOW_LEVEL_PERCENT;
        return low && plugged == 0 ? BatteryState.LOW : BatteryState.OK;
    }

    public enum BatteryState {
        LOW, OK
    }
}
