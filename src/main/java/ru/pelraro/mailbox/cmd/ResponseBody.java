package ru.pelraro.mailbox.cmd;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a server response kept for reading after the command has finished.
 */
public interface ResponseBody {

    InputStream getInputStream() throws IOException;
}
