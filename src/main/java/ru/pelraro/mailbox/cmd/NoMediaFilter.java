/*
 * Filename filter that accepts every name except .nomedia. All instances are equal and share one
 * hash, so any two filters count as the same.
 */
package ru.pelraro.mailbox.cmd;

import java.io.File;
import java.io.FilenameFilter;

public class NoMediaFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String filename) {
        return !filename.equals(".nomedia");
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof NoMediaFilter;
    }

    @Override
    public int hashCode() {
        return NoMediaFilter.class.hashCode();
    }

}
