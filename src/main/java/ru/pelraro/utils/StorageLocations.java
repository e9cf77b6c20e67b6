package ru.pelraro.utils;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The storage roots the file browser offers: the primary external storage under "sdCard", then
 * any removable storage the system names in SECONDARY_STORAGE.
 */
public final class StorageLocations {

    private StorageLocations() {
    }

    public static Map<String, File> getLocations() {
        Map<String, File> locations = new LinkedHashMap<>();
        locations.put("sdCard", Environment.getExternalStorageDirectory());
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(secondary)) {
            int index = 1;
            for (String path : secondary.split(File.pathSeparator)) {
                File dir = new File(path);
                if (dir.isDirectory() && dir.canRead()) {
                    locations.put("externalSdCard" + index++, dir);
                }
            }
        }
        return locations;
    }

    public static Map<String, File> getRoots() {
        return getLocations();
    }

    /**
     * The camera folders: their pictures are shown as one gallery folder.
     */
    public static String[] getExcludedPaths() {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        return new String[]{new File(dcim, "Camera").getPath(), new File(dcim, "100MEDIA").getPath()};
    }
}
