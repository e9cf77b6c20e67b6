package ru.pelraro.util;

/**
 * A report that the app found its data or state not as it must be: uploaded like a crash, but
 * without one. The message says what was found; the extra carries the lines describing it.
 */
public class IntegrityReport extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Lines of description sent with a report.
     */
    public interface Extra {

        Iterable<String> getLines();
    }

    public IntegrityReport(String message, Throwable cause) {
        super(message, cause);
    }

    public IntegrityReport(String message) {
        super(message);
    }
}
