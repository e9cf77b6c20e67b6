package ru.pelraro.util.push;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.my.mail.R;

import java.io.File;

/**
 * The sound of a new-mail notification: one of the app's own sounds, a sound file the user
 * picked (its path kept in the default SharedPreferences), or none.
 */
public class NotificationSound {

    private static final String KEY_SOUND_FILE = "push_sound_file";
    /**
     * A picked file may be at most 1 MB.
     */
    private static final long MAX_SOUND_FILE_SIZE = 1024 * 1024;

    public enum Sound {
        DEFAULT(R.raw.push_sound_default, R.string.push_sound_default),
        FILE(0, R.string.push_sound_file),
        EMPTY(0, R.string.push_sound_empty);

        private final int rawId;
        private final int titleId;

        Sound(int rawId, int titleId) {
            this.rawId = rawId;
            this.titleId = titleId;
        }

        public int getRawId() {
            return rawId;
        }

        public int getTitleId() {
            return titleId;
        }
    }

    public boolean verifySoundFile(File file) {
        return file.exists() && file.isFile();
    }

    public boolean verifySoundSize(File file) {
        return file.length() <= MAX_SOUND_FILE_SIZE;
    }

    /**
     * Whether the media player can open the file as a sound.
     */
    public boolean verifyCanBePlayed(Context context, File file) {
        MediaPlayer player = MediaPlayer.create(context, Uri.fromFile(file));
        if (player == null) {
            return false;
        }
        player.release();
        return true;
    }

    /**
     * Keeps the file as the user's sound; true when it was stored.
     */
    public boolean setSoundFile(Context context, File file) {
        return PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(KEY_SOUND_FILE, file.getAbsolutePath())
                .commit();
    }

    public Sound getDefaultSound(Context context) {
        return Sound.DEFAULT;
    }

    /**
     * The sound to play: the picked file, an app sound as a resource uri, or null for none (also
     * when no file was picked).
     */
    public Uri getSoundUri(Context context, Sound sound) {
        switch (sound) {
            case FILE:
                String path = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_SOUND_FILE, null);
                return path == null ? null : Uri.fromFile(new File(path));
            case EMPTY:
                return null;
            default:
                return new Uri.Builder()
                        .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                        .authority(context.getPackageName())
                        .appendPath(String.valueOf(sound.getRawId()))
                        .build();
        }
    }
}
