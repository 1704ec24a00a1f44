package org.tmatesoft.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GxUtil {

    public static final Charset DEFAULT_ENCODING = StandardCharsets.UTF_8;

    /**
     * Always at end of input. Shared by many commands at once, so closing it does nothing.
     */
    public static final InputStream DUMMY_IN = new InputStream() {
        @Override
        public int read() {
            return -1;
        }
    };

    /**
     * Discards everything written. Shared by many commands at once, so closing it does nothing.
     */
    public static final OutputStream DUMMY_OUT = new OutputStream() {
        @Override
        public void write(int b) {
        }

        @Override
        public void write(byte[] b, int off, int len) {
        }
    };

    @NotNull
    public static byte[] encode(@NotNull String text) {
        return text.getBytes(DEFAULT_ENCODING);
    }

    @NotNull
    public static String decode(@NotNull byte[] bytes) {
        return new String(bytes, DEFAULT_ENCODING);
    }

    /**
     * With no arguments the pattern is returned unchanged, so a message holding '%' is safe.
     */
    public static String format(@Nullable String pattern, Object... args) {
        if (pattern == null || args == null || args.length == 0) {
            return pattern;
        }
        return String.format(pattern, args);
    }

    public static void close(@Nullable Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException | RuntimeException ignored) {
            // closing is quiet
        }
    }

    /**
     * The first throwable of the cause chain, starting with the given one, that matches.
     */
    @Nullable
    public static Throwable findCause(@Nullable Throwable throwable, @NotNull Predicate<Throwable> predicate) {
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (predicate.test(t)) {
                return t;
            }
        }
        return null;
    }

    public static void assertCallState(@NotNull BooleanSupplier state, boolean expected, String message) {
        if (state.getAsBoolean() != expected) {
            throw new IllegalStateException(message);
        }
    }

    @NotNull
    public static ThreadFactory newDaemonThreadFactory() {
        return newDaemonThreadFactory(null);
    }

    @NotNull
    public static ThreadFactory newDaemonThreadFactory(@Nullable String namePrefix) {
        ThreadFactory defaultFactory = Executors.defaultThreadFactory();
        AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            Thread thread = defaultFactory.newThread(runnable);
            if (namePrefix != null) {
                thread.setName(namePrefix + "-" + counter.incrementAndGet());
            }
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * With quote set, the value is put in double quotes with '\' and '"' escaped. Without it the
     * value is returned unchanged, as needed for an argument that no shell reads.
     */
    public static String quoteString(String value, boolean quote) {
        if (!quote || value == null) {
            return value;
        }
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    public static long copy(@NotNull InputStream in, @NotNull OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) >= 0) {
            out.write(buffer, 0, read);
            total += read;
        }
        return total;
    }
}
