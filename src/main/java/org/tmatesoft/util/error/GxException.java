package org.tmatesoft.util.error;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.util.GxUtil;

/**
 * Unchecked failure of the library. The message is a format pattern filled with the arguments;
 * with no arguments the pattern is used as is.
 */
public class GxException extends RuntimeException {

    public GxException(@Nullable String format, Object... args) {
        super(GxUtil.format(format, args));
    }

    public GxException(@Nullable Throwable cause, @Nullable String format, Object... args) {
        super(GxUtil.format(format, args), cause);
    }

    /**
     * Returns the throwable itself when it is a GxException, otherwise a GxException that carries
     * it as cause with its message.
     */
    @NotNull
    public static GxException wrap(@NotNull Throwable throwable) {
        if (throwable instanceof GxException) {
            return (GxException) throwable;
        }
        return new GxException(throwable, throwable.getMessage());
    }
}
