/*
 * An image source for a file path that can be serialized. Each openInputStream call opens a new
 * FileInputStream, which the caller must close. getFilePath returns the path, so ImageResizeUtils
 * can read the EXIF rotation from the file.
 */
package ru.pelraro.mailbox.cmd.resize;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * An image in a file.
 */
public class FileInputStreamWrapper extends InputStreamWrapper {

    private static final long serialVersionUID = -2389476201137645532L;

    private final String path;

    public FileInputStreamWrapper(String path) {
        this.path = path;
    }

    @Override
    public InputStream openInputStream(Context context) throws FileNotFoundException {
        return new FileInputStream(path);
    }

    @Override
    public String getFilePath() {
        return path;
    }
}
