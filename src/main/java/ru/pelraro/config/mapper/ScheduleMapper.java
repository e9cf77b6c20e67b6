/*
 * Copies the enabled flag, default tab and delay of a Schedule setting into an immutable
 * ScheduleConfig, which implements Configuration.Schedule. Equality and hashing are based on all
 * three fields.
 */
package ru.pelraro.config.mapper;

import ru.pelraro.mailapp.AuthInfo.SettingsInfo.Schedule;
import ru.pelraro.mailbox.content.Configuration;

public class ScheduleMapper {
    public Configuration.Schedule toSchedule(Schedule notificationSettings) {
        // The delay is unboxed with intValue and then widened to long; a null delay throws
        // NullPointerException.
        return new ScheduleConfig(notificationSettings.isEnabled(),
                notificationSettings.getDefaultTab(),
                notificationSettings.getDelay().intValue());
    }

    public static class ScheduleConfig implements Configuration.Schedule {
        private final boolean mIsEnabled;
        private final String mDefaultTab;
        private final long mDelay;

        public ScheduleConfig(boolean isEnabled, String defaultTab, long delay) {
            mIsEnabled = isEnabled;
            mDefaultTab = defaultTab;
            mDelay = delay;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ScheduleConfig that = (ScheduleConfig) o;

            // Both this and hashCode call methods on the default tab, so a null tab makes them
            // throw NullPointerException.
            return mIsEnabled == that.mIsEnabled && mDelay == that.mDelay && mDefaultTab.equals(that.mDefaultTab);

        }

        @Override
        public String toString() {
            return "ScheduledSendConfig{" +
                    "mIsEnabled=" + mIsEnabled +
                    ", mDefaultTab='" + mDefaultTab + '\'' +
                    ", mDelay=" + mDelay +
                    '}';
        }

        @Override
        public int hashCode() {
            int result = (mIsEnabled ? 1 : 0);
            result = 31 * result + mDefaultTab.hashCode();
            // The long delay is folded into an int by xoring its high and low halves, as
            // Long.hashCode does; a delay of 5 contributes 5.
            result = 31 * result + (int) (mDelay ^ (mDelay >>> 32));
            return result;
        }

        @Override
        public boolean isEnabled() {
            return mIsEnabled;
        }

        @Override
        public String getDefaultTab() {
            return mDefaultTab;
        }

        @Override
        public long getDelay() {
            return mDelay;
        }
    }
}
