package ru.pelraro.filemanager.mediacursor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Tells audio files by their extension (as FileUtils.getExtension gives it, without the dot).
 */
public class MediaTypes {

    private static final Set<String> AUDIO = new HashSet<>(Arrays.asList(
            "mp3", "ogg", "oga", "opus", "wav", "m4a", "aac", "flac", "amr", "mid", "midi", "wma"));

    private MediaTypes() {
    }

    public static boolean isAudio(String extension) {
        return extension != null && AUDIO.contains(extension.toLowerCase(Locale.US));
    }
}
