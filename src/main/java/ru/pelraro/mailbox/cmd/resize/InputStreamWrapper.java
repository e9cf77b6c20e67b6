package ru.pelraro.mailbox.cmd.resize;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * An image source that can be opened again and again (a file or a content URI) and passed to
 * another screen in an Intent.
 */
public abstract class InputStreamWrapper implements Serializable {

    private static final long serialVersionUID = 4712390817442310951L;

    public abstract InputStream openInputStream(Context context) throws FileNotFoundException;

    /**
     * The file behind the source, or null when it is not a file.
     */
    @Nullable
    public abstract String getFilePath();
}
