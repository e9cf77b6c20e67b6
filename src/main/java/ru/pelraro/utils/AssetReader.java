package ru.pelraro.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a text asset.
 */
public final class AssetReader {

    private AssetReader() {
    }

    /**
     * The asset's content as UTF-8 text.
     */
    public static String read(Context context, String assetName) throws IOException {
        try (InputStream in = context.getAssets().open(assetName)) {
            return StreamUtils.readString(in);
        }
    }
}
