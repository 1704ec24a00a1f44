package org.tmatesoft.util.error;

import org.jetbrains.annotations.Nullable;

/**
 * A command exited with a code that was not expected. The message is used as is, never as a
 * format pattern, because command lines may hold '%'.
 */
public class GxExitCodeException extends GxException {

    private final int code;
    @Nullable
    private final String stderr;

    public GxExitCodeException(int code, String message) {
        this(null, code, message, null);
    }

    public GxExitCodeException(int code, String message, Throwable cause) {
        this(null, code, message, cause);
    }

    public GxExitCodeException(@Nullable String stderr, int code, String message, Throwable cause) {
        super(cause, message);
        this.code = code;
        this.stderr = stderr;
    }

    public int getCode() {
        return code;
    }

    /**
     * The command's error output, or null when it was not captured.
     */
    @Nullable
    public String getStderr() {
        return stderr;
    }
}
