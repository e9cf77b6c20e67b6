package ru.pelraro.mailbox.cmd;

/**
 * Writes a value, serialized by the subclass, to a file on the "FILE_IO" executor; the result
 * says whether the file was written.
 */
public abstract class SaveOnDiskCommand<P> extends WriteFileCommand<P> {

    public SaveOnDiskCommand(String path, P value) {
        super(path, value);
    }
}
